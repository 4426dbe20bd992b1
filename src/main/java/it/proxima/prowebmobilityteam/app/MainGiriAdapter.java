/*
 * Binds each Giro to a list row that shows its state, its number and the last handled progressive,
 * and turns the row's buttons and overflow menu into actions. Most actions send a local broadcast
 * carrying the giro number for a registered receiver to act on. Photo sync instead starts
 * UploadFotoService directly, and forced removal goes to the server through a Connection whose
 * reply is broadcast. Several actions are gated on the giro's state string, and each action has
 * its own rule. Row views are recycled through a Holder cached in the view tag.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MainGiriAdapter extends ArrayAdapter<Giro> {

    /**
     * Used only to read the current operator code for the forced-removal request.
     */
    private Pref pref;
    /**
     * Holds the most recently opened popup. This one field is shared by every row.
     */
    private PopupMenu poppi;
    /**
     * This is the same list object passed to the superclass, and getView reads rows from it by
     * position.
     */
    private ArrayList<Giro> giriList;
    private Context context;

    public MainGiriAdapter(Context context, int resource, ArrayList<Giro> objects) {
        super(context, resource, objects);
        this.context = context;
        this.giriList = objects;
        pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Holder holder;

        // View-holder pattern: child views are looked up once per inflated row and taken from the
        // tag when a row view is recycled.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.list_giri_main_item,parent,false);
            holder = new Holder();
            holder.statoGiro = (TextView) convertView.findViewById(R.id.girimain_item_status);
            holder.numeroGiro = (TextView) convertView.findViewById(R.id.girimain_item_numerogiro);
            holder.ultimoProgressivo = (TextView) convertView.findViewById(R.id.girimain_item_ultimoutente);
            holder.continuaGiro = (TextView) convertView.findViewById(R.id.girimain_item_continuagiro);
            holder.rimuoviGiro = (TextView) convertView.findViewById(R.id.girimain_item_rimuovigiro);
            holder.menuDot = (ImageButton) convertView.findViewById(R.id.girimain_item_menu_imagebutton);
            convertView.setTag(holder);
        } else
            holder = (Holder) convertView.getTag();

        // The listeners below capture row and are reattached on every bind, so a recycled view
        // acts on the Giro it currently shows.
        final Giro row = giriList.get(position);

         holder.statoGiro.setText(getStatoLabel(row.getStato()));
         holder.numeroGiro.setText(Html.fromHtml("<font color='#55A9CA'>Giro: </font><font color='blue'>" + row.getNumeroGiro() + "</font>"));
         // An ultimoUtente of exactly "first" is shown as a dash instead of a progressive number.
         holder.ultimoProgressivo.setText(row.getUltimoUtente().matches("first") ? "Ultimo progressivo gestito: -" : "Ultimo progressivo gestito: " + row.getUltimoUtente());

        // holder is assigned in two branches, so it is not effectively final, and the anonymous
        // listener needs this final copy.
        final Holder finalHolder = holder;
        holder.menuDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new popup is built on each tap, anchored to this row's menu button.
                poppi = new PopupMenu(context, finalHolder.menuDot);
                poppi.getMenuInflater().inflate(R.menu.popup_menudot_giri, poppi.getMenu());
                poppi.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Sends the same broadcast as the row's continue button, but without that
                        // button's state check.
                        if (item.getItemId()==R.id.menudot_popup_continua) {
                            Intent rcv = new Intent("it.proxima.prowebmobilityteam.continua.giro");
                            rcv.putExtra("numerogiro", row.getNumeroGiro());
                            rcv.putExtra("ultimautenza", row.getUltimoUtente());
                            Log.d("Giro in considerazione", row.getNumeroGiro());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                        } else
                            if (item.getItemId()==R.id.menudot_popup_syncfoto){
                                // AVVIO SERVIZIO DI SINCRONIZZAZIONE SOLO FOTO
                                Intent i = new Intent(context,UploadFotoService.class);
                                // The giro number is the only extra that the upload service
                                // receives.
                                Toast.makeText(context,"Verifica foto in corso...",Toast.LENGTH_LONG).show();
                                i.putExtra("numerogiro",row.getNumeroGiro());
                                context.startService(i);
                            }
                            else if (item.getItemId()==R.id.menudot_popup_rimuovi) {
                            // Removal from the menu is stricter than the row button: it needs
                            // "overphotosynchronized", while the button also accepts
                            // "oversynchronized".
                            if (!row.getStato().matches("overphotosynchronized"))
                                Toast.makeText(context, "Terminare il giro letture e sincronizzare le foto prima di rimuovere", Toast.LENGTH_LONG).show();
                            else {
                                Intent rcv = new Intent("it.proxima.prowebmobilityteam.rimuovi.giro");
                                rcv.putExtra("numerogiro", row.getNumeroGiro());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                            }
                        } else if (item.getItemId()==R.id.menudot_popup_inacc){
                            // Handling of inaccessible users is refused in either finished state.
                            // Every other state, including an unrecognised one, sends the
                            // broadcast.
                            if(row.getStato().matches("overphotosynchronized") || row.getStato().matches("oversynchronized"))
                                Toast.makeText(context,"Non disponibile (giro terminato)",Toast.LENGTH_LONG).show();
                            else {
                                Intent rcv = new Intent("it.proxima.prowebmobilityteam.gestione.inaccessibili");
                                rcv.putExtra("numerogiro", row.getNumeroGiro());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                            }
                        } else if (item.getItemId()==R.id.menudot_popup_rimozioneforzata){
                            HashMap<String,String> params = new HashMap<>(); // chiamata al server che verifica i permessi
                            params.put("action","rimozioneForzata");
                            params.put("codiceoperatore",pref.getLastOperatore());
                            params.put("numerogiro",row.getNumeroGiro());

                            // The server's answer is broadcast under the rimozione.forzata action
                            // and is handled by whichever receiver listens for it.
                            Connection connection = new Connection(params,"MobilityControl.php",context,"it.proxima.prowebmobilityteam.rimozione.forzata",true);
                            connection.setDialogString("Verifica permessi in corso...");
                            connection.go();
                        } else if (item.getItemId()==R.id.menudot_popup_csvfile){
                                // CSV export has no state check, so it is offered for a giro in
                                // any state.
                                Intent rcv = new Intent("it.proxima.prowebmobilityteam.esportacsv");
                                rcv.putExtra("numerogiro", row.getNumeroGiro());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                        }

                        // Returning true marks every menu click as consumed, including ids that
                        // none of the branches above match.
                        return true;
                    }
                });

                poppi.show();

            }
        });

        holder.continuaGiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only "oversynchronized" blocks continuing. "overphotosynchronized" and any other
                // state send the continue broadcast.
                if (row.getStato().matches("oversynchronized"))
                    Toast.makeText(context, "Il giro letture selezionato è terminato", Toast.LENGTH_LONG).show();
                else {
                    Intent rcv = new Intent("it.proxima.prowebmobilityteam.continua.giro");
                    rcv.putExtra("numerogiro", row.getNumeroGiro());
                    rcv.putExtra("ultimautenza", row.getUltimoUtente());
                    Log.d("Giro in considerazione", row.getNumeroGiro());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                }
            }
        });

        holder.rimuoviGiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button removes only when the giro is in the "oversynchronized" or
                // "overphotosynchronized" state.
                if(!row.getStato().matches("oversynchronized") && !row.getStato().matches("overphotosynchronized"))
                    Toast.makeText(context,"E' necessario sincronizzare il giro letture prima di poterlo rimuovere",Toast.LENGTH_LONG).show();
                else {
                    Intent rcv = new Intent("it.proxima.prowebmobilityteam.rimuovi.giro");
                    rcv.putExtra("numerogiro",row.getNumeroGiro());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                }
            }
        });
        return convertView;
    }

    /**
     * Maps four known state strings to coloured HTML labels, and any other value returns null.
     * matches compares the whole string, so "going" yields the red "In corso" label while "goingx"
     * yields null.
     */
    private Spanned getStatoLabel(String stato) {
        Spanned label = null;
        if(stato.matches("going"))
            label = Html.fromHtml("<font color='#55A9CA'>Stato: </font><font color='red'>In corso</font>");
        else if(stato.matches("synchronized"))
            label = Html.fromHtml("<font color='#55A9CA'>Stato: </font><font color='blue'>Sincronizzato</font>");
        else if(stato.matches("oversynchronized"))
            label = Html.fromHtml("<font color='#55A9CA'>Stato: </font><font color='green'>Terminato</font>");
        else if(stato.matches("overphotosynchronized"))
            label = Html.fromHtml("<font color='#55A9CA'>Stato: </font><font color='green'>Terminato con foto</font>");
        return label;
    }


    /**
     * Caches the six child views of one row so that getView skips repeated findViewById calls on
     * recycled views.
     */
    private class Holder {
        TextView statoGiro;
        TextView numeroGiro;
        TextView ultimoProgressivo;
        TextView continuaGiro;
        TextView rimuoviGiro;
        ImageButton menuDot;

    }
}
