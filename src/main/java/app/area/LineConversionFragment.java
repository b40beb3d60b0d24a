/*
 * Takes a start point, a distance in meters and a bearing in degrees, and shows the point that is
 * reached. The stored coordinate format picks one of three input modes: latitude/longitude (0),
 * projected x/y (3) or an MGRS string (4). Modes 3 and 4 need the premium setting. bindModeViews
 * shows the matching layout, binds only that mode's input fields and refills them from
 * preferences. The convert and clear handlers then switch on the same mode value, so they only
 * touch fields that are bound. Inputs are saved under prefixed keys after each conversion and on
 * pause, and are reloaded whenever the views are rebound on resume.
 */
package app.area;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.DialogCallback;
import app.geo.convert.CoordinateConverter;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;

import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import com.selvotra.core.libhandlers.LibCore;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.MainActivity;

import java.util.LinkedHashMap;

public class LineConversionFragment extends Fragment{

    /**
     * Host activity, set in onAttach and cleared in onDetach. The header action button checks it
     * for null before forwarding the click.
     */
    private FragmentInteractionListener listener;

    private TextView headerView,modeNameView;
    private Button clearButton, convertButton;
    /**
     * Only the fields of the current mode are looked up in bindModeViews, and the others stay null
     * until their mode is shown. Every use therefore sits inside a switch on mode.
     */
    private CustomEditText xField, yField ,latField,
             lonField, distanceField, bearingField,
             mgrsField;

    private TextView resultView, modeTitleView;
    private LinearLayout latLonLayout , xyLayout,mgrsLayout;
    private PushClient analytics;

    /**
     * Tag sent with each conversion event reported to analytics.
     */
    private final String logTag= "SimpleLineFragment";
    /**
     * Prefix for preference keys, so distance is stored under "SLF_distance" and the MGRS text
     * under "SLF_mgrs".
     */
    private final String prefPrefix = "SLF_";

    private final CoordinateConverter converter =new CoordinateConverter();
    private final LibCore geoCore= new LibCore();
    /**
     * Input mode. After bindModeViews has run it is 0, 3 or 4, because 1 and 2 are folded into 0
     * there.
     */
    private int mode =0;
    private AppSettings prefs;
    /**
     * Unit options in insertion order. The key at position mode names the current mode on screen
     * and in analytics, so mode 4 needs at least five entries.
     */
    LinkedHashMap modes = new LinkedHashMap();
    private AdManager adHelper;

    public interface FragmentInteractionListener {
        void onSettingsRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(Strings.lineFragmentLayout, container, false);
        analytics = PushClient.getInstance(getActivity());
        prefs = new AppSettings(getActivity());
        // Replaces the empty map with the option names before bindModeViews indexes into it.
        modes = AppUtils.unitOptionsMap(getActivity());

        rootView.findViewById(Ids.hiddenView).setVisibility(View.GONE);
        headerView = rootView.findViewById(Ids.headerTitle);
        headerView.setText(getActivity().getString(StringIds.headerTitle));

        modeNameView = rootView.findViewById(Ids.modeNameText);

