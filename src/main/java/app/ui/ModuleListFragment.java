package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.adapter.ThumbnailAdapter;
import app.coordinate.TabItem;
import app.repository.ItemRepository;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.resources.Ids;
import app.resources.Layouts;

import java.util.List;

/**
 * Shows the list of conversion modules in a grid.
 * */
public class ModuleListFragment extends Fragment {

    public final String title = "Conversion Module List";
    // Container Activity must implement this interface
    public ModuleSelectionListener listener;
    public View rootView;
    public GridView moduleGrid;
    public List modules;
    public final ItemRepository moduleRepository = new ItemRepository();
    public AdManager adManager;
    public AppSettings settings;

    public ModuleListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ModuleSelectionListener; any other context makes
        // attaching throw.
        if (context instanceof ModuleSelectionListener) {
            listener = (ModuleSelectionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(Layouts.fragment_module_list, container, false);
        settings = new AppSettings(getActivity());
        moduleGrid = rootView.findViewById(Ids.module_grid);
        // The same list is handed to the adapter, so the grid shows exactly what ItemRepository
        // returns for this context.
        modules = moduleRepository.loadItems(getActivity());
        ThumbnailAdapter adapter = new ThumbnailAdapter(modules, getContext());
        adapter.setListener(new ThumbnailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TabItem module, int position) {
                // Forwards the tapped module and its grid position to the host. This depends on
                // listener being set in onAttach and not yet cleared by onDetach.
                listener.onModuleSelected(module, position);
            }
        });
        moduleGrid.setAdapter(adapter);

        // The field stays null until this line runs, which is why onPause and onResume check it.
        adManager = AdManager.getInstance();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adManager != null) {
            // Hides the banner of the shared AdManager whenever onPause runs after onCreateView.
            adManager.hideBanner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            // Registers this fragment with the shared AdManager on every call to onResume.
            adManager.setFragment(ModuleListFragment.this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hosts implement this to receive the tapped module and its position in the grid.
     */
    public interface ModuleSelectionListener {
        void onModuleSelected(TabItem module, int position);
    }

}
