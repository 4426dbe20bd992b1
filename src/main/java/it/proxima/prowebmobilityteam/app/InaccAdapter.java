/*
 * Adapter for a list of UtenzaGiro rows, one cell each showing user, code with progressive,
 * address, a date line and an SMS status label. Rows flagged by isToAssignDate get their own
 * background tint and a placeholder date text. Cells are recycled through a Holder kept in the
 * view's tag, so each bind sets every field again to clear the previous row's values.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class InaccAdapter extends ArrayAdapter<UtenzaGiro> {
	private Context context;
	private ArrayList<UtenzaGiro> utenzeList;
	private Pref pref;
	private InnerDb innerDb;

	public InaccAdapter(Context context, int resource, ArrayList<UtenzaGiro> l) {
		super(context, resource, l);
		this.context = context;
		this.utenzeList = l;
		pref = new Pref(this.context);
		innerDb = new InnerDb(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_inacc_item, parent, false);
			holder = new Holder();
			holder.main = (RelativeLayout) convertView.findViewById(R.id.inacc_item_main_relativelayout);
			holder.ututent = (TextView) convertView.findViewById(R.id.inacc_item_utente_textview);
			holder.utposizEprog = (TextView) convertView.findViewById(R.id.inacc_item_utposiz_textview);
			holder.indirizzo = (TextView) convertView.findViewById(R.id.inacc_item_indirizzo_textview);
			holder.dataeore = (TextView) convertView.findViewById(R.id.inacc_item_dataeora_textview);
			holder.sentsms = (TextView) convertView.findViewById(R.id.inacc_item_sentsms_textview);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		UtenzaGiro row = utenzeList.get(position);
		// Both branches set a color, so a recycled cell never keeps the tint of the row it showed
		// before.
		if (row.isToAssignDate()) {
			holder.main.setBackgroundColor(Color.parseColor("#80B4FFF7"));
		} else {
			holder.main.setBackgroundColor(Color.parseColor("#80FFFFFF"));
		}
		holder.ututent.setText("Utente: " + row.getLtUtUtent());
		holder.utposizEprog.setText("Codice: " + row.getLtUtPosiz() + " Prog.: " + row.getLtProGiro());
		holder.indirizzo.setText("Indirizzo: " + row.getLtStDescr());

		// Date text is set only when a date is still to be assigned, or when isRipasso() is 2 and
		// the date string is neither null nor empty; otherwise it is left blank.
		holder.dataeore.setText("");
		if (row.isToAssignDate()) {
			holder.dataeore.setText("Data e ora da assegnare");
		} else {
			if (row.getDataOraRipasso() != null) {
				// matches("") is true only for the empty string, so any non-empty value goes on to
				// the isRipasso check.
				if (!row.getDataOraRipasso().matches("")) {
					if (row.isRipasso() == 2) {
						holder.dataeore.setText(getFormattedDateForRange(row.getDataOraRipasso()));
					}

				}
			}
		}
		holder.sentsms.setText(getSentLabel(row.isSentSms()));
		return convertView;
	}

	private Spanned getStatoLabel(String stato) {
		Spanned label = null;
		if (stato.matches("going")) {
			label = Html.fromHtml("<font color='red'>In corso</font>");
		} else if (stato.matches("synchronized")) {
			label = Html.fromHtml("<font color='orange'>Sincronizzato</font>");
		} else if (stato.matches("oversynchronized")) {
			label = Html.fromHtml("<font color='green'>Terminato</font>");
		}
		return label;
	}

	/**
	 * Values below 1 give orange "non inviato", exactly 2 gives red "errore invio", and anything
	 * else gives green "inviato": 0 shows not sent, 1 shows sent, 2 shows the error, and 3 also
	 * shows sent.
	 */
	private Spanned getSentLabel(int sent) {
		Spanned label;
		if (sent < 1) {
			label = Html.fromHtml("<font color='orange'>SMS: non inviato</font>");
		} else if (sent == 2) {
			label = Html.fromHtml("<font color='red'>SMS: errore invio</font>");
		} else {
			label = Html.fromHtml("<font color='green'>SMS: inviato</font>");
		}
		return label;
	}

	private class Holder {

		RelativeLayout main;
		TextView ututent;
		TextView utposizEprog;
		TextView indirizzo;
		TextView dataeore;
		TextView sentsms;
	}
	
	// Il valore atteso è "data,ora inizio,ora fine"
	private String getFormattedDateForRange(String datetoformat){
		// "D,H1,H2" becomes "Data: D tra le H1 e le H2". Parts beyond the third are ignored, and
		// fewer than three parts throw ArrayIndexOutOfBoundsException.
		String[] split = datetoformat.split(",");
		return "Data: "+ split[0] + " tra le " + split[1] + " e le " + split[2];
	}
}
