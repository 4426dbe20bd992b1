/*
 * Feeds a list of Censimento rows into list items that show state, giro, last presa and last
 * progressive number, reusing each recycled item view through a Holder kept in its tag. Each row's
 * continue and remove buttons send local broadcasts carrying the row's giro number as numerogiro.
 * The row's state gates both buttons: a terminated census can be removed but not continued, and
 * any other census can be continued but not removed.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class MainCensimentiAdapter extends ArrayAdapter<Censimento> {

    private Context context;
    /**
     * The same list passed to ArrayAdapter; getView reads rows from it by position.
     */
    private ArrayList<Censimento> censimentiList;
    private Pref pref;

    public MainCensimentiAdapter(Context context, int resource, ArrayList<Censimento> censimentiList) {
        super(context, resource, censimentiList);
        this.context = context;
        this.censimentiList = censimentiList;
        pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Holder holder;
        // A new item view is inflated, and its child views looked up, only when no recycled view
        // is offered; otherwise the Holder saved in the tag gives the same views without another
        // lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_censimenti_main_item, parent, false);
            holder = new Holder();
            holder.statoCensimento = (TextView) convertView.findViewById(R.id.censimenti_item_status);
            holder.numeroGiro = (TextView) convertView.findViewById(R.id.censimenti_item_giroincorso);
            holder.ultimaPresa = (TextView) convertView.findViewById(R.id.censimenti_item_ultimapresa);
            holder.ultimoProgressivo = (TextView) convertView.findViewById(R.id.censimenti_item_ultimoprogressivo);
            holder.continuaCensimento = (TextView) convertView.findViewById(R.id.censimenti_item_continuacensimento);
            holder.rimuoviCensimento = (TextView) convertView.findViewById(R.id.censimenti_item_rimuovicensimento);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Declared final so the click listeners below capture this row.
        final Censimento row = censimentiList.get(position);

        holder.statoCensimento.setText("Stato: " + getStatoLabel(row.getStatoCensimento()));
        holder.numeroGiro.setText("Giro: " + row.getGiroCensimento());
        holder.ultimaPresa.setText("Ultima presa gestita: " + row.getUltimaPresa());
        holder.ultimoProgressivo.setText("Ultimo progressivo gestito: " + row.getUltimoProgressivo());

        // Listeners are set again on every call because a recycled view may still carry listeners
        // bound to an earlier row.
        holder.continuaCensimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A terminated (oversynchronized) census cannot be continued; any other state
                // broadcasts continua.censimento with numerogiro set to the row's giro.
                if (row.getStatoCensimento().matches("oversynchronized")) {
                    Toast.makeText(context, "Il censimento selezionato è terminato", Toast.LENGTH_LONG).show();
                } else {
                    Intent rcv = new Intent("it.proxima.prowebmobilityteam.continua.censimento");
                    rcv.putExtra("numerogiro", row.getGiroCensimento());
                    Log.d("Giro in considerazione", row.getGiroCensimento());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                }
            }
        });

        holder.rimuoviCensimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opposite gate: only an oversynchronized census may be removed, so going and
                // synchronized rows show a message asking to synchronize first.
                if (!row.getStatoCensimento().matches("oversynchronized")) {
                    Toast.makeText(context, "E' necessario sincronizzare il censimento prima di poterlo rimuovere", Toast.LENGTH_LONG).show();
                } else {
                    Intent rcv = new Intent("it.proxima.prowebmobilityteam.rimuovi.censimento");
                    rcv.putExtra("numerogiro", row.getGiroCensimento());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                }
            }
        });

        return convertView;
    }

    /**
     * Maps going to red In corso, synchronized to orange Sincronizzato and oversynchronized to
     * green Terminato using HTML font colours. Any other state returns null, which the
     * concatenation in getView shows as Stato: null.
     */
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
     * Caches the six child views of one item so getView can rebind it without calling findViewById
     * again.
     */
    private class Holder {
        TextView statoCensimento;
        TextView numeroGiro;
        TextView ultimaPresa;
        TextView ultimoProgressivo;
        TextView continuaCensimento;
        TextView rimuoviCensimento;
    }
}
