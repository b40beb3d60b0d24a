/*
 * Shows a grid of items loaded from ItemRepository each time the fragment starts. Item clicks, the
 * header button and a status icon are passed to the host through MainFragmentListener. The icon's
 * visibility and image come from two DataLoader.isActive checks, run again on every resume and
 * whenever the PushClient reports a connection. The loader is created with the view and stopped in
 * onDestroy. The ad banner is handed this fragment on resume and hidden on pause.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.adapter.ThumbnailAdapter;
import app.coordinate.TabItem;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.repository.ItemRepository;
import app.resources.Drawables;
import app.resources.Ids;
import app.resources.Strings;
import app.updates.PushClient;
import saved.DataLoader;

import java.util.List;

import org.json.JSONObject;

public class MainFragment extends Fragment {
    private MainFragmentListener listener;
    
    private GridView gridView;
    private ImageView statusIcon;
    private View rootView;
    private DataLoader loader;
    private AppSettings settings;
    private List items;
    private PushClient pushClient;
    private AdManager adManager;
    private final ItemRepository itemRepository = new ItemRepository();
    private final String TAG = "FragmentMain";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainFragmentListener) {
            listener = (MainFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(Strings.fragmentMain, container, false);
        pushClient = PushClient.getInstance(getActivity());

        // Only onConnected acts; messages and errors are ignored here.
        pushClient.setListener(
            new PushClient.PushListener() {
                @Override
                public void onConnected() {
                    // The answer may come after this fragment has left its activity
                    if (getActivity() != null) updateStatusIcons();
                }

                @Override
                public void onMessage(JSONObject data) {
                }

                @Override
                public void onError(int code) {
                }
            }
        );

        statusIcon = rootView.findViewById(Ids.statusIcon);
        // Hidden until updateStatusIcons decides from the loader's state.
        statusIcon.setVisibility(View.GONE);
        statusIcon.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onStatusIconClicked();
                }
            }
        );

        View shareButton = rootView.findViewById(Ids.headerButton);
        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onShareClicked();
                    }
                }
        );

        gridView = rootView.findViewById(Ids.gridView);

        loader = new DataLoader(getActivity());

        adManager = AdManager.getInstance();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure while stopping is rethrown as a RuntimeException rather than ignored.
        if (loader != null) try {
            loader.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adManager != null) adManager.hideBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatusIcons();
        if (pushClient != null) pushClient.resumePinging();
        if (adManager != null) adManager.setFragment(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The items and a new adapter are created on every start, so coming back to this screen
        // reloads the grid.
        settings = new AppSettings(getActivity());
        items = itemRepository.loadItems(getActivity());

        ThumbnailAdapter adapter = new ThumbnailAdapter(items, getContext());
        adapter.setListener(
            new ThumbnailAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(TabItem item, int position) {
                    listener.onItemClicked(item, position);
                }
            }
        );

        gridView.setAdapter(adapter);
    }

    /**
     * Posted with runOnUiThread, so the same method can serve both onResume and the push client's
     * onConnected callback.
     */
    public final void updateStatusIcons() {
        // Posted to the UI thread because onConnected may arrive on another thread.
        getActivity().runOnUiThread(
            new Runnable(){
                @Override
                public void run() {
                    // The second check runs after the first, so the highlighted image wins when
                    // isActive(true) holds. With only isActive(false) true the default image
                    // shows, and with neither true the icon is hidden.
                    if (loader.isActive(false)) {
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageDrawable(getActivity().getResources().getDrawable(Drawables.statusDefault));
                    }
                    else {
                        statusIcon.setVisibility(View.GONE);
                    }
                    if (loader.isActive(true)) {
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageDrawable(getActivity().getResources().getDrawable(Drawables.statusHighlighted));
                    }
                }
            }
        );
    }

    /**
     * The host must implement this or onAttach throws.
     */
    public interface MainFragmentListener {
        void onShareClicked();
        void onItemClicked(TabItem item, int position);
        void onStatusIconClicked();
    }
}
