/*
 * Lets the user pick a coordinate reference system through a dialog of cascading spinners, then
 * reports the choice to a SelectionListener. Picking a layer fills the datum spinner. Picking a
 * datum builds a GeogCoordSystem into the gcs field and, when the feature spinner is attached,
 * fills it with the projected systems for that datum; each of those takes gcs when selected. The
 * OK button reports either a ProjectedCoordSystem or the GeogCoordSystem depending on isExtended,
 * and in simple mode it saves the choice to preferences. setListener must be called before show,
 * because show may call the listener at once without opening a dialog.
 */
package elevation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import app.prefs.AppLog;
import app.prefs.AppPrefs;
import app.resources.Ids;
import app.resources.Strings;

import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectorDialog {

    private final Context context;

    private final AppPrefs prefs;

    private SelectionListener listener;

    /**
     * Holds the geographic system built from the datum picked in the datum spinner.
     */
    private GeogCoordSystem gcs;
    /**
     * Projected system chosen in the feature spinner, or built by the OK button in simple extended
     * mode. It carries the gcs that was current when it was set.
     */
    private ProjectedCoordSystem feature;


    /**
     * Simple mode hides the feature spinner, preselects the last saved choice from preferences and
     * saves the new one on OK.
     */
    private boolean isSimple;
    private boolean showSwitch;

    /**
     * Chooses between reporting a projected system (true) and a geographic one (false). The switch
     * in the dialog can change it after show.
     */
    private boolean isExtended;

    /**
     * Both hold the layer name last picked in the layer spinner. selectedValue is saved as the
     * projected datum name, selectedName as the geographic one.
     */
    private String selectedValue, selectedName;

    public SelectorDialog(Context context)
    {
        this.context = context;

        prefs = new AppPrefs(context);
    }

    private void populateLayerSpinner(final AppCompatSpinner layerSpinner, final AppCompatSpinner
            datumSpinner, final AppCompatSpinner featureSpinner)
    {
        // The layer list depends on isExtended, which is why the switch repopulates this spinner
        // when toggled.
        String[] names = Datum.listCrsCodes(context, isExtended);

        final List<String> layerNames = new ArrayList<>();

        Collections.addAll(layerNames, names);

        ArrayAdapter<String> adapter = new ArrayAdapter(context,
                android.R.layout.simple_list_item_1, layerNames);

        layerSpinner.setAdapter(adapter);


        // In simple mode the saved datum name is preselected; otherwise it is the part of the
        // default system's name before its first comma. A name missing from the list gives indexOf
        // -1.
        if(isSimple)
        {
            if(isExtended)
                layerSpinner.setSelection(layerNames.indexOf(prefs.getPcsDatumName()));
            else
                layerSpinner.setSelection(layerNames.indexOf(prefs.getGcsDatumName()));
        }
        else
            layerSpinner.setSelection(layerNames.indexOf(GeogCoordSystem.getDefault().getName()
                    .split(",")[0]));


        layerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                try {
                    // Recording the name here makes it the value OK saves. Any failure while
                    // loading datums is logged, and the spinners below keep their old content.
                    selectedName = layerNames.get(position);
                    selectedValue = selectedName;

                    // Passing featureSpinner through keeps the cascade going only when the caller
                    // supplied it.
                    populateDatumSpinner(selectedName, datumSpinner, featureSpinner);

                } catch (Exception e) {
                    AppLog.logError("_crs_selector_datum_error", e.getMessage());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setShowSwitch(boolean showSwitch) {
        this.showSwitch = showSwitch;
    }

    /**
     * featureSpinner may be null. In that case choosing a datum updates only the gcs field and
     * leaves the feature spinner untouched.
     */
    private void populateDatumSpinner(String layerName, AppCompatSpinner datumSpinner,
                                      final AppCompatSpinner featureSpinner)
    {
        // A null list leaves the datum spinner empty, so no datum selection and no gcs update
        // follow.
        final List<Datum> datums = Datum.loadDatumList(layerName, context);

        List<String> names = new ArrayList<>();

        if(datums != null)
            for (int i = 0; i < datums.size(); i++)
                names.add(datums.get(i).getLocation());

        ArrayAdapter<String> adapter = new ArrayAdapter(context,
                android.R.layout.simple_list_item_1, names);

        datumSpinner.setAdapter(adapter);


        datumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The position matches the list index because the names were added in list order.
                Datum datum = datums.get(position);

                // Each selection replaces the gcs field with a new GeogCoordSystem built from
                // the picked Datum.
                gcs = new GeogCoordSystem(datum);

                if(featureSpinner != null)
                    populateFeatureSpinner(datum, featureSpinner);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void populateFeatureSpinner(Datum datum, AppCompatSpinner featureSpinner)
    {
        // Zones are looked up by the datum's name, not by the location text shown in the datum
        // spinner.
        final List<ProjectedCoordSystem> zones = ProjectedCoordSystem.loadPcsList(datum.getName(),
                context);

        List<String> featureArr = new ArrayList<>();

        for (ProjectedCoordSystem zone: zones)
            featureArr.add(zone.getName());

        ArrayAdapter<String> adapter = new ArrayAdapter(context,
                android.R.layout.simple_list_item_1, featureArr);

        featureSpinner.setAdapter(adapter);

        featureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The chosen zone object from the loaded list gets the current gcs, so a datum
                // selection must already have set gcs.
                feature = zones.get(position);

                feature.setGcs(gcs);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    public void show(boolean isExtended, boolean isSimple, boolean setDatum)
    {
        // Stored before the branch so the immediate default path records it too. isSimple, by
        // contrast, is only stored when a dialog is shown.
        this.isExtended = isExtended;

        // Non-simple mode without setDatum skips the dialog and reports the default geographic
        // system straight away.
        if(!isSimple && !setDatum)
            listener.onDatumChosen(GeogCoordSystem.getDefault());
        else
        {
            this.isSimple = isSimple;

            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Not cancelable, so only the OK and Cancel buttons close the dialog.
            builder.setCancelable(false);

            final View dialogView = inflater.inflate(Strings.crsSelectorDialog, null);

            builder.setView(dialogView);

            final AppCompatSpinner layerSpinner = dialogView.findViewById(Ids.layerSpinner);
            final AppCompatSpinner datumSpinner = dialogView.findViewById(Ids.datumSpinner);
            final AppCompatSpinner featureSpinner = dialogView.findViewById(Ids.featureSpinner);
            final LinearLayout extendedPanel = dialogView.findViewById(Ids.extendedPanel);

            // The feature spinner is hidden in simple mode whatever isExtended is.
            featureSpinner.setVisibility(isSimple ? View.GONE : View.VISIBLE);

            SwitchCompat switchCompat = dialogView.findViewById(Ids.extendedSwitch);

            switchCompat.setVisibility(showSwitch ? View.VISIBLE : View.GONE);

            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling rebuilds the whole cascade from the layer spinner, with the feature
                    // spinner attached only when extended.
                    SelectorDialog.this.isExtended = isChecked;

                    if(SelectorDialog.this.isExtended)
                    {
                        extendedPanel.setVisibility(View.VISIBLE);
                        populateLayerSpinner(layerSpinner, datumSpinner, featureSpinner);
                    }
                    else
                    {
                        extendedPanel.setVisibility(View.GONE);
                        populateLayerSpinner(layerSpinner, datumSpinner, null);
                    }
                }
            });

            // Simple mode never attaches the feature spinner at the start, even if isExtended is
            // true.
            if(this.isSimple)
            {
                extendedPanel.setVisibility(View.GONE);
                populateLayerSpinner(layerSpinner, datumSpinner, null);
            }
            else
            {
                if(isExtended)
                {
                    extendedPanel.setVisibility(View.VISIBLE);
                    populateLayerSpinner(layerSpinner, datumSpinner, featureSpinner);
                }
                else
                {
                    extendedPanel.setVisibility(View.GONE);
                    populateLayerSpinner(layerSpinner, datumSpinner, null);
                }
            }


            final AlertDialog dialog = builder.create();

            dialogView.findViewById(Ids.okButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The fields are read at click time, so a switch toggle after opening decides
                    // which callback runs.
                    if(SelectorDialog.this.isExtended)
                    {
                        if(SelectorDialog.this.isSimple)
                        {
                            // In simple extended mode no feature spinner is used. A projected
                            // system is therefore built from gcs and named after it before being
                            // saved.
                            feature = new ProjectedCoordSystem();

                            feature.setGcs(gcs);
                            feature.setName(gcs.getName());

                            prefs.setPcsDatumName(selectedValue);
                            prefs.setPcsLocation(feature);
                        }

                        // In non-simple extended mode, feature is whatever the feature spinner
                        // last set.
                        listener.onFeatureChosen(feature);
                    }
                    else
                    {
                        // Preferences are written only in simple mode; otherwise the choice is
                        // just reported.
                        if(SelectorDialog.this.isSimple)
                        {
                            prefs.setGcsDatumName(selectedName);
                            prefs.setGcsLocation(gcs);
                        }

                        listener.onDatumChosen(gcs);
                    }

                    dialog.dismiss();
                }
            });


            // Cancel closes the dialog without calling the listener or touching preferences.
            dialogView.findViewById(Ids.cancelButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            dialog.show();
        }
    }



    /**
     * Receives exactly one of the two callbacks per OK press, or onDatumChosen straight from show
     * when no dialog is needed.
     */
    public interface SelectionListener
    {
        void onFeatureChosen(ProjectedCoordSystem feature);
        void onDatumChosen(GeogCoordSystem gcs);
    }

}
