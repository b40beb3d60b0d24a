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
 * Shows saved items loaded once in onCreateView. The list is not reloaded in c1.
 */
public class SavedItemsFragment extends Fragment {

  public List items = new ArrayList<SavedItem>();
  public DataLoader savedStore;

  @Override
  public void M0() {
    super.M0();
    try {
      // savedStore exists only after onCreateView. A failure while closing is rethrown as an
      // unchecked exception.
      if (savedStore != null) {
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

    ListView listView = (ListView) rootView.findViewById(Ids.itemList);
    listView.setDivider(null);
    savedStore = new DataLoader(C());
    items = savedStore.load();
    final SavedAdapter adapter = new SavedAdapter(C(), items);
    adapter.setListener(new SavedAdapter.OnSavedItemListener() {

      @Override
      public void onItemSelected(SavedItem item) {
        // Selection passes the item's name and value to the store. onItemClick is left empty.
        savedStore.openItem(item.getName(), item.getValue());
      }

      @Override
      public void onItemClick(View view, SavedItem item, int type) {

      }
    });

    listView.setAdapter(adapter);

    return rootView;
  }

  @Override
  public boolean V0(MenuItem item) {

    switch (item.getItemId()) {
    // Only the home item is handled here, and all others go to super.
    case android.R.id.home:
      C().Q().T0();
      return true;
    default:
      return super.V0(item);
    }
  }

  @Override
  public void c1() {
    super.c1();
  }
}
