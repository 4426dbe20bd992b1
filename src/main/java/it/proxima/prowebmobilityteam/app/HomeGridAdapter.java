/*
 * ArrayAdapter that draws each DrawerItem as a grid cell showing its icon and title. Recycled
 * cells are reused through a Holder kept in the view's tag.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HomeGridAdapter extends ArrayAdapter<DrawerItem> {
	private Context con;
	private ArrayList<DrawerItem> items;

	public HomeGridAdapter(Context con, int res, ArrayList<DrawerItem> l) {
		super(con, res, l);
		this.con = con;
		this.items = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A cell is inflated only when the grid offers none to recycle; the Holder caches its two
		// child views so later binds skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.home_grid_item, parent, false);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.grid_item_label);
			holder.icon = (ImageView) convertView.findViewById(R.id.grid_item_imageview);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Reads from the list given to the constructor, the same list ArrayAdapter holds, so
		// positions agree with getCount.
		DrawerItem row = items.get(position);
		holder.icon.setImageResource(row.getIcon());
		holder.title.setText(row.getTitle());

		return convertView;
	}

	private class Holder {
		TextView title;
		ImageView icon;
	}
}
