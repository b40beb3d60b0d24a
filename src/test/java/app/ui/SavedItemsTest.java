package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;

import app.resources.Drawables;
import saved.DataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 30: the saved items behind the home status icon. Nothing in the app writes the store (its
 * items would come from a server the app does not know), so the icon stays hidden until the store
 * holds an item; the test puts one there.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusIconListsTheItemsAndATapOpensOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.accept_button).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.statusIcon).getVisibility());

        ContentValues item = new ContentValues();
        item.put("name", "Datum update");
        item.put("value", "Arc 1950 parameters revised");
        new DataLoader(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("saved_items", null, item);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ImageView icon = main.findViewById(R.id.statusIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(Drawables.statusHighlighted, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        idle();
        ListView list = main.findViewById(R.id.itemList);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Datum update", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();
        idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Arc 1950 parameters revised", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.dismiss();

        main.onBackPressed();
        idle();
        icon = main.findViewById(R.id.statusIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(Drawables.statusDefault, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MainFragment);
    }
}
