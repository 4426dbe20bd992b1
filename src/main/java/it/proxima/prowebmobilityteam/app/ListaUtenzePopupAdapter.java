/*
 * Adapter that shows each UtenzaGiro in the popup list as a listapopup_utenzegiro_item row. The
 * row shows the customer, code and progressive number, address, meter serial and a coloured status
 * label. Found TextViews are cached in a Holder kept in the view's tag, so recycled rows are
 * rebound without new lookups.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaUtenzePopupAdapter extends ArrayAdapter<UtenzaGiro> {

    private Context context;

    private PopupMenu poppi;

    private ArrayList<UtenzaGiro> utenzeList;

    private Pref pref;

    public ListaUtenzePopupAdapter(Context context, int resouceId, ArrayList<UtenzaGiro> utenze) {

        super(context, resouceId, utenze);

        this.context = context;
        // The same list is handed to ArrayAdapter and kept here, so getView's index matches
        // getCount.
        utenzeList = utenze;

        pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Holder holder = null;

        // A row is inflated and its Holder built only when no recycled view is supplied.
        if(v == null) {
            v = inflater.inflate(R.layout.listapopup_utenzegiro_item, parent, false);
            holder = new Holder();

            holder.ututent = (TextView)v.findViewById(R.id.utenzegiro_popup_item_ututent_textview);
            holder.utposizeutprog = (TextView)v.findViewById(R.id.utenzegiro_popup_item_utposiz_textview);
            holder.indirizzo = (TextView)v.findViewById(R.id.utenzegiro_popup_item_indirizzo_textview);
            holder.stato = (TextView)v.findViewById(R.id.utenzegiro_popup_item_stato_textview);
            holder.matricola = (TextView)v.findViewById(R.id.utenzegiro_popup_item_matricola_textview);

            v.setTag(holder);
        }
        else {

            holder = (Holder)convertView.getTag();
        }

        UtenzaGiro row = utenzeList.get(position);

        holder.ututent.setText("Utente: " + row.getLtUtUtent());
        holder.utposizeutprog.setText("Codice: " + row.getLtUtPosiz() + " Prog.: " + row.getLtProGiro());
        // The address is the street description and the house number joined by a space.
        holder.indirizzo.setText("Indirizzo: " + row.getLtStDescr() + " " + row.getLtUtSitCivico());
        holder.stato.setText(getStatoLabel(row.getStato()));
        holder.matricola.setText("Matricola: " + row.getLtUtMatCo());
        return v;
    }

    /**
     * Maps five known status strings to coloured labels: doing to orange, synchronized and
     * photosynchronized to green, done and photodone to blue. Any other value returns null, which
     * leaves the TextView empty. A null stato throws on matches(). matches() needs a whole-string
     * match, and these literals have no regex metacharacters, so each test works as an exact
     * comparison.
     */
    private Spanned getStatoLabel(String stato) {

        Spanned label = null;

        if(stato.matches("doing")) {

            label = Html.fromHtml("<font color='orange'>Da fare</font>");
        }
        else if(stato.matches("synchronized")) {
            label = Html.fromHtml("<font color='green'>Sincronizzato</font>");
        }
        else if(stato.matches("done")) {
            label = Html.fromHtml("<font color='blue'>Salvato in memoria</font>");
        }
        else if(stato.matches("photodone")) {
            label = Html.fromHtml("<font color='blue'>Foto sincronizzata</font>");
        }
        else if(stato.matches("photosynchronized")) {
            label = Html.fromHtml("<font color='green'>Sincronizzato con foto</font>");
        }

        return label;
    }

    /**
     * Caches the five TextViews of one row layout for reuse with recycled views.
     */
    private class Holder {

        TextView ututent;
        TextView utposizeutprog;
        TextView indirizzo;
        TextView stato;
        TextView matricola;
    }
}
