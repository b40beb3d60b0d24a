/*
 * Lists the items returned by DataLoader.load and asks DataLoader to open an item, by name and
 * value, when one is selected. The loader is created in onCreateView and closed in onDestroy, and
 * the toolbar home action pops the back stack.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.resources.Ids;
import app.resources.Strings;
import saved.DataLoader;
import saved.SavedAdapter;
import saved.SavedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows saved items loaded once in onCreateView. The list is not reloaded in onResume.
 */
public class SavedItemsFragment extends Fragment {

  public List items = new ArrayList<SavedItem>();
  public DataLoader savedStore;

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      if (savedStore != null) {
        // A failure to close is rethrown unchecked, so it is not silently lost.
        savedStore.close();
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(Strings.savedListFragment, container, false);

    ListView listView = rootView.findViewById(Ids.itemList);
    listView.setDivider(null);
    // The loader stays open for the fragment's lifetime, since selections use it after load
    // returns.
    savedStore = new DataLoader(getActivity());
    items = savedStore.load();
    final SavedAdapter adapter = new SavedAdapter(getActivity(), items);
    adapter.setListener(new SavedAdapter.OnSavedItemListener() {

      @Override
      public void onItemSelected(SavedItem item) {
        savedStore.openItem(item.getName(), item.getValue());
      }

      // Row clicks are ignored; only onItemSelected opens an item.
      @Override
      public void onItemClick(View view, SavedItem item, int type) {

      }
    });

    listView.setAdapter(adapter);

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
    // Home returns to the previous fragment on the activity's back stack.
    case android.R.id.home:
      getActivity().getSupportFragmentManager().popBackStack();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
