/*
 * Turns each DrawerItem into a row inflated from the layout id given to the constructor, then
 * fills its icon and title views. Rows that the ListView hands back are reused instead of being
 * inflated again.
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

/**
 * Rows of the navigation drawer, each an icon and a title from drawer_list_item.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {
	private Context con;
	private int res;

	public DrawerListAdapter(Context con, int res, ArrayList<DrawerItem> l) {
		super(con, res, l);
		this.con = con;
		this.res = res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list offers none to recycle; a reused row still has both
		// views overwritten below, so no stale icon or title stays on it.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(res, parent, false);
		}
		DrawerItem row = getItem(position);
		((ImageView) convertView.findViewById(R.id.drawer_list_item_icon)).setImageResource(row.getIcon());
		((TextView) convertView.findViewById(R.id.drawer_list_item_title)).setText(row.getTitle());
		return convertView;
	}
}
