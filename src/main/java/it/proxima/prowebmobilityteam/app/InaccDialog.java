/*
 * Shows a dialog listing a route's customer records loaded from InnerDb, lets the operator tick
 * entries, and lets them pick a date and a time range for a return visit. The user picks values
 * through the date and time picker dialogs. setDataText, setTimeFrom and setTimeTo write those
 * values onto the three buttons, and everythingsReady and startAssegnamento read them back from
 * there. Assigning stores the date string on every ticked entry, sets its ripasso flag to 2 and
 * saves it. After a separate confirmation, startSendingSMS texts every entry with ripasso 2 that
 * has not yet been marked as sent, so entries need an assignment before they are notified.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class InaccDialog extends DialogFragment {

    private Giro giro;
    private Bundle args;

    private InnerDb innerDb;
    private Pref pref;

    ArrayList<UtenzaGiro> utenze;
    private ListView listaUtenzeLV;

    InaccAdapter inAdapt;

    private Dialog dialog;

    // Views dialog
    private Button dataButton;
    private Button oraFrom;
    private Button oraTo;
    private Button assegna;
    private TextView close;
    private TextView confirm;

    public InaccDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_date_inacc, container, false);
        innerDb = new InnerDb(getActivity());
        pref = new Pref(getActivity());
        args = getArguments();
        // The fragment must be created with arguments holding "numerogiro", because getArguments()
        // is used without a null check; the route is looked up together with the last operator
        // stored in Pref.
        giro = innerDb.getGiro(args.getString("numerogiro"), pref.getLastOperatore());

        utenze = innerDb.getListaUtenzeInacc(giro);

        listaUtenzeLV = (ListView)rootView.findViewById(R.id.dateinacc_dialog_utenze_listview);
        // The adapter starts on its own empty list and is filled below, so an empty result from
        // the database leaves the list view empty.
        inAdapt = new InaccAdapter(getActivity(), R.layout.list_inacc_item, new ArrayList<UtenzaGiro>());
        listaUtenzeLV.setAdapter(inAdapt);

        // The first element is checked as well as the size, so a list whose first slot is null is
        // treated like an empty one and nothing is shown.
        if(utenze.size() > 0 && utenze.get(0) != null) {
            inAdapt.addAll(utenze);
            inAdapt.notifyDataSetChanged();
        }

        listaUtenzeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Tapping a row only flips its toAssignDate flag in memory; isSomethingSelected
                // and startAssegnamento read this flag later, and nothing is written to the
                // database here.
                if(inAdapt.getItem(i).isToAssignDate()) {
                    inAdapt.getItem(i).setToAssignDate(false);
                }
                else {
                    inAdapt.getItem(i).setToAssignDate(true);

                }
                inAdapt.notifyDataSetChanged();
            }
        });

        close = (TextView)rootView.findViewById(R.id.dateinacc_dialog_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dataButton = (Button)rootView.findViewById(R.id.dateinacc_dialog_data_button);
        dataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dtp = new DatePickerDialog();
                Bundle arg = new Bundle();
                // The date picker and the two time pickers below are started the same way and
                // differ only in the "from" value they carry.
                arg.putString("from", "inaccdialog");
                dtp.setArguments(arg);
                dtp.show(getFragmentManager(), "datedialog");
            }
        });

        oraFrom = (Button)rootView.findViewById(R.id.dateinacc_dialog_orafrom_button);
        oraTo = (Button)rootView.findViewById(R.id.dateinacc_dialog_orato_button);

        oraFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog dtp = new TimePickerDialog();
                Bundle arg = new Bundle();
                arg.putString("from", "orafrom");
                dtp.setArguments(arg);
                dtp.show(getFragmentManager(), "timedialog");
            }
        });

        oraTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog dtp = new TimePickerDialog();
                Bundle arg = new Bundle();
                arg.putString("from", "orato");
                dtp.setArguments(arg);
                dtp.show(getFragmentManager(), "timedialog");
            }
        });

        assegna = (Button)rootView.findViewById(R.id.dateinacc_dialog_assegna_button);
        assegna.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Assignment runs only when the date, both times and at least one ticked row
                    // pass the checks; otherwise everythingsReady has already shown a toast.
                    if(everythingsReady()) {
                        startAssegnamento();
                    }
                }
        });

        confirm = (TextView)rootView.findViewById(R.id.dateinacc_dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A second, untitled Dialog asks for confirmation; SMS go out only from its ok button,
            // while cancel just closes it and leaves this fragment open.
            final Dialog changing = new Dialog(getActivity());
            changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
            changing.setContentView(R.layout.dialog_confirmation);

            TextView title = (TextView)changing.findViewById(R.id.dialog_confirmation_title_textview);
            TextView message = (TextView)changing.findViewById(R.id.dialog_confirmation_message_textview);
            title.setText("Necessaria Conferma");
            message.setText("Se si continua saranno inviati SMS di avviso a tutti gli utenti a cui si è assegnata una data ed un range orario di rilevamento misura. Procedere?");

            final TextView ok = (TextView)changing.findViewById(R.id.dialog_confirmation_confirm_textview);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSendingSMS();
                    changing.dismiss();
                }
            });

            final TextView cancel = (TextView)changing.findViewById(R.id.dialog_confirmation_cancel_textview);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changing.dismiss();
                }
            });

            changing.show();
        }
    });

        return rootView;
    }

    /**
     * Walks every adapter item and texts only those with ripasso 2 whose sentSms is below 1, then
     * marks them 1. Confirming a second time therefore skips items already sent in this pass.
     */
    private void startSendingSMS() {

        int c = inAdapt.getCount();

        Intent intentS = new Intent(getActivity(), SMSSentReceiver.class);
        Intent intentD = new Intent(getActivity(), SMSDeliveredReceiver.class);

        // PendingIntent.getBroadcast with flag 0 returns an existing PendingIntent, with its old
        // extras, when the request code and intent match. Random request codes keep each item's
        // sent intent distinct.
        Random generator = new Random();

        SmsManager smsManager = SmsManager.getDefault();

        for (int i = 0; i < c; i++) {

            UtenzaGiro tmpUte = inAdapt.getItem(i);

            if(tmpUte.isRipasso() == 2 && tmpUte.isSentSms() < 1) {
                // The message is the company name from Pref on its own line, then the date and
                // range from getFormattedDateForRange. The wording says "inaccessibile" when
                // getLtAccess equals "2" and "parzialmente accessibile" for any other value.
                String message = pref.getRagioneAzienda() + "\n" + "Gentile utente, il giorno " + getFormattedDateForRange(tmpUte.getDataOraRipasso()) +" un nostro letturista passerà per il rilevamento della lettura del misuratore idrico in quanto lo stesso risulta " + (tmpUte.getLtAccess().matches("2") ? "inaccessibile.  " +
                        "Cordiali saluti":"parzialmente accessibile. Cordiali saluti");

                // intentS is shared across loop turns, so its extra is overwritten with this
                // item's id just before the PendingIntent is taken from it.
                intentS.putExtra("idutenzainnerdb", tmpUte.getIdUtenzaInnerDb());
                ArrayList<PendingIntent> sendList = new ArrayList<PendingIntent>();
                PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), generator.nextInt(), intentS, 0);
                sendList.add(sentPI);

                intentD.putExtra("idutenzainnerdb", tmpUte.getIdUtenzaInnerDb());
                PendingIntent.getBroadcast(getActivity(), generator.nextInt(), intentD, 0); //deliver

                // Send message with correct Multipart
                ArrayList<String> parts = smsManager.divideMessage(message);
                smsManager.sendMultipartTextMessage(tmpUte.getLtUtNumSms(), null, parts, sendList , null);
                tmpUte.setSentSms(1);

                // Write SMS in user's message box
                ContentValues values = new ContentValues();
                values.put("address", tmpUte.getLtUtNumSms());
                values.put("body", message);
                getActivity().getContentResolver().insert(Uri.parse("content://sms/sent"), values);

                Log.d("SMSSending", "Sent: " + message + " to: " + tmpUte.getLtUtNumSms());
            }
        }
        inAdapt.notifyDataSetChanged();
    }

    /**
     * The checks run in order and stop at the first failure, so only one toast is shown. matches()
     * needs a whole-string match, and "--:--" has no regex metacharacters, so it works here as an
     * exact comparison with the unset placeholder.
     */
    private boolean everythingsReady() {

        boolean redy = true;

        if(!Helper.isValidDate(dataButton.getText().toString())) {
            Toast.makeText(getActivity(), "Si prega di selezionare una data", Toast.LENGTH_LONG).show();
            redy = false;
        }
        else if(oraFrom.getText().toString().matches("--:--")) {
            Toast.makeText(getActivity(), "Si prega di selezionare un range di orari", Toast.LENGTH_LONG).show();
            redy = false;
        }
        else if(oraTo.getText().toString().matches("--:--")) {
            Toast.makeText(getActivity(), "Si prega di selezionare un range di orari", Toast.LENGTH_LONG).show();
            redy = false;
        }
        else if(!isSomethingSelected()) {
            Toast.makeText(getActivity(), "Si prega di selezionare almeno un utenza a cui assegnare data e ora per la rilevazione", Toast.LENGTH_LONG).show();
            redy = false;
        }

        return redy;
    }

    /**
     * Returns true as soon as one adapter item has its toAssignDate flag set, and returns false
     * for an empty adapter.
     */
    private boolean isSomethingSelected() {

        boolean itIs = false;

        int c = inAdapt.getCount();

        for(int i = 0; i < c; i++) {
            if(inAdapt.getItem(i).isToAssignDate()) {
                itIs = true;
                break;
            }
        }
        return itIs;
    }

    /**
     * Each ticked item gets its date string as "date,from,to" and ripasso 2, is saved with
     * updateUtenzaGiro, and then has its flag cleared so the next round starts with nothing
     * ticked. For example, picking 08:00 and 10:00 on date d stores "d,08:00,10:00".
     */
    private void startAssegnamento() {

        int c = inAdapt.getCount();

        for(int i = 0; i < c; i++) {

            UtenzaGiro tmpUte = inAdapt.getItem(i);

            if(tmpUte.isToAssignDate()) {
                tmpUte.setDataOraRipasso(dataButton.getText().toString()+","+oraFrom.getText().toString()+","+oraTo.getText().toString());
                tmpUte.setRipasso(2);
                innerDb.updateUtenzaGiro(tmpUte);
                tmpUte.setToAssignDate(false);
            }
        }

        inAdapt.notifyDataSetChanged();
    }

    /**
     * Needs at least three comma-separated parts, or split[1] or split[2] throws. Because of that,
     * the date and the times must not contain commas. For example, "d,08:00,10:00" becomes "d tra
     * le 08:00 e le 10:00".
     */
    private String getFormattedDateForRange(String datetoformat) {

        String[] split =  datetoformat.split(",");
        return split[0] + " tra le " + split[1] + " e le " + split[2];
    }

    /**
     * These setters write into views created in onCreateView, so they only work after that method
     * has run.
     */
    public void setDataText(String dataText) {
        dataButton.setText(dataText);
    }

    public void setTimeFrom(String timeFrom) {
        oraFrom.setText(timeFrom);
    }

    public void setTimeTo(String timeTo) {
        oraTo.setText(timeTo);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The title bar is removed here, before DialogFragment puts the content view into the
        // window, because window features must be requested before content is set.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {

        super.onStart();

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog. Otherwise the window is
        // widened to full screen width while its height follows the content.
        if (dialog != null) {

            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }
}
