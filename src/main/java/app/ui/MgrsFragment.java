/*
 * Converts typed MGRS text into latitude and longitude (decimal, degrees-decimal-minutes and
 * degrees-minutes-seconds) and UTM through CoordinateHelper. It can pass the result on to the map,
 * share or waypoint-save screens. The host activity must implement ConversionListener, which
 * onAttach enforces; it receives dismissals, history requests and map points. onCreateView wires
 * the views, registers a listener on the shared HistoryFragment, and creates the settings, history
 * store, converter and feature gate. onResume reloads the settings, restores the saved input and
 * may offer clipboard text; onPause saves the input. convertInput is the common gate for the
 * convert, GO, map, share and save actions.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.coordinate.CoordinateHelper;
import app.events.ConversionListener;
import app.events.DataChangeNotifier;
import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.prefs.Feature;
import app.prefs.FeatureManager;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;
import app.model.Waypoint;

import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;

import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MgrsFragment extends Fragment implements View.OnClickListener {

  /**
   * Assigned in onAttach and set to null in onDetach.
   */
  public ConversionListener conversionListener;
  public CustomEditText coordinateInput;
  public TextView ddmView;
  public TextView mgrsLabel;

  public PushClient analytics;
  public TextView dmsView;
  public TextView latLonView;
  public TextView utmView;
  public CoordinateHelper converter;
  public TextView utmTitle;
  public TextView utmLabel;
  public ImageView clipboardIcon;
  public TextView utmValueView;

  public AppSettings settings;
  /**
   * Read from isUseGpsInput in onResume. convertInput instead reads settings.isUseGps() directly
   * when it decides whether to consult eventBus.
   */
  public boolean useGps;
  public int format;
  /**
   * Conversion parameters refreshed on every onResume and passed to the converter by convertInput.
   */
  public int decimalPlaces;
  public GeogCoordSystem geogSystem;
  public ProjectedCoordSystem projectedSystem;
  public int unitSetting;
  public final String logTag = "MGRS Fragment";
  public HistoryManager historyStore;
  /**
   * Feature gate. convertInput calls checkAndUse(appTag) on it before converting.
   */
  public FeatureManager eventBus;
  public String appTag;

  public MgrsFragment() {
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // Fails at attach time if the host doesn't implement the interface, so the cast below cannot
    // throw.
    if (!(activity instanceof ConversionListener)) {
      throw new RuntimeException(activity + " must implement ConversionFragmentListener");
    }
    conversionListener = (ConversionListener) activity;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(Strings.mgrsFragment, container, false);
    mgrsLabel = rootView.findViewById(Ids.titleText);
    mgrsLabel.setText(getActivity().getString(StringIds.mgrsHeading));

    utmTitle = rootView.findViewById(Ids.subtitleText);
    rootView.findViewById(Ids.backButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (conversionListener != null) {
          conversionListener.onDismissed();
        }

      }
    });

    rootView.findViewById(Ids.historyButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (conversionListener != null) {
          // Passes the enum name of the MGRS format to the host as the history key.
          conversionListener.onFormatSelected(HistoryEntry.CoordinateFormat.MGRS.name());
        }
      }
    });

    // Registers on the shared HistoryFragment, creating it if none exists. A picked entry is saved
    // at once so restoreInput in onResume shows it instead of older saved text.
    HistoryFragment.getInstance().setListener(new HistoryFragment.HistoryListener() {

      @Override
      public void onItemSelected(HistoryEntry item) {
        coordinateInput.setText(item.getInput());
        saveInput();
      }

      @Override
      public void onDismissed() {
        if (conversionListener != null) {
          conversionListener.onDismissed();
        }
      }

    });

    // Hides two rows of the shared layout that this fragment does not use.
    rootView.findViewById(Ids.firstExtraRow).setVisibility(View.GONE);
    rootView.findViewById(Ids.secondExtraRow).setVisibility(View.GONE);

    coordinateInput = rootView.findViewById(Ids.coordinateInput);
    coordinateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the GO action converts. Returning true consumes every editor action, so other
        // actions get no default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          convertInput();
          if (analytics != null) {
            analytics.reportEvent(logTag, getActivity().getString(StringIds.mgrsEventName), "");
          }
        }
        return true;
      }
    });

    dmsView = rootView.findViewById(Ids.zoneText);
    latLonView = rootView.findViewById(Ids.latLonText);
    ddmView = rootView.findViewById(Ids.eastingNorthingText);
    utmView = rootView.findViewById(Ids.mgrsDetailText);
    utmLabel = rootView.findViewById(Ids.utmLabelText);
    clipboardIcon = rootView.findViewById(Ids.pasteIcon);
    // Hidden until checkClipboard finds an MGRS-looking string.
    clipboardIcon.setVisibility(View.GONE);
    utmValueView = rootView.findViewById(Ids.utmValueText);

    rootView.findViewById(Ids.convertButton).setOnClickListener(this);
    rootView.findViewById(Ids.mapButton).setOnClickListener(this);
    rootView.findViewById(Ids.shareButton).setOnClickListener(this);
    rootView.findViewById(Ids.resetButton).setOnClickListener(this);
    rootView.findViewById(Ids.saveButton).setOnClickListener(this);

    // instantiate the convertor
    settings = new AppSettings(getActivity());
    historyStore = new HistoryManager(getActivity());
    converter = new CoordinateHelper(getActivity());
    analytics = PushClient.getInstance(getActivity());
    // The Feature registered here under appTag is the one checkAndUse is later called with.
    eventBus = FeatureManager.getInstance(getActivity());
    appTag = getActivity().getString(StringIds.appTag);
    Feature feature = new Feature(appTag, getActivity());
    eventBus.register(feature);

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    conversionListener = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    // pick up settings changes
    this.useGps = settings.isUseGpsInput();
    this.format = settings.getFormatIndex();
    this.decimalPlaces = settings.getDecimalPlaces();
    this.geogSystem = settings.getLatLonSystem();
    this.projectedSystem = settings.getUtmSystem();
    this.unitSetting = settings.getUnitSetting();

    utmTitle.setText(getActivity().getString(StringIds.utmHeading));
    // Builds labels such as "UTM (<datum name>)", taking the datum from the UTM system's
    // geographic system and from the latitude/longitude system.
    utmLabel.setText("UTM" + " (" + settings.getUtmSystem().getGcs().getDatum().getName() + ")");
    utmValueView.setText(getActivity().getString(StringIds.utmValueLabel) + " (" + settings.getLatLonSystem().getDatum()
        .getName() + ")");

    // Replaces the field with the text stored under "etMgrs". A history pick that has already been
    // saved therefore survives this call.
    restoreInput();

    if (settings.shouldCheckClipboard()) {
      checkClipboard();
    }

    if (analytics != null) {
      analytics.resumePinging();
    }
  }

  @Override
  public void onPause() {
    // Stores the input before leaving, so the next onResume can restore it; the reset button's
    // empty text is stored the same way.
    saveInput();
    super.onPause();
  }

  @Override
  public void onStop() {

    super.onStop();
  }

  @Override
  public void onClick(View v) {

    if (v.getId() == Ids.convertButton) {
      // The keyboard is hidden only for the convert button; the GO path leaves it open.
      AppUtils.hideKeyboard(getActivity());
      convertInput();
      if (analytics != null) {
        analytics.reportEvent(logTag, getActivity().getString(StringIds.mgrsEventName), "");
      }

    }

    // to map
    else if (v.getId() == Ids.mapButton) {

      // The map, share and save actions each convert first and do nothing when convertInput
      // returns false.
      if (convertInput()) {
        conversionListener.onPointSelected(new Waypoint(converter.getLatitude(), converter
            .getLongitude()));
      }
    }
    // to details
    else if (v.getId() == Ids.shareButton) {

      if (convertInput()) {
        converter.showDetails();
        Intent intent = new Intent(getActivity(), ShareCoordinateActivity.class);
        getActivity().startActivity(intent);
      }
    }
    // reset
    else if (v.getId() == Ids.resetButton) {
      // Clears the input and all four result views. The saved text is overwritten only at the next
      // onPause.
      coordinateInput.setText("");
      latLonView.setText("");
      utmView.setText("");
      ddmView.setText("");
      dmsView.setText("");
      coordinateInput.requestFocus();
    }
    // save
    else if (v.getId() == Ids.saveButton) {

      if (convertInput()) {
        // register a data change listener
        DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {

          @Override
          public void onWaypointUpdated(int index, Waypoint item) {
          }

          @Override
          public void onWaypointAdded(Waypoint item) {
          }

        });
        // The waypoint is handed over through a static setter before the activity starts. "isEdit"
        // set to false marks it as a new waypoint.
        SaveWaypointActivity.setWaypointForEdit(new Waypoint(converter.getLatitude(), converter
          .getLongitude()));
        Intent intent = new Intent(getActivity(), SaveWaypointActivity.class);
        intent.putExtra("isEdit", false);
        startActivity(intent);
      }

    }
  }

  /*
   * ============================================ Conversion methods
   * ============================================
   */

  private boolean convertInput() {

    // Empty input sets an error and focus and returns before the feature gate, so no usage is
    // consumed.
    if (TextUtils.isEmpty(coordinateInput.getText())) {
      coordinateInput.setError(getContext().getString(StringIds.emptyInputError));
      coordinateInput.requestFocus();
      return false;
    }

    // When settings.isUseGps() is false, every conversion must pass checkAndUse(appTag). A false
    // result returns at once and leaves the text untouched.
    if (!settings.isUseGps()) {
      if (!eventBus.checkAndUse(appTag)) {
        return false;
      }
      AppLog.logWarning("_usage", "[ mgrs conversion ]");
    }

    boolean success = false;

    // preprocess text before conversion
    String trimmedCoordinate = coordinateInput.getText().toString().trim().toUpperCase(Locale.ENGLISH).replace(" ", "");
    // The normalised form is written back, so the field, history and saved text all hold the same
    // string.
    coordinateInput.setText(trimmedCoordinate);

    converter.updateFromText(trimmedCoordinate, geogSystem, projectedSystem, decimalPlaces);

    // Every successful conversion, including those started from map, share or save, displays the
    // result and inserts an MGRS history entry.
    if (!converter.hasError()) {
      showResult(converter);
      historyStore.insert(new HistoryEntry(trimmedCoordinate, HistoryEntry.CoordinateFormat.MGRS));
      success = true;
    }
    else {
      AppUtils.showToast(getActivity().getString(StringIds.conversionError), getActivity());
    }

    return success;
  }

  private void showResult(CoordinateHelper converter) {

    // Decimal latitude and longitude are joined by a comma and two spaces; the other rows use two
    // spaces.
    latLonView.setText(converter.getLatitudeText() + ",  " + converter.getLongitudeText());
    ddmView.setText(converter.getDdmLatitude() + "  " + converter.getDdmLongitude());
    dmsView.setText(converter.getDmsLatitude() + "  " + converter.getDmsLongitude());
    utmView.setText(converter.getUtmText());

  }

  /**
   * Check clipboard for any pasted text that might be MGRS format and allow user to paste that text
   */
  public final void checkClipboard() {
    // A null result shows a toast; text that is present but does not match leaves the icon hidden
    // without a message.
    String text = new ClipboardReader().readText(getActivity());

    if (text != null) {
      try {
        // The groups are a 1–2 digit zone, a band letter from C to X, two square letters, and 2–10
        // digits anchored at the end of the text. Inner spaces are not removed first, so only
        // unspaced text such as "33UXP1234567890" matches.
        Pattern rxp = Pattern.compile("(\\d{1,2})([C-X]{1,1})([A-Z]{1,1})([A-Z]{1,1})(\\d{2,10})$");
        Matcher m = rxp.matcher(text.toUpperCase(Locale.ENGLISH).trim());
        if (m.find()) {

          final String match = m.group().trim();
          // replaceAll rewrites the matched part as comma-separated groups, giving
          // "33,U,X,P,1234567890", so index 4 holds the digit block.
          String utmAndMgrs = m.replaceAll("$1,$2,$3,$4,$5");
          System.out.println(utmAndMgrs);
          String components[] = utmAndMgrs.split(",") ;
          String eastingNorth = components[4] ;
          // easting and northing need an even number of digits
          if((eastingNorth.length() %2) != 0){
            return ;
          }

          // The icon starts as GONE but is later hidden with INVISIBLE, so after a choice it still
          // takes up its space.
          clipboardIcon.setVisibility(View.VISIBLE);

          clipboardIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
              alert.setTitle(getActivity().getString(StringIds.mgrsUtmTitle));
              alert.setMessage("MGRS-UTM: " + match);

              alert.setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                      // OK copies the match, not the whole clipboard text, into the field. Either
                      // button hides the icon.
                      coordinateInput.setText(match);
                      clipboardIcon.setVisibility(View.INVISIBLE);
                    }
                  });

              alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  clipboardIcon.setVisibility(View.INVISIBLE);
                }
              });

              alert.create().show();
            }
          });

        }

      }
      catch (Exception e) {
        // Any failure while parsing or building the prompt is logged and leaves the screen as it
        // was.
        AppLog.logError("_err", e.getMessage());
      }

    }
    else {
      AppUtils.showToast("Invalid data or empty clipboard", getActivity());
    }

  }

  /**
   * Restore the user input saved before the fragment was paused.
   */
  public final void restoreInput() {
    // Shares the "etMgrs" key with saveInput.
    coordinateInput.setText(settings.getSavedText("etMgrs"));
  }

  /**
   * Save the current user input for later use
   */
  public final void saveInput() {
    settings.putSavedText("etMgrs", coordinateInput.getText().toString());
  }

}
