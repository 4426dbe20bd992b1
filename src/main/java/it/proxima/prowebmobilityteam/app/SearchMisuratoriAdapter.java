/*
 * Fills each row of a list of MisuratoreCensimento items with the meter serial, progressive
 * number, user, user code and address. getView reuses a recycled row when the list provides one.
 * It keeps the row's five TextViews in a Holder stored as the view's tag, so the lookups run only
 * when a row is first inflated. Small HTML fragments show the serial, and the user code in bold,
 * in blue.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchMisuratoriAdapter extends ArrayAdapter<MisuratoreCensimento> {

    private Context context;
    private ArrayList<MisuratoreCensimento> misuratoriList;
    private Pref pref;

    /**
     * The same list goes to ArrayAdapter, which supplies the row count, and into misuratoriList,
     * which getView indexes, so both stay in step only while this one list is used.
     */
    public SearchMisuratoriAdapter(Context context, int textViewResourceId, ArrayList<MisuratoreCensimento> misuratoriList) {

        super(context, textViewResourceId, misuratoriList);

        this.context = context;
        this.misuratoriList = misuratoriList;
        pref = new Pref(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        Holder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views are looked up once.
        if (convertView == null) {

            view = inflater.inflate(R.layout.list_search_misuratori_item, parent, false);

            holder = new Holder();

            holder.matricolaMisuratore = (TextView) view.findViewById(R.id.list_search_misuratori_matricolamisuratore_textview);
            holder.progressivo = (TextView) view.findViewById(R.id.list_search_misuratori_progressivo_textview);
            holder.utUtent = (TextView) view.findViewById(R.id.list_search_misuratori_ututent_textview);
            holder.utPosiz = (TextView) view.findViewById(R.id.list_search_misuratori_utposiz_textview);
            holder.indirizzo = (TextView) view.findViewById(R.id.list_search_misuratori_indirizzo_textview);

            view.setTag(holder);

        } else {

            view = convertView;
            holder = (Holder) view.getTag();

        }

        MisuratoreCensimento row = misuratoriList.get(position);

        // Html.fromHtml turns the font and b tags into styled text. The row values become part of
        // that markup.
        holder.matricolaMisuratore.setText(Html.fromHtml("Matricola misuratore: <font color='blue'>" + row.getMatricolaMisuratore() + "</font>"));
        holder.progressivo.setText("Progressivo: " + row.getProgressivo());
        holder.utUtent.setText("Utente: " + row.getUtUtent());
        holder.utPosiz.setText(Html.fromHtml("Codice utente: <font color='blue'><b>" + row.getUtPosiz() + "</b></font>"));
        holder.indirizzo.setText("Indirizzo: " + row.getIndirizzo());

        return view;

    }

    /**
     * Cache of one row's TextViews, attached as the view's tag.
     */
    private class Holder {

        TextView matricolaMisuratore;
        TextView progressivo;
        TextView utUtent;
        TextView utPosiz;
        TextView indirizzo;

    }

}
