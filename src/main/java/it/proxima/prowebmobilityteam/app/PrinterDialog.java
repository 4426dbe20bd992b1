/*
 * Shows a confirm/cancel dialog and, on confirm, prints a notice about a failed meter-reading
 * attempt on a paired Bluetooth printer over an RFCOMM socket. The attempt and its customer record
 * are loaded from InnerDb using the id passed in the fragment arguments. Confirm runs findBT,
 * which picks a bonded device by name and calls openBT. openBT connects, and beginListenForData
 * starts a reader thread and then prints on the UI thread through launchPrinter and sendData. A
 * successful print marks the attempt as printed and dismisses the dialog, and onDismiss closes the
 * socket and sends a local broadcast.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class PrinterDialog extends DialogFragment {
    private TextView body;
    private TextView cancel;
    private TextView confirm;

    /**
     * Connection state: findBT and openBT set these fields and closeBT clears them. The streams
     * are usable only between a successful connect and closeBT.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;

    Thread workerThread;
    /**
     * Line buffer for the reader thread: bytes accumulate at readBufferPosition until a newline
     * arrives. stopWorker is volatile because the UI thread sets it in closeBT while the worker
     * loop polls it.
     */
    byte[] readBuffer;
    int readBufferPosition;
    volatile boolean stopWorker;

    private Dialog dialog;
    private UtenzaGiro utenza;
    private Bundle args;
    private TentativoLettura tentativo;
    private InnerDb innerDb;
    private Pref pref;

    private boolean connected;
    /**
     * Disconnect receiver. It is non-null only after openBT has registered it, which tells
     * onDismiss whether to unregister it.
     */
    BroadcastReceiver btlr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_printer, container, false);
        innerDb = new InnerDb(getActivity());
        pref = new Pref(getActivity());

        // The fragment arguments must carry the attempt id under idtentativoinnerdb. The attempt's
        // own customer id then loads the matching UtenzaGiro, which sendData reads for every
        // customer field.
        args = getArguments();
        tentativo = innerDb.getTentativoLettura(args.getInt("idtentativoinnerdb"));
        Log.d("PrinterDialog", "Tentativo: " + tentativo.getIdutenzainnerdb());
        utenza = innerDb.getUtenzaGiro(tentativo.getIdutenzainnerdb());

        body = (TextView) rootView.findViewById(R.id.dialog_printer_body_textview);

        cancel = (TextView) rootView.findViewById(R.id.dialog_printer_cancel);
        confirm = (TextView) rootView.findViewById(R.id.dialog_printer_confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Confirm starts the whole connect-and-print sequence on the UI thread; see findBT.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findBT();
            }
        });


        return rootView;
    }

    /**
     * Called by beginListenForData once the socket and the reader thread are set up. Errors inside
     * sendData are reported there with a toast.
     */
    private void launchPrinter() {
        try {
            sendData();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Streams the notice as a sequence of formatting byte arrays and text chunks written straight
     * to the socket, so the printer receives formatting and text in exactly this order. On success
     * the attempt is marked printed and saved before the dialog closes. Any exception stops the
     * print at that point, shows a connection-error toast and leaves the attempt unmarked.
     */
    void sendData() throws IOException {
        try{

            String msg = pref.getRagioneAzienda();
            msg += "\n";
            byte[] BOLD = {0x1B, 0x21, 0x00},
            BOLD_MSB =  {0x1B, 0x21, 0x00},
            CENTER = {0x1B, 0x61, 0x01},
            LEFT = {0x1B, 0x61, 0x00};

            // Sets bit 3 of the third byte, so BOLD_MSB becomes 1B 21 08 while BOLD stays 1B 21
            // 00. The header line uses BOLD_MSB, and the body switches back to BOLD.
            BOLD_MSB[2] |= 8;

            mmOutputStream.write(CENTER);
            mmOutputStream.write(BOLD_MSB);
            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);

            byte[] FORMAT = BOLD;
            msg = "Tentativo di raccolta\ndella misura";
            msg += "\n";
            msg += "\n";

            mmOutputStream.write(FORMAT);
            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);

            FORMAT = LEFT;

            mmOutputStream.write(FORMAT);

            msg = "Codice utenza: " + utenza.getLtUtPosiz();
            msg += "\n";
            msg += utenza.getLtUtUtent();
            msg += "\n";
            msg += "Matricola misuratore: " + utenza.getLtUtMatCo();
            msg += "\n";
            msg += "\n";

            // The reason clause is left out only when the access code is exactly "1". For "2" the
            // sentence ends with "in luogo inaccessibile e Lei era assente.", taking the adjective
            // from getAccessibilitaLabel.
            msg += "Gentile utente, in data "+tentativo.getDataLettura() + " il nostro operatore letturista non ha potuto rilevare la lettura del misuratore idrico" + (utenza.getLtAccess().matches("1") ? "" : " in quanto lo stesso e' posizionato in luogo " + this.getAccessibilitaLabel() + " e Lei era assente.");
            msg += "\n";
            msg += "La invitiamo a voler comunicare la lettura del misuratore utilizzando uno dei seguenti metodi:";
            msg += "\n";
            msg += "SMS al numero:\n"+pref.getSMSAzienda();
            msg += "\n";
            // The SMS example is built from the customer code: code 4711 prints as 4711:12345.
            msg += "il testo deve essere composto dal Suo codice utente, dai due punti (:) e dalla lettura rilevata sul misuratore. Esempio:\n"+utenza.getLtUtPosiz()+":12345";
            msg += "\n";

            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);
            // Centre alignment is switched on only for each "oppure" separator, and LEFT is
            // restored right after it, so the contact methods stay left-aligned.
            mmOutputStream.write(CENTER);

            msg = "oppure";
            msg += "\n";

            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);
            mmOutputStream.write(LEFT);

            msg = "Email all'indirizzo:\n"+pref.getEmailAzienda();
            msg += "\n";

            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);
            mmOutputStream.write(CENTER);

            msg = "oppure";
            msg += "\n";
            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);
            mmOutputStream.write(LEFT);

            msg = "FAX al numero:\n"+pref.getFaxAzienda();
            msg += "\n";
            msg += "\n";
            msg += "indicando il codice utente, la data, l'ora e la lettura rilevata.";
            msg += "\n";
            msg += "_______________________________";
            msg += "\n";
            msg += "Se ha un dispositivo android la invitiamo a scaricare ed installare la nostra applicazione con la quale oltre a poter comodamente effettuare l'autolettura, potra' consultare i suoi dati contrattuali, le fatture emesse e ricevere avvisi inerenti la Sua utenza.";
            msg += "\n";
            msg += "Segua le istruzioni presenti sul nostro sito internet:";
            msg += "\n";
            msg += pref.getSitoAzienda();
            msg += "\n";
            msg += "\n";
            msg += "\n";
            mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);



            // The phone-number request is printed, in BOLD_MSB, only for access codes "2" or "3"
            // when no SMS number is stored. An empty string and the literal text "null" both count
            // as no number.
            if((utenza.getLtAccess().equals("2") || utenza.getLtAccess().equals("3")) && (utenza.getLtUtNumSms().equals("null") || utenza.getLtUtNumSms().equals("")))
            {


                msg = "La preghiamo inoltre, cosi' come gia' richiesto con l'ultima bolletta recapitata, di voler comunicare il numero di telefono cellulare per poter essere avvisato dei prossimi tentativi di raccolta della misura.";
                msg += "\n";
                msg += "\n";
                msg += "\n";
                FORMAT = BOLD_MSB;
                mmOutputStream.write(FORMAT);
                mmOutputStream.write(msg.getBytes(), 0, msg.getBytes().length);
            }

            Log.d("BTPrinter", "Printing data");

            // Reached only if every write above succeeded. The flag is persisted so that the
            // attempt is recorded as printed.
            tentativo.setStampataCartolina("yes");
            innerDb.updateTentativoLettura(tentativo);

            // Dismissing triggers onDismiss, which closes the connection, so each print ends the
            // printer session.
            dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Errore di connessione alla stampante", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the access code to the adjective printed in the notice: "2" gives inaccessibile, "3"
     * gives parzialmente accessibile, and any other value gives accessibile. matches with a
     * single-digit pattern is true only when the whole string is that digit.
     */
    private String getAccessibilitaLabel() {
        String label;

        if (utenza.getLtAccess().matches("2")) {
            label = "inaccessibile";
        } else if (utenza.getLtAccess().matches("3")) {
            label = "parzialmente accessibile";
        } else {
            label = "accessibile";
        }

        return label;
    }

    /**
     * Looks up a printer and hands over to openBT. If Bluetooth is off, the enable request is only
     * launched: the code does not wait for its result and continues with the currently bonded
     * devices. The first bonded device whose name equals one of the two hard-coded names is
     * chosen. If none matches, mmDevice keeps its previous value, possibly null after closeBT, and
     * openBT's error path takes over.
     */
    private void findBT()
    {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Bluetooth non disponibile", Toast.LENGTH_LONG).show();
                return;
            }

            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBluetooth,0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0)
            {
                for(BluetoothDevice device : pairedDevices)
                {
                    if("RG-MTP58B".equals(device.getName()) || "MPT-II".equals(device.getName()))
                    {
                        mmDevice = device;
                        break;
                    }
                }
            }

            openBT();

            Log.d("BTPrinter", "Found");
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(), "Errore di connessione alla stampante", Toast.LENGTH_LONG).show();
            Log.d("BTPrinter", e.getMessage());
        }
    }

    /**
     * Connects and then calls beginListenForData, which runs the whole print before it returns.
     * Only after that is connected set and the disconnect receiver registered. On any failure it
     * shows an error toast and calls closeBT to release whatever was opened.
     */
    void openBT() throws IOException
    {
        connected = false;

        try {

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();
            connected = true;

            btlr = new BluetoothLostReceiver();
            getActivity().registerReceiver(btlr, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));


            Toast.makeText(getActivity(), "Stampante connessa", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Errore di connessione alla stampante", Toast.LENGTH_LONG).show();
            closeBT();
            Log.d("BTPrinter", e.getMessage());
        }
    }

    /**
     * Stops the reader loop through stopWorker, closes both streams and the socket, then drops the
     * references so that a later confirm starts with a fresh lookup. Exceptions are only logged.
     */
    private void closeBT()
    {
        try
        {
            stopWorker = true;
            if (mmOutputStream != null)
                mmOutputStream.close();
            if (mmInputStream != null)
                mmInputStream.close();
            mmSocket.close();
            Toast.makeText(getActivity(), "Stampante disconnessa", Toast.LENGTH_LONG).show();

            mBluetoothAdapter = null;
            mmDevice = null;
            mmSocket = null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a background thread that polls the input stream, splits incoming bytes on newline and
     * shows each completed line as a toast. It then starts printing on the calling thread.
     */
    void beginListenForData()
    {
        try {
            // The Handler is created on the calling UI thread, so the posted toast runnables run
            // on that thread.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Example: receiving O, K and a newline stores O and K. On the
                                    // newline it builds the UTF-8 string "OK", shows it as a toast
                                    // and resets the position to 0. The newline byte itself is
                                    // never stored.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "utf-8");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getActivity(), data, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read error ends the loop, the same way closeBT does by setting
                            // stopWorker.
                            stopWorker = true;
                        }
                    }
                }
            });


            workerThread.start();
            // Printing starts only after the reader thread is running, so replies the printer
            // sends during the print can be picked up.
            launchPrinter();

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The title feature has to be requested before the dialog content is set, which is why it is
     * done here, while the dialog is created, and not in onStart.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The layout is applied after super.onStart, once the dialog exists. The dialog spans
            // the full width and takes the height of its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs on every dismissal, whether from cancel or after a print. It unregisters the disconnect
     * receiver if one was registered, closes the connection, then notifies local listeners with
     * the printer.closed broadcast.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (btlr != null)
            getActivity().unregisterReceiver(btlr);
        btlr = null;
        closeBT();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("it.proxima.prowebmobilityteam.printer.closed"));
    }

    /**
     * Clears connected when an ACL disconnect is reported for a device carrying the second of the
     * two names matched in findBT. Disconnects of other devices are ignored.
     */
    public class BluetoothLostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && "MPT-II".equals(device.getName())) {
                connected = false;
            }
        }
    }
}
