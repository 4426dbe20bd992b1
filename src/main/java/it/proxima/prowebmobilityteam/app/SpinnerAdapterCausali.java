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
 * causali start at 1. The single null that InnerDb.getListaCausali returns when there are none is
 * left out, and so is the placeholder causale that MainGiriFragment stores to keep position 0 free.
 */
public class SpinnerAdapterCausali extends ArrayAdapter<Causale> {
	private static final String NESSUNA_CAUSALE = "000000";

	private Context con;
	private int res;

	public SpinnerAdapterCausali(Context con, int res, ArrayList<Causale> causali) {
		super(con, res);
		this.con = con;
		this.res = res;
		add(new Causale(0, "", "Nessuna causale", 0, 0, "N", "N", 0));
		for (Causale causale : causali) {
			if (causale != null && !causale.getCnCodCau().equals(NESSUNA_CAUSALE))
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
