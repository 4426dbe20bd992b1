/*
 * Binds a list of MisuratoreCensimento to rows, reusing inflated views through a Holder kept in
 * each view's tag. Each row shows labelled fields, some coloured through HTML, and offers either
 * assigning or removing, depending on whether the meter has a presa number. Neither action changes
 * data here. Assign sends a local broadcast at once, while remove first asks for confirmation in a
 * plain dialog and then broadcasts. Both intents carry only the meter serial under
 * "matricolamisuratore".
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class MisuratoriCensimentoAdapter extends ArrayAdapter<MisuratoreCensimento> {

    private Context context;
    /**
     * The same list passed to the ArrayAdapter constructor. getView reads rows from it by
     * position.
     */
    private ArrayList<MisuratoreCensimento> misuratoriList;
    private Pref pref;

    public MisuratoriCensimentoAdapter(Context context, int resource, ArrayList<MisuratoreCensimento> misuratoriList) {
        super(context, resource, misuratoriList);
        this.context = context;
        this.misuratoriList = misuratoriList;
        this.pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Holder holder;

        // Lookups by id happen only when a new row view is inflated. Recycled views reuse the
        // Holder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_misuratori_censimento_item, parent, false);
            holder = new Holder();

            holder.matricolaMisuratore = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_matricolamisuratore_textview);
            holder.progressivo = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_progressivo_textview);
            holder.utUtent = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_ututent_textview);
            holder.utPosiz = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_utposiz_textview);
            holder.numeroPresa = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_numeropresa_textview);
            holder.indirizzo = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_indirizzo_textview);
            holder.assegna = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_assegnapresa_textview);
            holder.rimuovi = (TextView) convertView.findViewById(R.id.list_misuratori_censimento_rimuovipresa_textview);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        // Declared final so the click listeners below can capture this row's data.
        final MisuratoreCensimento row = misuratoriList.get(position);

        holder.matricolaMisuratore.setText(Html.fromHtml("Matricola misuratore: <font color='blue'>"
                + row.getMatricolaMisuratore() + "</font>"));

        holder.progressivo.setText("Progressivo: " + row.getProgressivo());
        holder.utUtent.setText("Utente: " + row.getUtUtent());
        holder.utPosiz.setText(Html.fromHtml("Codice utente: <font color='blue'><b>"
                + row.getUtPosiz() + "</b></font>"));
        // String.matches tests the whole string, so only exactly "null" or exactly twelve zeros
        // give the placeholder. For example, "000000000000" shows "Presa: da assegnare", while
        // "123" shows "Presa: 123".
        holder.numeroPresa.setText("Presa: " +
                (!row.getNumeroPresa().matches("null") && !row.getNumeroPresa().matches("000000000000") ?
                        row.getNumeroPresa() : "da assegnare"));

        holder.indirizzo.setText("Indirizzo: " + row.getIndirizzo());


        // Listeners are set again on every bind because a recycled view may still hold a listener
        // for another row. The new listener captures this position's row.
        holder.assegna.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent rcv = new Intent("it.proxima.prowebmobilityteam.assegna.misuratore");
                        rcv.putExtra("matricolamisuratore",row.getMatricolaMisuratore());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);

                    }
                }
        );

        holder.rimuovi.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new dialog is built on each tap, using the adapter's context as its
                        // window context.
                        final Dialog confirmation = new Dialog(context);
                        confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirmation.setContentView(R.layout.dialog_confirmation);

                        TextView title = (TextView) confirmation.findViewById(R.id.dialog_confirmation_title_textview);
                        title.setText("Attenzione!");
                        TextView message = (TextView) confirmation.findViewById(R.id.dialog_confirmation_message_textview);
                        // Shows the raw presa number, without the placeholder substitution applied
                        // to the row text.
                        message.setText("sei sicuro di voler rimuovere questo misuratore dalla presa numero " + row.getNumeroPresa() + "?");

                        TextView ok = (TextView) confirmation.findViewById(R.id.dialog_confirmation_confirm_textview);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Broadcasts only after the user confirms. Cancelling closes the
                                // dialog without sending anything.
                                Intent rcv = new Intent("it.proxima.prowebmobilityteam.rimuovi.misuratore");
                                rcv.putExtra("matricolamisuratore",row.getMatricolaMisuratore());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);

                                confirmation.dismiss();
                            }
                        });

                        TextView cancel = (TextView) confirmation.findViewById(R.id.dialog_confirmation_cancel_textview);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                confirmation.dismiss();
                            }
                        });



                        confirmation.show();
                    }
                }
        );

        // Uses the same test as the presa label. Both visibilities are set in each branch because
        // a recycled view keeps the previous row's state.
        if(!row.getNumeroPresa().matches("null") && !row.getNumeroPresa().matches("000000000000")) {
            holder.assegna.setVisibility(View.GONE);
            holder.rimuovi.setVisibility(View.VISIBLE);
        }
        else {
            holder.rimuovi.setVisibility(View.GONE);
            holder.assegna.setVisibility(View.VISIBLE);
        }

        return convertView;
    }



    /**
     * Caches the eight TextViews of a row so getView skips the id lookups for reused views.
     */
    private class Holder {

        TextView matricolaMisuratore;
        TextView progressivo;
        TextView utUtent;
        TextView utPosiz;
        TextView numeroPresa;
        TextView indirizzo;
        TextView assegna;
        TextView rimuovi;


    }
}
