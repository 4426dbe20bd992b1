/*
 * Binds each reading attempt in a list to a row that shows a photo thumbnail, the reading, its
 * date, the reason code, a coloured status label and the consumption, plus buttons to remove the
 * attempt or reprint its card. Tapping the thumbnail either shows the stored photo fullscreen or
 * opens ScattaPhotoDialog, depending on the attempt's state. Removal works in this order: delete
 * the photo file, drop the InnerDb record unless the attempt is still "doing", remove the row from
 * the shared list, refresh, then send a local broadcast. Consumption uses the value given to
 * setUltimaLettura, so it should be set before rows are drawn.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * ArrayAdapter works on the list passed to its constructor, so removals through tentativiList
 * change the list the adapter shows and the caller's list too.
 */
public class TentativiLetturaAdapter extends ArrayAdapter<TentativoLettura> {

    private Activity activity;
    private Context context;
    private ArrayList<TentativoLettura> tentativiList;
    private Pref pref;
    private InnerDb innerDb;
    /**
     * The previous reading, null until setUltimaLettura is called; every row subtracts this same
     * value.
     */
    private String ultimaLettura;

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; the
     * holder travels with the recycled view as its tag.
     */
    private class Holder {
        ImageView photoImage;
        TextView letturaRilevata;
        TextView dataOraRilevamento;
        TextView causaleTentativo;
        TextView stato;
        TextView consumo;
        ImageButton rimuovi;
        ImageButton stampa;
    }