        // The header action button asks the host to open settings.
        rootView.findViewById(Ids.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSettingsRequested();
                }
            }
        });

        latLonLayout = rootView.findViewById(Ids.latLonLayout);
        xyLayout = rootView.findViewById(Ids.xyLayout);
        mgrsLayout = rootView.findViewById(Ids.mgrsLayout);

        distanceField = rootView.findViewById(Ids.distanceInput);
        bearingField = rootView.findViewById(Ids.bearingInput);

        resultView = rootView.findViewById(Ids.resultText);
        modeTitleView = rootView.findViewById(Ids.modeTitleText);

        ImageView infoBtn = rootView.findViewById(Ids.infoButton);
        infoBtn.setVisibility(View.VISIBLE);


        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String creditsText =getActivity().getString(StringIds.infoMessage);
                AppUtils.showAlert(getActivity().getString(StringIds.infoTitle),creditsText, getActivity());
            }
        });

        convertButton = rootView.findViewById(Ids.convertButton);
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                String lat = null;
                String lonText = null;
                String eastText = null;
                String northText = null;
                String mgrs = null;

                // Checks run in a fixed order: the mode's coordinate fields, then distance, then
                // bearing. The first empty field gets an error and focus, and the click stops
                // there.
                switch (mode){
                    case 0:
                        lat = latField.getText().toString().trim();
                        lonText = lonField.getText().toString().trim();

                        if (lat.isEmpty()) {
                            latField.setError(getActivity().getString(StringIds.requiredField));
                            latField.requestFocus(); return;
                        }
                        else if (lonText.isEmpty()) {
                            lonField.setError(getActivity().getString(StringIds.requiredField));
                            lonField.requestFocus(); return;
                        }
                        break;
                    case 3:

                        // Non-premium users in modes 3 and 4 get the subscription prompt instead
                        // of a conversion. This matches the unlock label that bindModeViews puts
                        // on this button.
                        if (!prefs.isPremium()) {
                            showSubscriptionPrompt();
                            return;
                        }

                        eastText = xField.getText().toString().trim();
                        northText = yField.getText().toString().trim();

                        if (eastText.isEmpty()) {
                            xField.setError(getActivity().getString(StringIds.requiredField));
                            xField.requestFocus(); return;
                        }
                        else if (northText.isEmpty()) {
                            yField.setError(getActivity().getString(StringIds.requiredField));
                            yField.requestFocus(); return;
                        }
                        break;
                    case 4:

                        if (!prefs.isPremium()) {
                            showSubscriptionPrompt();
                            return;
                        }

                        mgrs = mgrsField.getText().toString().trim();

                        if (mgrs.isEmpty()) {
                            mgrsField.setError(getActivity().getString(StringIds.requiredField));
                            mgrsField.requestFocus(); return;
                        }
                        break;
                }

                String distanceText = distanceField.getText().toString().trim();
                String bearingText = bearingField.getText().toString().trim();

                if (distanceText.isEmpty()) {
                    distanceField.setError(getActivity().getString(StringIds.requiredField));
                    distanceField.requestFocus(); return;
                } else if (bearingText.isEmpty()) {
                    bearingField.setError(getActivity().getString(StringIds.requiredField));
                    bearingField.requestFocus(); return;
                }

                // Distance is taken in meters and bearing in degrees. A value that is no number
                // (a lone sign or point), here or in the coordinates of modes 0 and 3, ends the
                // click with a toast.
                double distanceMeter;
                double bearingDegrees;
                try {
                    distanceMeter = Double.parseDouble(distanceText);
                    bearingDegrees = Double.parseDouble(bearingText);
                } catch (NumberFormatException e) {
                    AppUtils.showToast(getActivity().getString(StringIds.invalidNumber), getActivity());
                    return;
                }
                switch (mode){
                    case 0:
                        try {
                            // Longitude goes first as x and latitude second as y, with false as
                            // the last argument. Mode 3 passes true with easting and northing
                            // instead. Both results are shown in the same order, to eight
                            // decimals.
                            double[] result = geoCore.extrapolateLocation(Double.parseDouble(lonText), Double.parseDouble(lat), distanceMeter, bearingDegrees,false);
                            resultView.setText(AppUtils.formatEightDecimals(result[0])+ "  " + AppUtils.formatEightDecimals(result[1]));
                        } catch (NumberFormatException e) {
                            AppUtils.showToast(getActivity().getString(StringIds.invalidNumber), getActivity());
                            return;
                        }
                        break;
                    case 3:
                        try {
                            double[] result = geoCore.extrapolateLocation(Double.parseDouble(eastText), Double.parseDouble(northText), distanceMeter, bearingDegrees,true);
                            // Projected output is shown to one decimal place.
                            resultView.setText(AppUtils.formatWithPrecision(result[0],1)+ "  " + AppUtils.formatWithPrecision(result[1],1));
                        } catch (NumberFormatException e) {
                            AppUtils.showToast(getActivity().getString(StringIds.invalidNumber), getActivity());
                            return;
                        }
                        break;
                    case 4:
                        try{
                            // decodeInput returns either an error text or a space-separated
                            // string. Its parts are read below as zone number, zone letter,
                            // easting and northing.
                            String decoded =converter.decodeInput(mgrs);

                            // Each of the three error texts ends the click with a toast, so no
                            // result or save follows.
                            if (decoded.contentEquals("Coordinate error")){
                                AppUtils.showToast(getActivity().getString(StringIds.invalidCoordinate),getActivity());
                                return;
                            }
                            else if (decoded.contentEquals("Invalid input")){
                                AppUtils.showToast(getActivity().getString(StringIds.invalidCoordinate),getActivity());
                                return;
                            } else if (decoded.contains("not implemented")) {
                                AppUtils.showToast(getActivity().getString(StringIds.notImplemented),getActivity());
                                return;
                            }
                            String[] parts = decoded.split(" ");


                            double easting = Double.parseDouble(parts[2]);
                            double northing = Double.parseDouble(parts[3]);

                            int zoneNum = Integer.parseInt(parts[0]);
                            String zoneLetter = parts[1];
                            // The grid position is turned into latitude at index 0 and longitude
                            // at index 1, using the default projected and geographic systems. It
                            // is extrapolated as geographic input and checked for validity below.
                            double[] mgrsLatLon = converter.utmToLatLon(zoneNum, zoneLetter, easting, northing, ProjectedCoordSystem.getDefault(), GeogCoordSystem.getDefault());


                            double[] destination = geoCore.extrapolateLocation(mgrsLatLon[1], mgrsLatLon[0], distanceMeter, bearingDegrees,false);

                            converter.formatMgrs(destination[0],destination[1] ,prefs.getPrecision());
                            if (!converter.isValidLatLon(mgrsLatLon[0],mgrsLatLon[1])){
                                AppUtils.showToast("Invalid coordinates",getActivity());
                                return;
                            }
                            // The shown result is computed on the plane from easting and northing,
                            // so it keeps the input's zone number and letter. The int casts
                            // truncate to whole meters, so 500123.9 becomes 500123, before
                            // formatting with the MGRS precision setting.
                            double[] result = geoCore.extrapolateLocation( easting, northing, distanceMeter, bearingDegrees,true);
                            String newUtmGrid = converter.formatUtmGrid(parts[0],parts[1],String.valueOf((int)result[0]),String.valueOf((int)result[1]),prefs.getMgrsPrecision());

                            resultView.setText(newUtmGrid);

                        }catch (Exception e){
                            AppUtils.showToast("Something went wrong, check input coordinate",getActivity());
                        }
                        break;
                }
                // Reached only when no earlier return fired, so a failed validation or an error
                // toast leaves the stored inputs unchanged.
                saveInputs();
                if (analytics !=null){
                    // Reports the name of the current mode, taken from the option map by position.
                    analytics.reportEvent(logTag,getActivity().getString(StringIds.analyticsAction), (String) modes.keySet().toArray()[mode]);

                }
            }
        });

        clearButton = rootView.findViewById(Ids.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the current mode's coordinate fields and focuses the first one. Distance
                // and bearing are emptied in every mode.
                switch (mode){
                    case 0:
                        latField.setText("");
                        lonField.setText("");
                        latField.requestFocus();
                        break;
                    case 3:
                        xField.setText("");
                        yField.setText("");
                        xField.requestFocus();
                        break;
                    case 4:
                        mgrsField.setText("");
                        mgrsField.requestFocus();
                }

                distanceField.setText("");
                bearingField.setText("");
            }
        });

        bindModeViews(rootView);
        adHelper = AdManager.getInstance();
        return rootView;
    }

    private void bindModeViews(View rootView){

        // The mode is read from preferences on every bind, so a format changed in settings takes
        // effect on the next resume.
        mode = prefs.getCoordinateFormat();
        xyLayout.setEnabled(prefs.isPremium());
        mgrsLayout.setEnabled(prefs.isPremium());
        // Modes 1 and 2 fall back to latitude/longitude input.
        if (mode==1 || mode==2){
            mode=0;
        }

        // Non-premium users in modes 3 and 4 see no clear button and an unlock label. Only case 0
        // below restores the clear button and the OK label.
        if ((mode == 4 || mode == 3) && !prefs.isPremium()) {
            clearButton.setVisibility(View.GONE);
            convertButton.setText(getActivity().getString(StringIds.unlockButtonLabel));
        }

        switch (mode){
            case 0:
                latField = rootView.findViewById(Ids.latInput);
                lonField = rootView.findViewById(Ids.lonInput);

                modeTitleView.setText(getActivity().getString(StringIds.latLonModeTitle));
                latLonLayout.setVisibility(View.VISIBLE);
                xyLayout.setVisibility(View.GONE);
                mgrsLayout.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
                convertButton.setText(android.R.string.ok);

                break;
            case 3:
                xField = rootView.findViewById(Ids.xInput);
                yField = rootView.findViewById(Ids.yInput);

                modeTitleView.setText(getActivity().getString(StringIds.xyModeTitle));
                latLonLayout.setVisibility(View.GONE);
                xyLayout.setVisibility(View.VISIBLE);
                mgrsLayout.setVisibility(View.GONE);
                break;
            case 4:
                mgrsField = rootView.findViewById(Ids.mgrsInput);
                modeTitleView.setText(getActivity().getString(StringIds.mgrsModeTitle));
                latLonLayout.setVisibility(View.GONE);
                xyLayout.setVisibility(View.GONE);
                mgrsLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Needs mode to be a valid position in the option map, which holds for 0, 3 and 4 when it
        // has five or more keys.
        modeNameView.setText((String) modes.keySet().toArray()[mode]);
        // Runs after the switch, because loadInputs writes into the fields bound there.
        loadInputs();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time rather than on the
        // first settings click.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so later clicks find null and do nothing.
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here pairs with the rebind in onResume, which reloads the same keys. Typed values
        // therefore survive a pause even without a conversion.
        saveInputs();

        if (adHelper !=null){
            adHelper.hideBanner();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // getView returns the layout from onCreateView. Rebinding picks up a coordinate format or
        // premium state stored while paused, and reloads the saved inputs.
        bindModeViews(getView());

        if (adHelper !=null) adHelper.setFragment(this);
        if (analytics !=null){
            analytics.resumePinging();
        }
    }


    /**
     * Shows the subscription dialog through the main activity, then pops the back stack.
     */
    private void showSubscriptionPrompt(){
        MainActivity.getInstance().setPurchaseListener(new DialogCallback() {
            @Override
            public void onResult(String result) {
                // No action is taken for either subscription product.
                if (result.contentEquals("grid_conversion_monthly_subs")) {
                } else if (result.contentEquals("grid_conversion_yearly_subs")) {
                }
            }
        }).showInfoDialog(getActivity(), getActivity().getString(StringIds.subscribeDialogTitle), getActivity().getString(StringIds.subscribeDialogMessage));
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Stores the trimmed text of the current mode's fields plus distance and bearing. Each mode
     * has its own keys, so switching modes keeps the other modes' saved coordinates.
     */
    private void saveInputs(){

        switch (mode){
            case 0:
                prefs.saveString(prefPrefix+"lat",latField.getText().toString().trim());
                prefs.saveString(prefPrefix+"lon",lonField.getText().toString().trim());
                break;
            case 3:
                prefs.saveString(prefPrefix+"x",xField.getText().toString().trim());
                prefs.saveString(prefPrefix+"y",yField.getText().toString().trim());
                break;
            case 4:
                prefs.saveString(prefPrefix+"mgrs",mgrsField.getText().toString().trim());
                break;
        }

        prefs.saveString(prefPrefix+"distance",distanceField.getText().toString().trim());
        prefs.saveString(prefPrefix+"bearing",bearingField.getText().toString().trim());
    }

    /**
     * Mirror of saveInputs: it fills only the current mode's fields and always fills distance and
     * bearing from the same keys.
     */
    private void loadInputs(){

        switch (mode){
            case 0:
                latField.setText(prefs.getString(prefPrefix+"lat"));
                lonField.setText(prefs.getString(prefPrefix+"lon"));
                break;
            case 3:
                xField.setText(prefs.getString(prefPrefix+"x"));
                yField.setText(prefs.getString(prefPrefix+"y"));
                break;
            case 4:
                mgrsField.setText(prefs.getString(prefPrefix+"mgrs"));
                break;
        }

        distanceField.setText(prefs.getString(prefPrefix+"distance"));
        bearingField.setText(prefs.getString(prefPrefix+"bearing"));
    }

}
