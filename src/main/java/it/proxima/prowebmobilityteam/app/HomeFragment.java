/*
 * Home screen showing a three-entry grid built in onActivityCreated from string and drawable
 * resources through HomeGridAdapter. Tapping an entry swaps the content frame to the matching
 * fragment, or only shows a toast for the third entry. Views are looked up in onActivityCreated
 * because initialize needs both the inflated layout and the activity as context.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
	private Activity ac;
	private BroadcastReceiver mainBR;
	private Pref pref;
	private InnerDb innerDb;

	private HomeGridAdapter adapter;
	private GridView homeGrid;

	public HomeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ac = getActivity();
		pref = new Pref(ac);
		innerDb = new InnerDb(ac);

		// getView is not null here because onCreateView returned the inflated layout.
		homeGrid = (GridView) getView().findViewById(R.id.home_gridView);

		initialize();
	}

	private void initialize() {
		// The order of this list sets the grid positions that selectItem tests: 0 opens
		// MainCensimentiFragment, 1 opens MainGiriFragment, and 2 shows "Sezione disabilitata".
		ArrayList<DrawerItem> l = new ArrayList<DrawerItem>();
		l.add(new DrawerItem(getResources().getString(R.string.drawer_item_censimento), R.drawable.ic_censimentoprese_big));
		l.add(new DrawerItem(getResources().getString(R.string.drawer_item_giriletture), R.drawable.ic_giriletture_big));
		l.add(new DrawerItem(getResources().getString(R.string.drawer_item_squadre), R.drawable.ic_workers_big));
		adapter = new HomeGridAdapter(ac, R.layout.home_grid_item, l);

		homeGrid.setAdapter(adapter);
		homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				selectItem(position);
			}
		});
	}

	private void selectItem(int position) {
		Fragment fragment;
		String fragid = "";
		FragmentManager fragmentManager = getFragmentManager();

		if (position == 0) {
			fragment = new MainCensimentiFragment();
			fragid = "maincensimenti";
		} else if (position == 1) {
			fragment = new MainGiriFragment();
			fragid = "maingiri";
		} else if (position == 2) {
			Toast.makeText(ac, "Sezione disabilitata", Toast.LENGTH_SHORT).show();
			return;
		} else if (position == 3) {
			return;
		} else {
			// Any other position loads a fresh HomeFragment tagged "home".
			fragment = new HomeFragment();
			fragid = "home";
		}
		// The top back-stack entry is popped at once, before the new transaction, so the new
		// fragment takes its place in the stack rather than adding another entry on each tap.
		fragmentManager.popBackStackImmediate();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragid).addToBackStack(fragid).commit();
		// Runs the committed transaction right away instead of waiting for the main thread to
		// reach it.
		fragmentManager.executePendingTransactions();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
