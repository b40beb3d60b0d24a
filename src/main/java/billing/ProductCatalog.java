/*
 * Lists the two subscription products, monthly then yearly, each id mapped to its plan name from
 * the activity's strings, and tells recurring products apart by their id suffix.
 */
package billing;

import android.app.Activity;

import app.resources.StringIds;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The subscription products sold through Play billing: product id and plan name.
 */
public class ProductCatalog {

    public static Map<String, String> getProducts(Activity activity) {
        Map<String, String> products = new LinkedHashMap<>();
        products.put("grid_conversion_monthly_subs", activity.getString(StringIds.monthlyPlan));
        products.put("grid_conversion_yearly_subs", activity.getString(StringIds.yearlyPlan));
        return products;
    }

    /**
     * Subscription ids end in "_subs"; they renew until cancelled.
     */
    public static boolean isRecurrent(String productId) {
        // Both ids in getProducts end in "_subs", so both count as recurring; a null id throws.
        return productId.endsWith("_subs");
    }
}