    public TentativiLetturaAdapter(Context context, int textViewResourceId, ArrayList<TentativoLettura> tentativiList) {
        super(context, textViewResourceId, tentativiList);
        this.context = context;
        // The context must be an Activity, otherwise this cast throws ClassCastException; the
        // activity supplies the fragment manager for the dialogs.
        this.activity = (Activity) context;
        this.tentativiList = tentativiList;
        this.pref = new Pref(context);
        innerDb = new InnerDb(context);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null convertView means a new row; otherwise a recycled view is reused, so every field
        // and listener below must be set again for the current row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_tentativo_lettura, parent, false);
            holder = new Holder();

            holder.photoImage = (ImageView)convertView.findViewById(R.id.tentativo_lettura_photo_imageview);
            holder.letturaRilevata = (TextView)convertView.findViewById(R.id.tentativo_lettura_letturarilevata_textview);
            holder.dataOraRilevamento = (TextView)convertView.findViewById(R.id.tentativo_lettura_dataorarilevamento_textview);
            holder.causaleTentativo = (TextView)convertView.findViewById(R.id.tentativo_lettura_causaletentativo_textview);
            holder.stato = (TextView)convertView.findViewById(R.id.tentativo_lettura_status_textview);
            holder.consumo = (TextView)convertView.findViewById(R.id.tentativo_lettura_consumorilevato_textview);
            holder.stampa = (ImageButton)convertView.findViewById(R.id.tentativo_lettura_stampacartolina_imagebutton);
            holder.rimuovi = (ImageButton)convertView.findViewById(R.id.tentativo_lettura_rimuovilettura_imagebutton);

            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        final TentativoLettura row = tentativiList.get(position);

        // STAMPA IMMAGINE
        if(row.getPhoto() != null && !row.getPhoto().matches("")) {
            // A missing or unreadable file makes getBitmap return null, which falls back to the
            // camera icon.
            Bitmap bit = getBitmap(row.getPhoto());

            if(bit != null) {
                holder.photoImage.setImageBitmap(bit);
            } else {
                holder.photoImage.setImageResource(R.drawable.ic_camera_normal);
            }
        } else {
            holder.photoImage.setImageResource(R.drawable.ic_camera_normal);
        }

        // This listener and the ones below capture row and position as they were when this view
        // was bound.
        holder.photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only attempts whose photo is already stored show it fullscreen; every other
                // state offers to take a photo.
                if(row.getStato().equals("photosynchronized") ||
                        row.getStato().equals("photodone")) {

                    final Dialog onlyShow = new Dialog(context);
                    onlyShow.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    onlyShow.setContentView(R.layout.dialog_fullscreen_image);

                    Button close = (Button)onlyShow.findViewById(R.id.fullscreen_image_dialog_close_button);
                    ImageView image = (ImageView)onlyShow.findViewById(R.id.fullscreen_image_dialog_photo_imageview);

                    image.setImageBitmap(getBitmap(row.getPhoto()));

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onlyShow.dismiss();
                        }
                    });

                    onlyShow.show();
                } else {
                    ScattaPhotoDialog scattaDialog = new ScattaPhotoDialog();
                    Bundle tmpBndl = new Bundle();

                    tmpBndl.putInt("idutenzainnerdb",row.getIdutenzainnerdb());

                    // An attempt still "doing" is identified by its list position, reading time
                    // and any existing photo path; a saved attempt is identified by its InnerDb
                    // id.
                    if(row.getStato().matches("doing")) {
                        tmpBndl.putInt("tentativoposition", position);
                        tmpBndl.putString("datetimelettura", row.getDataLettura());

                        if (row.getPhoto() != null && !row.getPhoto().matches("")) {
                            tmpBndl.putString("fotopath", row.getPhoto());
                        }

                        Log.d("DateTimeLettura",row.getDataLettura() + "");
                    } else {
                        tmpBndl.putInt("idtentativo", row.getIdTentativoInnerDb());
                    }

                    scattaDialog.setArguments(tmpBndl);
                    scattaDialog.show(activity.getFragmentManager(), "TakePhoto");
                }

            }
        });

        holder.letturaRilevata.setText("Lettura rilevata: " + row.getLettura());

        holder.dataOraRilevamento.setText("Data rilevamento: " + row.getDataLettura());

        holder.causaleTentativo.setText("Causale: " + row.getCodiceCausale() + " " + row.getDescrizioneCausale());

        holder.stato.setText(getStatoLabel(row.getStato()));

        // Consumption is this reading minus the previous one, both parsed as integers. For
        // example, 1250 - 1200 gives "Consumo: 50 mc". Without a previous reading it is not
        // computed; a reading that is not a number throws NumberFormatException.
        if(ultimaLettura != null && ultimaLettura.matches("\\d+") &&
                row.getLettura() != null && !row.getLettura().matches("")) {

            int cons = Integer.parseInt(row.getLettura()) -
                            Integer.parseInt(ultimaLettura);
            holder.consumo.setText("Consumo: " + cons + " mc");
        } else {
            holder.consumo.setText("Consumo: Non rilevato");
        }

        // Once an attempt is synchronized, with or without photo, it can no longer be removed.
        if(row.getStato().matches("synchronized") ||
                row.getStato().matches("photosynchronized")) {
            holder.rimuovi.setVisibility(View.GONE);
        } else {
            holder.rimuovi.setVisibility(View.VISIBLE);
        }

        // The reprint button shows only for an attempt that has a reason code, is not "doing", and
        // whose Causale has CnScartaLe equal to "S".
        if(row.getCodiceCausale() != null && !row.getCodiceCausale().matches("") &&
                !row.getStato().matches("doing")) {

            Causale cau = innerDb.getCausale(row.getCodiceCausale());
            if(cau.getCnScartaLe().matches("S"))
                holder.stampa.setVisibility(View.VISIBLE);
            else
                holder.stampa.setVisibility(View.GONE);
        } else {
            holder.stampa.setVisibility(View.GONE);
        }

        // Reprinting asks for confirmation, then opens PrinterDialog with the attempt's InnerDb id
        // under the tag "printold".
        holder.stampa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog changing = new Dialog(context);
                changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
                changing.setContentView(R.layout.dialog_confirmation);

                TextView title = (TextView)changing.findViewById(R.id.dialog_confirmation_title_textview);
                TextView message = (TextView)changing.findViewById(R.id.dialog_confirmation_message_textview);

                title.setText("Necessaria Conferma");
                message.setText("Ristampa cartolina?");

                TextView ok = (TextView)changing.findViewById(R.id.dialog_confirmation_confirm_textview);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrinterDialog pDiag = new PrinterDialog();
                        Bundle bn = new Bundle();
                        bn.putInt("idtentativoinnerdb", row.getIdTentativoInnerDb());
                        pDiag.setArguments(bn);
                        pDiag.show(activity.getFragmentManager(), "printold");

                        changing.dismiss();
                    }
                });

                TextView cancel = (TextView)changing.findViewById(R.id.dialog_confirmation_cancel_textview);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changing.dismiss();
                    }
                });

                changing.show();
            }
        });

        holder.rimuovi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog changing = new Dialog(context);
                changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
                changing.setContentView(R.layout.dialog_confirmation);

                TextView title = (TextView)changing.findViewById(R.id.dialog_confirmation_title_textview);
                TextView message = (TextView)changing.findViewById(R.id.dialog_confirmation_message_textview);

                title.setText("Necessaria Conferma");
                message.setText("Sei sicuro di voler rimuovere il tentativo di lettura?");

                TextView ok = (TextView)changing.findViewById(R.id.dialog_confirmation_confirm_textview);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The broadcast tells listeners whether the removed attempt carried a
                        // reason code and which one, as "yes"/"no" plus the code.
                        Intent rcv = new Intent("it.proxima.mobilityteam.removedtentativo");

                        if(row.getCodiceCausale() != null && !row.getCodiceCausale().matches("")) {
                            rcv.putExtra("hascausale", "yes");
                            rcv.putExtra("codicecausale", row.getCodiceCausale());
                        } else {
                            rcv.putExtra("hascausale", "no");
                        }

                        if(row.getPhoto() != null && !row.getPhoto().matches("")) {
                            deletePhoto(row.getPhoto());
                        }

                        // A "doing" attempt has no InnerDb record to delete, so only the list
                        // entry is dropped.
                        if(!row.getStato().matches("doing")) {
                            innerDb.removeTentativoLettura(row.getIdTentativoInnerDb());
                        }

                        // The list entry is removed and the adapter refreshed before the
                        // broadcast, so receivers already see the updated list.
                        tentativiList.remove(position);
                        notifyDataSetChanged();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
                        changing.dismiss();
                    }
                });

                TextView cancel = (TextView)changing.findViewById(R.id.dialog_confirmation_cancel_textview);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changing.dismiss();
                    }
                });

                changing.show();
            }
        });

        return convertView;
    }

    /**
     * Call before the list is drawn, or call notifyDataSetChanged afterwards, because consumption
     * is computed only while binding rows.
     */
    public void setUltimaLettura(String ultima) {
        this.ultimaLettura = ultima;
    }

    /**
     * Maps the five known states to coloured labels: "doing" orange, "done" and "photodone" blue,
     * "synchronized" and "photosynchronized" green; any other value returns null.
     */
    private Spanned getStatoLabel(String stato) {
        Spanned label = null;

        if(stato.matches("doing")) {
            label = Html.fromHtml("<font color='orange'>Atteso salvataggio</font>");
        } else if(stato.matches("synchronized")) {
            label = Html.fromHtml("<font color='green'>Sincronizzato</font>");
        } else if(stato.matches("photodone")) {
            label = Html.fromHtml("<font color='blue'>Foto sincronizzata</font>");
        } else if(stato.matches("photosynchronized")) {
            label = Html.fromHtml("<font color='green'>Sincronizzato con foto</font>");
        }else if(stato.matches("done")) {
            label = Html.fromHtml("<font color='blue'>Salvato in memoria</font>");
        }

        return label;
    }

    /**
     * Decodes the file with RGB_565, two bytes per pixel instead of four for ARGB_8888, which
     * halves memory; any exception, such as a missing file, is printed and yields null.
     */
    public Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        try {
            File f = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            FileInputStream in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in,null,options);
            in.close();
            Log.d("getBitmap()", "Foto path: " + path);



        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Does nothing if the file does not exist; a failed delete is only printed, never reported to
     * the caller.
     */
    private void deletePhoto(String path) {
        File fdelete = new File(path);

        if (fdelete.exists()) {
            if (fdelete.delete()) {
                System.out.println("file Deleted :" + path);
            } else {
                System.out.println("file not Deleted :" + path);
            }
        }
    }
}
