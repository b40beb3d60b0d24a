/*
 * Shows the tools from ItemRepository in a divider-less ListView through TabAdapter and forwards
 * each item click, with its position, to the host activity. onAttach requires the host to
 * implement OnItemSelectedListener, and onDetach clears it so late clicks are ignored.
 */
package app.area;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.adapter.TabAdapter;
import app.coordinate.TabItem;
import app.repository.ItemRepository;
import app.monetize.AppSettings;
import app.resources.Ids;
import app.resources.Strings;

import java.util.List;

public class MainFragment extends Fragment {
	private final ItemRepository itemRepository = new ItemRepository();
	private OnItemSelectedListener listener;
	private final String logTag = "FragmentMain";
	private View rootView;
	private AppSettings settings;

	public MainFragment() {
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		if (context instanceof OnItemSelectedListener) {
			listener = (OnItemSelectedListener) context;
		} else {
			throw new RuntimeException(context
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(Strings.mainFragment, container, false);

		// Items are loaded each time the view is created. Clicks arrive through the adapter's own
		// listener rather than the ListView's item click listener.
		final List<TabItem> items = itemRepository.loadTools(getActivity());
		final TabAdapter adapter = new TabAdapter(getActivity(), items);
		ListView list = rootView.findViewById(Ids.moduleList);
		list.setDivider(null);
		list.setAdapter(adapter);
		adapter.setItemClickListener(new TabAdapter.OnItemClickListener() {
			@Override
			public void onItemClicked(final View view, final TabItem info, final int position) {
				if (listener != null) {
					listener.onModuleSelected(info, position);
				}
			}
		});
		settings = new AppSettings(getActivity());
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Implemented by the host; receives the clicked item and its list position.
	 */
	public interface OnItemSelectedListener {
		void onModuleSelected(TabItem item, int position);
	}


}
