/*
 * Collects a polygon's vertices as pairs of numeric text fields, one horizontal row per vertex,
 * and computes area and perimeter either from degree pairs or, for subscribers, from grid x/y
 * pairs. refreshUi rebuilds the rows for the mode stored in AppSettings and restores that mode's
 * saved text. A text watcher on each row's second field keeps one spare row at the end. The
 * calculate handler reads the rows in order, computes and shows the results, and saves the inputs;
 * onPause saves them too. The host activity must implement OnAreaActionListener to receive
 * settings requests.
 */
package app.area;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ads.BaseActivity;
import app.map2.AreaCalculator;
import app.dialog.DialogCallback;
import app.geo.convert.CoordinateConverter;
import app.model.Waypoint;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.resources.Styles;
import app.updates.PushClient;

import com.selvotra.core.libhandlers.LibCore;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class AreaFragment extends Fragment {
	private final String logTag = "AreaFragment";
	final CoordinateConverter calculator = new CoordinateConverter();
	final LibCore geoCore = new LibCore();
	private static final int DEG_MODE = 0;
	/**
	 * refreshUi folds a stored 4 into UTM_AREA_MODE, so both grid choices share the x/y rows and
	 * the utm preference key.
	 */
	private static final int MGRS_AREA_MODE = 4;
	private static final int UTM_AREA_MODE = 3;

	private OnAreaActionListener listener;
	private PushClient pushClient;
	private AppSettings settings;
	/**
	 * Selects the calculation branch and is also used as a position in the keys of modes;
	 * refreshUi resets it from settings and normalizes it.
	 */
	private int mode = DEG_MODE;
	private String prefKey;
	/**
	 * Unit option labels kept in insertion order; the label shown is the key at position mode, so
	 * mode 3 shows the fourth key.
	 */
	LinkedHashMap modes = new LinkedHashMap();

	private AdManager adManager;
	private Button calculateButton;
	private Button clearButton;

	private TextView areaLabel;
	private TextView unitLabel;
	private LinearLayout container;
	private TextView areaResult;
	private TextView perimeterResult;

	//Cached row count
	private Integer rowCounter= 0;
	/**
	 * Maps each row layout to its zero-based index; LinkedHashMap keeps insertion order, so
	 * iteration matches on-screen order. rowCounter always equals the number of entries, because
	 * createRow is the only place adding them and refreshUi clears both together.
	 */
	private final LinkedHashMap rows = new LinkedHashMap();


	public AreaFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that doesn't implement the listener fails at attach time rather than on the first
		// settings tap.
		if (context instanceof OnAreaActionListener) {
			listener = (OnAreaActionListener) context;
		} else {
			throw new RuntimeException(context
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(Styles.areaMenu, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(Strings.areaFragment, container, false);
		// Needed so onCreateOptionsMenu runs and inflates the area menu for this fragment.
		setHasOptionsMenu(true);
		// The screen's own toolbar is the action bar that shows its menu.
		((BaseActivity) getActivity()).setSupportActionBar((Toolbar) rootView.findViewById(Ids.toolbar));
		((BaseActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(StringIds.title));
		pushClient = PushClient.getInstance(getActivity());
		settings = new AppSettings(getActivity());
		modes = AppUtils.unitOptionsMap(getActivity());

		areaLabel = rootView.findViewById(Ids.areaTitle);
		areaLabel.setText(getActivity().getString(StringIds.title));

		unitLabel = rootView.findViewById(Ids.unitTitle);
		// refreshUi at the end of this method sets the label again for the stored mode.
		unitLabel.setText((String) modes.keySet().toArray()[mode]);

		rootView.findViewById(Ids.actionButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// listener is cleared in onDetach, so a click after detach does nothing.
				if (listener != null) {
					listener.onSettingsRequested();
				}

			}
		});

		rootView.findViewById(Ids.infoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppUtils.showAlert(getActivity().getString(StringIds.alertTitle), getActivity().getString(StringIds.alertMessage), getActivity());
			}
		});

		this.container = rootView.findViewById(Ids.rowsContainer);//Rows container
		areaResult = rootView.findViewById(Ids.areaResult);
		perimeterResult = rootView.findViewById(Ids.perimeterResult);
		calculateButton = rootView.findViewById(Ids.calculateButton);
		calculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppUtils.hideKeyboard(getActivity());
				List<Double> lats = new ArrayList<>();
				List<Double> lons = new ArrayList<>();
				List<Waypoint> cords = new ArrayList<>();

				// Rows with either field empty are skipped, so blank spare rows and half-filled
				// rows don't count as vertices; vertex order is row order.
				for (Map.Entry mapElement : (Set<Map.Entry>) rows.entrySet()) {
					LinearLayout rowContainer = (LinearLayout) mapElement.getKey();
					EditText field1 = ((CustomEditText) rowContainer.getChildAt(0));
					EditText field2 = ((CustomEditText) rowContainer.getChildAt(1));
					String latStr = field1.getText().toString().trim();
					String lonStr = field2.getText().toString().trim();

					if (!(latStr.isEmpty() || lonStr.isEmpty())) {
						// A value that is no number (a lone sign or point) ends the calculation
						// with a toast.
						try {
							double lat = Double.parseDouble(latStr);
							double lon = Double.parseDouble(lonStr);
							lats.add(lat);
							lons.add(lon);
							cords.add(new Waypoint(lat,lon));
						} catch (NumberFormatException e) {
							AppUtils.showToast(getActivity().getString(StringIds.invalidNumber), getActivity());
							return;
						}
					}
				}

				int size = lats.size();
				// Example: two complete rows and one with only a latitude give size 2, so the
				// toast shows and nothing is saved.
				if (size <3) {
					AppUtils.showToast(getActivity().getString(StringIds.tooFewPoints), getActivity());
					return;
				}
				double length = 0;
				double area = 0;

				double[] pLats =  new double[size];
				double[] pLons =  new double[size];

				for (int i = 0; i < size; i++) {
					pLats[i] = lats.get(i);
					pLons[i] = lons.get(i);
				}

				// Degree mode takes the area from the waypoint list and the perimeter from geoCore
				// with the last flag false; grid mode uses geoCore for both with the flag true.
				switch (mode) {
					case DEG_MODE:
						length = geoCore.calculatePerimeter(pLons, pLats, false);
						area = AreaCalculator.polygonArea(cords);
						break;
					case UTM_AREA_MODE:
						if (!settings.isSubscribed()) {
							showSubscribePrompt();
							return;
						}

						// Math.abs makes the shown area non-negative whatever sign the signed area
						// carries.
						area = Math.abs(geoCore.calculateSignedArea(pLats, pLons, true));
						length = geoCore.calculatePerimeter(pLats, pLons, true);
						break;

					case MGRS_AREA_MODE:
						// Non-subscribers get the purchase dialog and no results; subscribers fall
						// through with area and length still 0.
						if (!settings.isSubscribed()) {
							showSubscribePrompt();
							return;
						}
						else {
							break;
						}

					default:
						break;
				}

				areaResult.setText(AppUtils.formatArea(area, getActivity()));
				perimeterResult.setText(AppUtils.formatLength(length, settings.isImperial()));
				// Inputs are saved only after a successful calculation; the early returns above
				// leave the stored inputs as they were until onPause.
				saveInputs();
				if (pushClient != null) {
					// The reported label is the unit option at position mode, matching unitLabel.
					pushClient.reportEvent(logTag, getActivity().getString(StringIds.title), (String) modes.keySet().toArray()[mode]);
				}
			}
		});

		clearButton = rootView.findViewById(Ids.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				View toFocus = null;
				// Only the text is cleared: extra rows added by typing stay, and focus goes to the
				// first row's first field.
				for (final Iterator iter = rows.entrySet().iterator(); iter.hasNext(); ) {
					LinearLayout row = (LinearLayout) ((Map.Entry) iter.next()).getKey();
					CustomEditText field1 = (CustomEditText) row.getChildAt(0);
					CustomEditText field2 = (CustomEditText) row.getChildAt(1);
					if (toFocus == null) {
						toFocus = field1;
					}
					field1.setText("");
					field2.setText("");

				}
				if (toFocus != null) {
					toFocus.requestFocus();
				}
			}
		});

		adManager = AdManager.getInstance();
		refreshUi();
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == Ids.menuAction) {
			listener.onSettingsRequested();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here stores the current rows under the current prefKey before onResume may switch
		// modes and rebuild the rows.
		saveInputs();
		if (adManager != null) {
			adManager.hideBanner();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds only when the stored mode differs. A stored 1 or 4 is normalized to 0 or 3 by
		// refreshUi, so it never matches settings.getMode() and the rows are rebuilt on every
		// resume.
		if (mode != settings.getMode()) {
			mode = settings.getMode();
			refreshUi();
		}
		if (adManager != null) {
			adManager.setFragment(this);
		}

		if (pushClient != null) pushClient.resumePinging();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public final void refreshUi() {
		mode = settings.getMode();
		rowCounter = 0;
		areaResult.setText("");
		perimeterResult.setText("");
		// Views and the row map are reset together so row indices restart at 0.
		container.removeAllViews();
		rows.clear();

		// Stored modes 1 and 2 fall back to degree rows.
		if (mode == 1 || mode == 2) {
			mode = DEG_MODE;
		}

		if (mode == MGRS_AREA_MODE || mode == UTM_AREA_MODE) {
			mode = UTM_AREA_MODE;
			// These views persist across rebuilds, so the degree case below restores the clear
			// button and the calculate label that this branch changes.
			if (!settings.isSubscribed()) {
				clearButton.setVisibility(View.GONE);
				calculateButton.setText(getActivity().getString(StringIds.calculateLabel));
			}
		}

		// Each mode keeps its saved inputs under its own key; a mode outside 0 and 3 keeps the
		// previous prefKey.
		switch (mode) {
			case DEG_MODE:
				prefKey = "AREA_PREF_deg";
				clearButton.setVisibility(View.VISIBLE);
				calculateButton.setText(android.R.string.ok);
				break;
			case UTM_AREA_MODE:
				prefKey = "AREA_PREF_utm";
				break;
			case MGRS_AREA_MODE:
				break;
			default:
				break;
		}
		unitLabel.setText((String) modes.keySet().toArray()[mode]);
		// Four rows to start; typing into the last row's second field adds more.
		for (int i = 0; i < 4; i++) {
			createRow();
		}
		// Must follow row creation, because loadInputs fills existing rows by index.
		loadInputs();
	}

	/**
	 * Adds a new row of coordinate inputs.
	 *
	 * @return the new row
	 */
	private LinearLayout createRow() {
		//Container
		LinearLayout llHor = new LinearLayout(getActivity());
		llHor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		llHor.setOrientation(LinearLayout.HORIZONTAL);

		//Inputs
		for (int j = 0; j < 2; j++) {
			CustomEditText field = new CustomEditText(getActivity());
			field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			field.setInputType(InputType.TYPE_CLASS_NUMBER |
					InputType.TYPE_NUMBER_FLAG_DECIMAL |
					InputType.TYPE_NUMBER_FLAG_SIGNED);
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			field.setLayoutParams(textViewParams);
			String dataHint = "";
			// Hints number rows from 1: the first row reads lat1/lon1 in degree mode or x1/y1 in
			// grid mode; other modes get an empty hint.
			if (mode == DEG_MODE) {
				dataHint = j == 0 ? "lat" + (rowCounter + 1) : "lon" + (rowCounter + 1);
			} else if (mode == UTM_AREA_MODE) {
				dataHint = j == 0 ? "x" + (rowCounter + 1) : "y" + (rowCounter + 1);
			}
			field.setHint(dataHint);
			llHor.addView(field);
		}
		// The watcher only fires on later text changes, by which time rows holds this row's index.
		addInputWatcher(llHor);
		//List
		this.container.addView(llHor);
		rows.put(llHor, rowCounter);
		rowCounter++;
		return llHor;

	}

	private void loadInputs() {
		String jString = settings.getString(this.prefKey);
		// An empty string for this key leaves the new rows blank.
		if (jString.isEmpty()) {
			return;
		}

		try {
			JSONArray holder = new JSONArray(jString);
			int size = holder.length();

			for (int i = 0; i < size; i++) {
				// Filling the last row adds another one, so read the current rows each time
				LinearLayout[] containers = (LinearLayout[]) rows.keySet().toArray(new LinearLayout[0]);
				LinearLayout row = containers[i];
				JSONArray jsonEntry = holder.getJSONArray(i);
				CustomEditText lat = (CustomEditText) row.getChildAt(0);
				CustomEditText lon = (CustomEditText) row.getChildAt(1);
				lat.setText(jsonEntry.getString(0));
				lon.setText(jsonEntry.getString(1));
			}

		} catch (final JSONException e) {
			// Any failure stops restoring at that pair and is only logged; rows filled before it
			// keep their text.
			AppLog.logError(logTag, e.getMessage());
		} catch (final Exception e) {
			AppLog.logError(logTag, e.getMessage());
		}
	}

	private void saveInputs() {
		// Pairs are stored as text. For example, rows (1, 2), (empty, empty), (3, 4) save as
		// [["1","2"],["3","4"]], so on reload the gap closes and those pairs land in the first two
		// rows.
		JSONArray historyList = new JSONArray();
		for (Map.Entry mapElement : (Set<Map.Entry>) rows.entrySet()) {
			try {
				LinearLayout row = (LinearLayout) mapElement.getKey();
				EditText latTxt = (CustomEditText) row.getChildAt(0);
				EditText lonTxt = (CustomEditText) row.getChildAt(1);
				String lat = latTxt.getText().toString().trim();
				String lon = lonTxt.getText().toString().trim();
				if (lat.isEmpty() || lon.isEmpty()) {
					continue;
				}
				JSONArray pair = new JSONArray();
				pair.put(0, latTxt.getText().toString().trim());
				pair.put(1, lonTxt.getText().toString().trim());
				historyList.put(pair);

			} catch (final JSONException e) {
				AppLog.logError(logTag, e.getMessage());
			} catch (final Exception e) {
				AppLog.logError(logTag, e.getMessage());
			}
		}

		settings.putString(this.prefKey, historyList.toString());
	}


	/**
	 * Adds a new row once the second field of the last row gets text.
	 */
	public final void addInputWatcher(final LinearLayout llHor) {
		// Only the second field is watched, so filling the first field alone never adds a row.
		CustomEditText longET = (CustomEditText) llHor.getChildAt(1);
		longET.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Watch last row edits
				String value = s.toString();
				if (!value.isEmpty()) {
					// With four rows rowCounter is 4, so only the row stored as 3 adds a fifth.
					// Once it does, this row is no longer last, so further typing in it adds
					// nothing.
					if (((Integer) rows.get(llHor)).intValue() == AreaFragment.this.rowCounter - 1) {
						createRow();
					}
				}
			}
		});
	}

	public final void showSubscribePrompt() {
		String message = getActivity().getString(StringIds.message);
		DialogCallback callback = new DialogCallback() {
			@Override
			public void onResult(final String result) {
				// Purchase results need no handling here
				if (result.contentEquals("grid_conversion_monthly_subs")) {
				} else if (result.contentEquals("grid_conversion_yearly_subs")) {

				}
			}
		};

		// The fragment is popped right after the dialog is requested; the calculate handler then
		// returns without showing results.
		MainActivity.getInstance().setPurchaseListener(callback)
				.showInfoDialog(getActivity(), getActivity().getString(StringIds.title), message);
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Implemented by the host activity and checked in onAttach; called from the action button and
	 * the menu item.
	 */
	public interface OnAreaActionListener {
		public void onSettingsRequested();
	}
}
