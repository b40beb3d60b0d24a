/*
 * Shows the saved coordinate entries of one type in a list, with a back button and a clear button,
 * and hands a picked entry to a registered HistoryListener. onCreateView inflates and wires the
 * views and builds settings and analytics. onStart reads the type from the "name" argument, loads
 * the entries through HistoryManager and attaches a new HistoryAdapter, so the list is reloaded
 * each time the fragment starts. A static instance lets other screens fetch the fragment and set
 * its listener before it is shown.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.history.HistoryAdapter;
import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.monetize.AppSettings;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

  public interface HistoryListener {

    void onItemSelected(HistoryEntry historyItem);

    void onDismissed();
  }

  /**
   * Shared instance. The constructor sets it for every new HistoryFragment, so it refers to the
   * object constructed last.
   */
  public static HistoryFragment instance;

  /**
   * Creates a fragment only when none has been constructed yet; otherwise returns the last one,
   * together with whatever listener was set on it.
   */
  public static HistoryFragment getInstance() {
    if (instance == null) {
      instance = new HistoryFragment();
    }
    return instance;
  }

  public ListView listView;
  public HistoryAdapter adapter;
  public PushClient analytics;

  public HistoryListener listener;

  /**
   * Type key read from the "name" argument in onStart. It is used for the query, for the delete,
   * as the subtitle and as the analytics label.
   */
  public String itemName;
  public boolean useGps;

  public TextView titleView;
  public TextView nameView;
  /**
   * Replaced rather than mutated: onStart and the clear flow each assign the list returned by
   * queryByType.
   */
  public List items = new ArrayList<HistoryEntry>();

  public HistoryManager historyStore;

  public AppSettings settings;

  public final String logTag = "HistoryFragment";

  /**
   * Because the listener lives on the object, a listener set on an earlier instance does not apply
   * to one the framework constructs later.
   */
  public HistoryFragment() {
    instance = this;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // onCreateOptionsMenu only calls super, so no menu items are added by this fragment.
    this.setHasOptionsMenu(true);

    View rootView = inflater.inflate(Strings.historyFragment, container, false);
    // Settings are read in onStart, which relies on the framework running onCreateView first.
    settings = new AppSettings(this.getActivity());
    analytics = PushClient.getInstance(getActivity());
    titleView = rootView.findViewById(Ids.titleText);
    nameView = rootView.findViewById(Ids.subtitleText);

    listView = rootView.findViewById(Ids.itemList);
    listView.setDivider(null);
    LinearLayout emptyView = rootView.findViewById(Ids.emptyView);
    // The empty layout replaces the list whenever the adapter reports no rows, including after a
    // clear.
    listView.setEmptyView(emptyView);

    rootView.findViewById(Ids.backButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // dismiss
        if (listener != null) {
          listener.onDismissed();
        }
      }
    });

    rootView.findViewById(Ids.clearButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // historyStore is created only in onStart, so before that the clear button does nothing.
        if (historyStore != null) {

          // Tests the list from the last load or clear, not a fresh query.
          if (!items.isEmpty()) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getActivity().getString(StringIds.clearHistoryTitle));
            alert.setMessage(getActivity().getString(StringIds.clearHistoryMessage));

            alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    // clean up
                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(StringIds.clearingMessage), true, false);
                    // The delete runs on a worker thread. The progress dialog is indeterminate and
                    // cannot be cancelled, and it is dismissed only after the UI-thread step below
                    // has run.
                    new Thread(new Runnable() {

                      @Override
                      public void run() {

                        historyStore.deleteByType(itemName);
                        // The re-query and the adapter update are posted back to the UI thread
                        // because the adapter drives the list's views.
                        getActivity().runOnUiThread(new Runnable() {

                          @Override
                          public void run() {

                            // After the delete, the query returns what is left for itemName. The
                            // adapter gets that list, and the empty view appears when nothing is
                            // left.
                            items = historyStore.queryByType(itemName, useGps);
                            adapter.updateItems(items);
                            progressDialog.dismiss();
                          }
                        });
                      }
                    }).start();

                    // The confirmation dialog closes at once, while the progress dialog stays up
                    // until the worker's posted step finishes.
                    dialog.dismiss();
                  }
                });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

            alert.create().show();
          }
          else {

            AppUtils.showToast(getActivity().getString(StringIds.nothingToClear), getActivity());
          }
        }
      }
    });

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // analytics comes from onCreateView; the null check covers PushClient.getInstance returning
    // nothing.
    if(analytics != null) {
      analytics.resumePinging();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    useGps = settings.isUseGps();
    // Requires arguments containing "name". Without them getArguments() is null and onStart
    // throws.
    itemName = this.getArguments().getString("name");
    titleView.setText(getActivity().getString(StringIds.historyTitle));
    nameView.setText(itemName);
    historyStore = new HistoryManager(this.getActivity());
    items = historyStore.queryByType(itemName, useGps);

    // A new adapter is built on every start, so the list reflects entries added while the fragment
    // was stopped.
    adapter = new HistoryAdapter(getActivity(), items);
    adapter.setListener(new HistoryAdapter.OnEntryClickListener() {

      @Override
      public void onEntryClick(View view, HistoryEntry item, int position) {
        // With no listener, taps are ignored. Otherwise the entry is delivered, an event labelled
        // with itemName is reported and the back stack is popped to return to the calling screen.
        if (listener != null) {
          listener.onItemSelected(item);
          if(analytics != null) {
            analytics.reportEvent(logTag, itemName, "");
          }
          getActivity().getSupportFragmentManager().popBackStack();
        }
      }
    });
    listView.setAdapter(adapter);
  }

  public void setListener(HistoryListener listener) {
    this.listener = listener;
  }

}
