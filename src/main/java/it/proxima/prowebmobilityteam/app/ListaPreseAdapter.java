/*
 * Adapter that shows each MisuratoreCensimento as a lista_prese_item row with six labelled text
 * fields. It keeps the found TextViews in a Holder stored in the view's tag, so recycled rows skip
 * findViewById.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaPreseAdapter extends ArrayAdapter<MisuratoreCensimento> {

    private Context context;

    private Pref pref;

    private ArrayList<MisuratoreCensimento> misuratoriList;

    /**
     * The list given here is passed to ArrayAdapter and also kept as misuratoriList, so getView
     * reads rows from the same list the adapter counts.
     */
    public ListaPreseAdapter(Context ct, int resouceId, ArrayList<MisuratoreCensimento> misuratori) {

        super(ct, resouceId, misuratori);

        context = ct;

        misuratoriList = misuratori;

        pref = new Pref(ct);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Holder holder = null;

        // A row is inflated only when no recycled view is passed in; a recycled view already
        // carries its Holder in its tag.
        if(v == null) {
            v = inflater.inflate(R.layout.lista_prese_item, parent, false);
            holder = new Holder();

            holder.numPresa = (TextView)v.findViewById(R.id.lista_prese_item_numpresa_textview);
            holder.matricolaMis = (TextView)v.findViewById(R.id.lista_prese_item_matricolamisuratore_textview);
            holder.utposiz = (TextView)v.findViewById(R.id.lista_prese_item_utposiz_textview);
            holder.ututent = (TextView)v.findViewById(R.id.lista_prese_item_ututent_textview);
            holder.progressivo = (TextView)v.findViewById(R.id.lista_prese_item_progressivo_textview);
            holder.indirizzo = (TextView)v.findViewById(R.id.lista_prese_item_indirizzo_textview);

            v.setTag(holder);
        }
        else {

            holder = (Holder)convertView.getTag();
        }

        MisuratoreCensimento row = misuratoriList.get(position);

        holder.numPresa.setText("Presa: " + row.getNumeroPresa());
        // Html.fromHtml turns the font tags into coloured spans, so the meter serial shows in blue
        // and the customer code shows in bold blue.
        holder.matricolaMis.setText(Html.fromHtml("Matricola misuratore: <font color='blue'>" + row.getMatricolaMisuratore() + "</font>"));
        holder.progressivo.setText("Progressivo: " + row.getProgressivo());
        holder.ututent.setText( "Utente: " + row.getUtUtent());
        holder.utposiz.setText(Html.fromHtml("Codice utente: <font color='blue'><b>" + row.getUtPosiz() + "</b></font>"));
        holder.indirizzo.setText("Indirizzo: " + row.getIndirizzo());

        return v;
    }

    /**
     * Caches the six TextViews of one row layout so rebinding a recycled row only sets text.
     */
    private class Holder {

        TextView numPresa;
        TextView matricolaMis;
        TextView utposiz;
        TextView ututent;
        TextView progressivo;
        TextView indirizzo;
    }
}
