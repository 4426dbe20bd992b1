package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Causali for ManageGiroFragment's spinner. Position 0 is the "no causale" entry, so the stored
 * causali start at 1; the single null that InnerDb.getListaCausali returns when there are none is
 * left out.
 */
public class SpinnerAdapterCausali extends ArrayAdapter<Causale> {
	private Context con;
	private int res;

	public SpinnerAdapterCausali(Context con, int res, ArrayList<Causale> causali) {
		super(con, res);
		this.con = con;
		this.res = res;
		add(new Causale(0, "", "Nessuna causale", 0, 0, "", "", 0));
		for (Causale causale : causali) {
			if (causale != null)
				add(causale);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	private View getRow(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(res, parent, false);
		}
		Causale row = getItem(position);
		((TextView) convertView).setText(position == 0 ? row.getCnDesCau() : row.getCnCodCau() + " - " + row.getCnDesCau());
		return convertView;
	}
}
