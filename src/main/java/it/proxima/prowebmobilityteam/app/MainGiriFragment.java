/*
 * Shows the current operator's reading rounds from the local database and drives their
 * synchronization, removal and CSV export. Work is event-driven: the menu sync and other screens
 * send requests whose replies arrive as local broadcasts, and the receiver built in onResume
 * (removed in onPause) dispatches each action to a handler. A successful sync reply starts a chain
 * of AsyncTasks: PrepGiri stores rounds and their utenze, reports the round numbers to the server
 * and starts RefreshCausali, which starts RefreshTipiMisuratore, which finally reloads the list.
 * The fields causali, tipiMisuratore and uteInaccessibili are set by the receiver and read by
 * those tasks, and pDiag is one progress dialog shared, and sometimes replaced, by all of them. A
 * screen wake lock taken at startup and on sync is released when the list is reloaded or the sync
 * reply cannot be used.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreateView inflates the layout, onActivityCreated builds Pref
 * and InnerDb and loads the list, onResume registers the receiver and onPause unregisters it.
 */
public class MainGiriFragment extends Fragment {
    private InnerDb innerDb;
    private Pref pref;
    private ListView giriList;
    /**
     * Created in initialize, but ForzaRemove, GiroRemove and GenerateFileCSV each replace it with
     * a new dialog before showing it, so loadInnerGiri always shows and dismisses whichever
     * instance is current.
     */
    private ProgressDialog pDiag;
    private PowerManager powerManager;
    /**
     * Held between tieniSveglio and lasciaDormire; tieniSveglio releases the previous lock before
     * creating a new one, so this field refers to at most one held lock.
     */
    private PowerManager.WakeLock wakeLock;
    private TextView noGiri;
    private MainGiriAdapter mainGiriAdapter;
    /**
     * Rebuilt on every onResume by initLocalReceiver, so the instance unregistered in onPause is
     * always the one registered last.
     */
    private BroadcastReceiver mainBR;
    private ProgressBar pbar;
    /**
     * Filled from a successful sync reply before PrepGiri starts; causali is read by
     * PrepGiri.onPostExecute and tipiMisuratore by RefreshCausali.onPostExecute, so both must be
     * assigned before that chain begins.
     */
    private JSONArray causali,anaAzi,tipiMisuratore;
    /**
     * Reset to a new empty list on every sync reply and filled by PrepGiri with utenze whose
     * accessibility is not "1"; it must be non-null before PrepGiri runs, because that task adds
     * to it.
     */
    private ArrayList<UtenzaGiro> uteInaccessibili;
    /**
     * Cached in onActivityCreated and used as the Context everywhere, including from background
     * tasks.
     */
    private AppCompatActivity ac;

    /**
     * These names are both the broadcast actions the receiver handles and the reply action passed
     * to Connection; the receiver compares them with String.matches, so each is applied as a
     * regular expression in which a dot matches any character.
     */
    private static String CONTINUA_GIRO = "it.proxima.prowebmobilityteam.continua.giro";
    private static String RIMUOVI_GIRO = "it.proxima.prowebmobilityteam.rimuovi.giro";
    private static String NUOVO_GIRO = "it.proxima.prowebmobilityteam.nuovo.giro";
    private static String CHOOSEDATE_RESPONSE = "it.proxima.prowebmobilityteam.choosedate.response";
    private static String CHOOSETIME_RESPONSE = "it.proxima.prowebmobilityteam.choosetime.response";
    private static String AGGIORNA_GIRI_DATABASE = "it.proxima.prowebmobilityteam.aggiorna.giri";
    private static String GESTIONE_INACC = "it.proxima.prowebmobilityteam.gestione.inaccessibili";
    private static String AGGIORNA_DATA_INACC = "it.proxima.prowebmobilityteam.data.inacc";
    private static String RIMOZIONE_FORZATA = "it.proxima.prowebmobilityteam.rimozione.forzata";
    private static String ESPORTA_CSV = "it.proxima.prowebmobilityteam.esportacsv";
    private static String AGGIORNA_LISTA_GIRI = "it.proxima.prowebmobilityteam.aggiornalistagiri";

    /**
     * Kept so that later date and time broadcasts can write into the dialog opened by the
     * GESTIONE_INACC branch.
     */
    private InaccDialog inaccDiag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested before inflating, so the layout is built for that orientation.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The menu is turned on only in onActivityCreated, once pref exists, which the sync item
        // handler reads.
        setHasOptionsMenu(false);
        return inflater.inflate(R.layout.fragment_main_giri, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ac must be set first, because Pref, InnerDb and initialize all take it as their Context.
        ac = (AppCompatActivity) getActivity();
        pref = new Pref(ac);
        innerDb = new InnerDb(ac);
        setHasOptionsMenu(true);
        // initialize calls getView(), which is available here because onCreateView has already
        // returned the inflated layout.
        initialize();
    }

    //Riempimento e notifica adapter
    private void initialize() {
        // The spinner is shown and the empty-list label hidden until loadInnerGiri decides which
        // of the two to show.
        pbar = (ProgressBar) getView().findViewById(R.id.giriletture_main_progressbar);
        pbar.setVisibility(View.VISIBLE);
        pDiag = new ProgressDialog(ac);
        noGiri = (TextView) getView().findViewById(R.id.giriletture_main_nogiri_textview);
        noGiri.setVisibility(View.GONE);

        giriList = (ListView) getView().findViewById(R.id.giriletture_main_listview);
        // The adapter starts empty; loadInnerGiri fills it.
        mainGiriAdapter = new MainGiriAdapter(ac, R.layout.list_giri_main_item, new ArrayList<Giro>());
        giriList.setAdapter(mainGiriAdapter);
        // This lock is released at the end of loadInnerGiri, so at startup it only covers the
        // synchronous load.
        tieniSveglio();

        loadInnerGiri();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private void setListaGiri(JSONArray giri) {
        int i = 0;
        int c = giri.length();
        while (i < c) {}
    }

    //Caricamento database interno
    private void loadInnerGiri() {
        // Runs synchronously on the calling thread; it is the common end point of startup, the
        // sync task chain, removals and the list-refresh broadcast, and each of those ends with
        // the wake lock released here.
        Log.d("MainGiriFragment","All giri acquired, loadingInnerGiri()");
        pDiag.setMessage("Caricamento giri in corso...");
        pDiag.setCancelable(true);
        pDiag.show();

        // An empty result is recognized by a null first element, so this relies on getGiri
        // returning a list whose first entry is null when the operator has no rounds.
        ArrayList<Giro> listaGiri = innerDb.getGiri(pref.getLastOperatore());
        // This branch does not clear the adapter; the removal tasks and the list-refresh broadcast
        // clear it themselves before calling here.
        if(listaGiri.get(0) == null) //Giri non ancora scaricati
            noGiri.setVisibility(View.VISIBLE);
        else { //Precedenti giri trovati
            noGiri.setVisibility(View.GONE);
            mainGiriAdapter.clear();
            mainGiriAdapter.addAll(listaGiri);
            mainGiriAdapter.notifyDataSetChanged();
        }
        // The dialog is cancelable, so the user may already have closed it; the check avoids
        // dismissing a dialog that is not showing.
        if(pDiag.isShowing())
            pDiag.dismiss();
        pbar.setVisibility(View.GONE);

        // Releases the lock from initialize, from the sync menu item or from any other
        // tieniSveglio call still held.
        lasciaDormire();
    }
    //Aggiornamento stato giri nel database
    private void aggiornaStatoGiriDatabase(JSONArray giri) {
        // Sends a flat form map: action, operator code, one key giro0, giro1, ... per round
        // number, and giricount; the reply is handled by the AGGIORNA_GIRI_DATABASE branch of the
        // receiver.
        HashMap<String,String> hm = new HashMap<>();

        hm.put("action", "aggiornaStatoGiriLetture");
        hm.put("codiceoperatore", pref.getLastOperatore());

        int c = giri.length();
        int d = 0;
        // d advances together with i even when an entry fails to parse, so a bad entry leaves a
        // gap in the keys; with 3 rounds and the second one bad, the map holds giro0 and giro2 and
        // giricount "3".
        for (int i = 0; i < c; i++, d++) {
            try {
                JSONObject tmpObj = giri.getJSONObject(i);
                hm.put("giro" + d, tmpObj.getString("numerogiro"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // After the loop d always equals c, the total number of array entries, parsed or not.
        hm.put("giricount", String.valueOf(d));

        Connection db = new Connection(hm, "MobilityControl.php", ac, AGGIORNA_GIRI_DATABASE,true);
        db.setDialogString("Aggiornamento database...");
        db.go();
    }

    //Launching nuovo giro/riscarica giro
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the activity's own menu from appearing alongside this
        // fragment's items.
        menu.clear();
        inflater.inflate(R.menu.maingiri, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle item selection
        switch (item.getItemId()) {
            // Sync asks the server for the operator's round situation; without a connection
            // nothing is sent, but the item is still reported as handled.
            case R.id.maingiri_sync:
                Log.d("listapopup","Pressed");
                if(Helper.isInternetAvailable(ac)) {
                    HashMap<String,String> hm = new HashMap<>();

                    hm.put("action", "checkSituazioneGiri");
                    hm.put("codiceoperatore", pref.getLastOperatore());

                    // The reply comes back as a NUOVO_GIRO broadcast, handled by the matching
                    // receiver branch.
                    Connection db = new Connection(hm, "MobilityControl.php", ac, NUOVO_GIRO,true);
                    db.setDialogString("Verifica situazione giri letture...");
                    db.go();
                    // The lock covers the whole sync; it is released by loadInnerGiri at the end
                    // of the task chain, or by the receiver on a network error or unreadable
                    // reply.
                    tieniSveglio();
                }
                return true;
            default:
                return false;
        }
    }

    private void launchNuovoGiroDialog() {
    }
    //FTP stuff
    static boolean connectFtp(FTPClient fClient, boolean logged) {
        // Host and port come from system properties with fixed defaults; Java passes the boolean
        // by value, so the logged argument only decides the result when connect or login throws,
        // in which case the caller's own value is returned.
        try {
            fClient.connect(System.getProperty("prowebmobility.ftp.host", "ftp.server.example"),
                    Integer.getInteger("prowebmobility.ftp.port", FTP.DEFAULT_PORT));
            // login returns false when the server rejects the credentials; passive mode and file
            // type are still set afterwards.
            logged = fClient.login("<FTP_USER>", "<FTP_PASSWORD>");//connect and login
            // In passive mode the client opens the data connections itself, which works when the
            // device is behind NAT or a firewall.
            fClient.enterLocalPassiveMode();
            // Binary type sends the file byte for byte, with no line-ending conversion during
            // transfer.
            fClient.setFileType(FTP.BINARY_FILE_TYPE);  //must set file type
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logged;
    }

    static void disconnectFtp(FTPClient fClient, boolean logged) {
        // Logout is sent only after a successful login, but the socket is closed whenever it is
        // connected, so a connection that failed at login is still closed.
        if (logged)
            try {
                fClient.logout();
            } catch (IOException e) {
                e.printStackTrace();
            }

        if (fClient.isConnected()) {
            try {
                fClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Launching giro
    private void launchGiro(String numeroGiro, String ultimaUtenza) {
        // The round is looked up by number and current operator; matches with these literal
        // patterns amounts to whole-string equality with the two finished states.
        Giro tmpGiro = innerDb.getGiro(numeroGiro,pref.getLastOperatore());
        if(tmpGiro.getStato().matches("oversynchronized") || tmpGiro.getStato().matches("overphotosynchronized") )
            Toast.makeText(ac, "Il giro selezionato è terminato", Toast.LENGTH_LONG).show();
        else {
            FragmentManager fragmentManager = getFragmentManager();
            // The round number and last utenza go to ManageGiroFragment as arguments.
            Fragment fragment = new ManageGiroFragment();
            Bundle bndl = new Bundle();
            bndl.putString("numerogiro", numeroGiro);
            bndl.putString("ultimautenza", ultimaUtenza);
            fragment.setArguments(bndl);
            // The replacement is put on the back stack, so Back returns to this list.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, "managegiro")
                    .addToBackStack("managegiro")
                    .commit();
            // Runs the transaction now instead of on a later main-loop pass, so the new fragment
            // exists when this method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    private boolean canRemove(String numeroGiro) {

        return true;
    }

    @Override
    public void onResume() {
        // The receiver is registered on resume and removed on pause, so broadcasts are handled
        // only while this fragment is resumed; anything sent while paused is not seen here.
        super.onResume();
        initLocalReceiver();
        // The action bar title is hidden while this list is shown.
        ac.getSupportActionBar().setTitle("");
        ac.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A single unregisterReceiver call removes every filter added in restoreBroadCastIntents,
        // because all of them use the same receiver.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
        Connection db = new Connection();
        db.haltAll();
    }

    /**
     * Used for photos and also for the exported CSV; a missing file is ignored, and the outcome is
     * only printed.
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

    /**
     * First task of the sync chain: stores each round and its utenze on a background thread, then
     * reports the round numbers and starts RefreshCausali.
     */
    private class PrepGiri extends AsyncTask<JSONArray, Integer, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the dialog created in initialize; loadInnerGiri at the end of the chain shows
            // and dismisses it again.
            pDiag.setMessage("Acquisizione giri in corso...");
            pDiag.setCancelable(true);
            pDiag.show();
        }

        @Override
        protected JSONArray doInBackground(JSONArray... giriarray) {
            JSONArray giri = giriarray[0];
            int c = giri.length();
            int p;
            for(int i=0; i < c; i++) {
                JSONObject tmpObj;
                try {
                    tmpObj = giri.getJSONObject(i);

                    // The Giro is built with local id 0, so it is read back by number and operator
                    // to obtain the id the database assigned, which every utenza needs as its
                    // parent link.
                    Giro giro = new Giro(0, tmpObj.getString("numerogiro"), "going",
                            tmpObj.getString("iniziogiro"), tmpObj.getString("finegiro"), "first",
                            tmpObj.getString("codiceoperatore"), "none");
                    innerDb.addGiro(giro);
                    // The row was stored with the operator code from the JSON, but it is looked up
                    // with the current operator, so the two must match for the new row to be
                    // found.
                    giro = innerDb.getGiro(tmpObj.getString("numerogiro"),pref.getLastOperatore());

                    JSONArray utenze = tmpObj.getJSONArray("utenze");
                    p = utenze.length();
                    for (int d = 0; d < p; d++) {
                        JSONObject tmpUte = utenze.getJSONObject(d);
                        // Each field is read with getString, and a missing key throws; since the
                        // catch surrounds the whole round, one bad utenza skips the rest of that
                        // round's utenze, while the round row and earlier utenze stay stored.
                        UtenzaGiro utGiro = new UtenzaGiro(0, giro.getIdGiroInnerDb(),
                                tmpUte.getString("idPb"), tmpUte.getString("utposiz"), tmpUte.getString("numerogiro"),
                                tmpUte.getString("progressivo"), tmpUte.getString("ututent")
                                , tmpUte.getString("indirizzo"), tmpUte.getString("matricolamisuratore"),
                                tmpUte.getString("numerosfere"), tmpUte.getString("calibro"),
                                tmpUte.getString("accessibilita"), tmpUte.getString("letturaminima"),
                                tmpUte.getString("letturamassima"), tmpUte.getString("ultimalettura"), tmpUte.getString("dataultimalettura"),
                                tmpUte.getString("numeropresa"), tmpUte.getString("diametropresa")
                                , tmpUte.getString("numerodiramazioni"), tmpUte.getString("latitudine"),
                                tmpUte.getString("longitudine"), tmpUte.getString("notaubicazione"), tmpUte.getString("notaletturista"),
                                tmpUte.getString("codiceoperatore"), tmpUte.getString("civicofornitura")
                                ,tmpUte.getString("numerosms"), "doing", null, 0, null, tmpUte.getInt("statoletpre"),
                                tmpUte.getString("tipomisuratore"),
                                tmpUte.getString("idnotaletturista"),
                                tmpUte.getString("idnotaubicazione"),
                                tmpUte.getString("iuteid")
                                ,0);
                        innerDb.addUtenzaGiro(utGiro);

                        // Any accessibility value other than exactly "1" counts as not fully
                        // accessible.
                        if (!utGiro.getLtAccess().matches("1"))
                            uteInaccessibili.add(utGiro);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Progress is published with no values, and onProgressUpdate does nothing.
                publishProgress();
            }

            // The input array is returned unchanged, so onPostExecute reports every round,
            // including any that failed to parse.
            return giri;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            if(pDiag.isShowing())
                pDiag.dismiss();
            //Aggiornamento stato giri
            aggiornaStatoGiriDatabase(result);

            RefreshCausali refreshCausali = new RefreshCausali();
            refreshCausali.execute(causali);
        }
    }

    /**
     * Last task of the sync chain: stores the meter types, then reloads the round list.
     */
    private class RefreshTipiMisuratore extends AsyncTask<JSONArray, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Called on the UI thread before doInBackground starts inserting.
            innerDb.refreshTipiMisuratore();
        }

        @Override
        protected Void doInBackground(JSONArray... tipiarray) {
            JSONArray tipimisuratore = tipiarray[0];
            int c = tipimisuratore.length();
            for(int i=0; i < c; i++) {
                JSONObject tmpObj = null;
                try {
                    tmpObj = tipimisuratore.getJSONObject(i);

                    // A malformed entry is logged and skipped; the remaining types are still
                    // stored.
                    innerDb.addTipoMisuratore(tmpObj.getString("codice"),tmpObj.getString("descrizione"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                publishProgress();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Ending the chain here also releases the wake lock taken for the sync.
            loadInnerGiri();

            Log.d("RefreshTipiMisuratore","Done");
        }
    }

    /**
     * Middle task of the sync chain: stores the causali, then starts RefreshTipiMisuratore.
     */
    private class RefreshCausali extends AsyncTask<JSONArray, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            innerDb.refreshCausali();
        }

        @Override
        protected Void doInBackground(JSONArray... causaliarray) {
            // A fixed row with code 000000 is inserted before the server's rows, so those always
            // follow it in insertion order.
            innerDb.addCausale("000000", "Finta causale per portare il cursore in posizione 1", 0, 0, "N", "N", 0);

            JSONArray causali = causaliarray[0];
            int c = causali.length();
            for(int i=0; i < c; i++) {
                JSONObject tmpObj = null;
                try {
                    tmpObj = causali.getJSONObject(i);

                    // For the three numeric columns a JSON null maps to 0, because get returns
                    // JSONObject.NULL, whose equals(null) is true; otherwise getInt converts, so
                    // null gives 0 and "5" gives 5. A missing key throws and skips that causale.
                    innerDb.addCausale(tmpObj.getString("cncodcau"), tmpObj.getString("cndescau")
                            , tmpObj.get("cnevento01").equals(null) ? 0 : tmpObj.getInt("cnevento01")
                            , tmpObj.get("cnevento02").equals(null) ? 0 : tmpObj.getInt("cnevento02")
                            , tmpObj.getString("cnscrivicm"), tmpObj.getString("cnscartale")
                            , tmpObj.get("cnutilizzo").equals(null) ? 0 : tmpObj.getInt("cnutilizzo")
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                publishProgress();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            RefreshTipiMisuratore refreshTipiMisuratore = new RefreshTipiMisuratore();
            // Starts the next step with the tipiMisuratore array stored by the receiver.
            refreshTipiMisuratore.execute(tipiMisuratore);

            Log.d("RefreshCausali","Done");
        }
    }

    private class PrepSMSInacc extends AsyncTask<ArrayList<UtenzaGiro>, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            innerDb.refreshTipiMisuratore();
        }

        @Override
        protected Void doInBackground(ArrayList<UtenzaGiro>... listarray) {
            ArrayList<UtenzaGiro> uteInacc = listarray[0];
            int c = uteInacc.size();
            for(int i=0; i < c; i++) {
                UtenzaGiro giro = uteInacc.get(i);

                publishProgress();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.d("PrepSMS","Done");
        }
    }

    /**
     * Removes a round locally once the server has answered RIMOZIONE_FORZATA with canremove;
     * children go before parents: each attempt's photo and row, then each utenza, then the round.
     */
    private class ForzaRemove extends AsyncTask<String, Integer, Void> {
        private String numgiro;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh dialog replaces the shared pDiag, so loadInnerGiri later dismisses this one.
            pDiag = new ProgressDialog(ac);
            pDiag.setMessage("Rimozione forzata in corso...");
            pDiag.setCancelable(true);
            pDiag.show();
        }

        @Override
        protected Void doInBackground(String... numerogiro) {
            numgiro = numerogiro[0];

            Giro tmpGiro = innerDb.getGiro(numgiro,pref.getLastOperatore());
            ArrayList<UtenzaGiro> tmpUtenze;
            ArrayList<TentativoLettura> tmpTentativi;
            UtenzaGiro tmpUte;
            TentativoLettura tmpTent;

            tmpUtenze = innerDb.getListaUtenze(tmpGiro);

            // The same null-first-element rule as loadInnerGiri: a null first entry means there
            // are no utenze.
            if(tmpUtenze.size()>0 && tmpUtenze.get(0)!=null) {
                int c = tmpUtenze.size();
                for (int i = 0; i < c; i++) {
                    tmpUte = tmpUtenze.get(i);
                    tmpTentativi = innerDb.getListaTentativiLettura(tmpUte);
                    if(tmpTentativi.size()>0 && tmpTentativi.get(0)!=null) {
                        int b = tmpTentativi.size();
                        for (int a = 0; a < b; a++) {
                            tmpTent = tmpTentativi.get(a);

                            // A null or empty path means the attempt has no photo; matches("") is
                            // true only for the empty string.
                            if(tmpTent.getPhoto()!=null && !tmpTent.getPhoto().matches("")) //Possibile lettura senza photo
                                deletePhoto(tmpTent.getPhoto());

                            innerDb.removeTentativoLettura(tmpTent.getIdTentativoInnerDb());
                        }
                    }
                    innerDb.removeUtenzaGiro(tmpUte.getIdUtenzaInnerDb());
                }
            }
            // The round row is removed even when it has no utenze.
            innerDb.removeGiro(tmpGiro.getIdGiroInnerDb());

            // Posted from the background thread before doInBackground returns, so the reload runs
            // on the UI thread ahead of onPostExecute.
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainGiriAdapter.clear();
                    loadInnerGiri();
                }
            });

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(pDiag != null && pDiag.isShowing())
                pDiag.dismiss();
            // numgiro was set in doInBackground; AsyncTask makes it visible to onPostExecute.
            Toast.makeText(ac, "Rimozione forzata del giro " + numgiro + " eseguita con successo", Toast.LENGTH_LONG).show();
            Log.d("ForzaRemove", "Done");
        }
    }

    /**
     * Local removal triggered directly by RIMUOVI_GIRO, with the same cascade as ForzaRemove but a
     * non-cancelable dialog and the reload done after the work.
     */
    private class GiroRemove extends AsyncTask<String, Integer, Void> {
        private String numgiro;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDiag = new ProgressDialog(ac);
            pDiag.setMessage("Rimozione giro in corso...");
            pDiag.setCancelable(false);
            pDiag.show();
        }

        @Override
        protected Void doInBackground(String... numerogiro) {
            numgiro = numerogiro[0];

            // The round and its utenze are read before anything is deleted, so the ids used below
            // all come from this snapshot.
            Giro tmpGiro = innerDb.getGiro(numgiro, pref.getLastOperatore());
            ArrayList<UtenzaGiro> tmpUtenze = innerDb.getListaUtenze(tmpGiro);
            ArrayList<TentativoLettura> tmpTentativi;
            UtenzaGiro tmpUte;
            TentativoLettura tmpTent;

            if (tmpUtenze.size() > 0 && tmpUtenze.get(0) != null) {
                int c = tmpUtenze.size();
                for (int i = 0; i < c; i++) {
                    tmpUte = tmpUtenze.get(i);
                    tmpTentativi = innerDb.getListaTentativiLettura(tmpUte);
                    if (tmpTentativi.size() > 0 && tmpTentativi.get(0) != null) {
                        int b = tmpTentativi.size();
                        for (int a = 0; a < b; a++) {
                            tmpTent = tmpTentativi.get(a);

                            if (tmpTent.getPhoto() != null && !tmpTent.getPhoto().matches("")) //Possibile lettura senza photo
                                deletePhoto(tmpTent.getPhoto());

                            innerDb.removeTentativoLettura(tmpTent.getIdTentativoInnerDb());
                        }
                    }
                    innerDb.removeUtenzaGiro(tmpUte.getIdUtenzaInnerDb());
                }
            }
            innerDb.removeGiro(tmpGiro.getIdGiroInnerDb());

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDiag != null && pDiag.isShowing())
                pDiag.dismiss();
            // numgiro was set in doInBackground and is read here after the task finishes.
            Toast.makeText(ac, "Rimozione del giro " + numgiro + " eseguita con successo", Toast.LENGTH_LONG).show();

            Log.d("ForzaRemove", "Done");

            // onPostExecute already runs on the UI thread, where runOnUiThread executes the
            // Runnable at once.
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainGiriAdapter.clear();
                    loadInnerGiri();
                }
            });
        }
    }

    /**
     * Writes one round as a semicolon-separated file on external storage, uploads it over FTP and,
     * only when the upload succeeds, deletes the local copy.
     */
    private class GenerateFileCSV extends AsyncTask<String, Integer, Void> {
        private File folder = null;
        private FileWriter f = null;
        private String filename ="";
        private FTPClient fClient;
        private boolean logged;
        /**
         * Starts false and is set only from the storeFile result, so any earlier failure leaves it
         * false and onPostExecute reports failure.
         */
        private boolean trasferito;
        private String numgiro;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDiag = new ProgressDialog(ac);
            pDiag.setMessage("Creazione file in corso...");
            pDiag.setCancelable(true);
            pDiag.show();
        }

        @Override
        protected Void doInBackground(String... numerogiro) {
            numgiro = numerogiro[0];

            fClient = new FTPClient();
            // The FTP connection is opened before the file is written and stays open until the
            // upload finishes.
            logged = connectFtp(fClient, false); //Apro canale ftp

            // mkdir creates only the last folder, directly under external storage.
            folder = new File(Environment.getExternalStorageDirectory() + "/CSVGiriLetture");

            if (!folder.exists())
                folder.mkdir();

            // Round 12 gives "Letture GIRO12 " followed by a 12-digit day, month, year, hour and
            // minute stamp and "-mobility.csv".
            filename = folder.toString() + "/Letture GIRO" + numgiro + " " + Helper.getDate(System.currentTimeMillis(), "ddMMyyyyHHmm") + "-mobility.csv";

            try {
                // FileWriter truncates any existing file; the header below has 26 names, each
                // followed by ';', so every line ends with a separator before the newline.
                f = new FileWriter(filename);

                //Prima linea
                f.append("PROGRESSIVO");
                f.append(";");
                f.append("CODICE UTENTE");
                f.append(";");
                f.append("NOME UTENTE");
                f.append(";");
                f.append("INDIRIZZO");
                f.append(";");
                f.append("CIVICO");
                f.append(";");
                f.append("NUMERO PRESA");
                f.append(";");
                f.append("LATITUDINE");
                f.append(";");
                f.append("LONGITUDINE");
                f.append(";");
                f.append("MATRICOLA CONTATORE");
                f.append(";");
                f.append("SFERE");
                f.append(";");
                f.append("ACCESSIBILITA");
                f.append(";");
                f.append("LET PLAUS MIN");
                f.append(";");
                f.append("LET PLAUS MAX");
                f.append(";");
                f.append("LETTURA PRECEDENTE");
                f.append(";");
                f.append("DATA LETTURA PRECEDENTE");
                f.append(";");
                f.append("LETTURA");
                f.append(";");
                f.append("CONSUMO");
                f.append(";");
                f.append("DATA E ORA LETTURA");
                f.append(";");
                f.append("CODICE CAUSALE");
                f.append(";");
                f.append("DESCRIZIONE CAUSALE");
                f.append(";");
                f.append("FOTO FATTA");
                f.append(";");
                f.append("NOME FOTO");
                f.append(";");
                f.append("CODICE OPERATORE");
                f.append(";");
                f.append("LETTURISTA");
                f.append(";");
                f.append("NOTE OPERATORE");
                f.append(";");
                f.append("NOTE UBICAZIONE");
                f.append(";");
                f.append("\n");

                // Rows follow the order of getListaUtenze, one row per utenza.
                Giro tmpGiro = innerDb.getGiro(numgiro,pref.getLastOperatore());
                ArrayList<UtenzaGiro> listaUtenze = innerDb.getListaUtenze(tmpGiro);

                if (listaUtenze.size() > 0 && listaUtenze.get(0) != null) {
                    int c = listaUtenze.size();
                    for (int i = 0; i < c; i++) {
                        UtenzaGiro tmpUte = listaUtenze.get(i);

                        f.append(tmpUte.getLtProGiro());
                        f.append(";");
                        f.append(tmpUte.getLtUtPosiz());
                        f.append(";");
                        f.append(tmpUte.getLtUtUtent());
                        f.append(";");
                        f.append(tmpUte.getLtStDescr());
                        f.append(";");
                        f.append(tmpUte.getLtUtSitCivico());
                        f.append(";");
                        // JSON nulls stored through getString arrive as the text "null", which is
                        // written as an empty cell.
                        f.append(tmpUte.getLtNumPresa().equals("null") ? "" : tmpUte.getLtNumPresa());
                        f.append(";");
                        f.append(tmpUte.getLtLatitudine().equals("null") ? "" : tmpUte.getLtLatitudine());
                        f.append(";");
                        f.append(tmpUte.getLtLongitudine().equals("null") ? "" : tmpUte.getLtLongitudine());
                        f.append(";");
                        f.append(tmpUte.getLtUtMatCo());
                        f.append(";");
                        f.append(tmpUte.getLtNumSfere());
                        f.append(";");
                        // "1" is written as Accessibile, "2" as Non Accessibile, and any other
                        // value as Parzialmente Accessibile.
                        f.append(tmpUte.getLtAccess().equals("1") ? "Accessibile" : tmpUte.getLtAccess().equals("2") ? "Non Accessibile" : "Parzialmente Accessibile");
                        f.append(";");
                        f.append(tmpUte.getLtLetMinPre());
                        f.append(";");
                        f.append(tmpUte.getLtLetMaxPre());
                        f.append(";");
                        f.append(tmpUte.getLtUltLet());
                        f.append(";");
                        f.append(tmpUte.getLtDataUltLet());
                        f.append(";");

                        TentativoLettura tmpTent;
                        Causale tmpCau;
                        ArrayList<TentativoLettura> tmpTentativi = innerDb.getListaTentativiLettura(tmpUte);
                        // Both branches write exactly 7 cells, so every row keeps the 26 header
                        // columns aligned.
                        if (tmpTentativi.size() > 0 && tmpTentativi.get(0) != null) { //Utenza con tentativi di lettura fatti
                            int b = tmpTentativi.size();
                            // The row has the columns of one attempt: the latest one is written.
                            for (int a = b - 1; a < b; a++) {
                                // With b attempts, a starts at b-1 and the loop body runs once;
                                // with 3 attempts only index 2, the last element returned by
                                // getListaTentativiLettura, is written.
                                tmpTent = tmpTentativi.get(a);
                                tmpCau = innerDb.getCausale(tmpTent.getCodiceCausale());

                                f.append(tmpTent.getLettura());
                                Log.d("Lettura", tmpTent.getLettura() + " Ultima lettura: " + tmpUte.getLtUltLet());
                                f.append(";");
                                // Consumption is the reading minus the previous reading when the
                                // reading is non-empty and the previous one is all digits; 1520
                                // and 1480 give 40, otherwise 0 is written.
                                if (tmpTent.getLettura() != null && !tmpTent.getLettura().equals("") && tmpUte.getLtUltLet().matches("\\d+"))
                                    f.append(String.valueOf(Integer.parseInt(tmpTent.getLettura()) - Integer.parseInt(tmpUte.getLtUltLet())));
                                else
                                    f.append("0");
                                f.append(";");
                                f.append(tmpTent.getDataLettura());
                                f.append(";");
                                // Code and description are written only when getCausale finds the
                                // code; the description comes from the attempt, not from the
                                // looked-up Causale.
                                if (tmpCau != null) {
                                    f.append(tmpTent.getCodiceCausale());
                                    f.append(";");
                                    f.append(tmpTent.getDescrizioneCausale());
                                    f.append(";");
                                } else {
                                    f.append("");
                                    f.append(";");
                                    f.append("");
                                    f.append(";");
                                }
                                // A null or empty photo path writes NO and an empty name;
                                // otherwise SI and the file name without its folder.
                                if (tmpTent.getPhoto() == null || tmpTent.getPhoto().matches("")) {
                                    f.append("NO");
                                    f.append(";");
                                    f.append("");
                                    f.append(";");
                                } else {
                                    f.append("SI");
                                    f.append(";");
                                    f.append(new File(tmpTent.getPhoto()).getName());
                                    f.append(";");
                                }
                            }
                        } else { //Utenza saltata
                            f.append("");
                            f.append(";");
                            f.append("");
                            f.append(";");
                            f.append("");
                            f.append(";");
                            f.append("");
                            f.append(";");
                            f.append("");
                            f.append(";");
                            f.append("");
                            f.append(";");
                            f.append("");
                            f.append(";");
                        }

                        // The operator columns come from preferences and are the same on every
                        // row.
                        f.append(pref.getLastOperatore());
                        f.append(";");
                        f.append(pref.getDescrizioneLastOperatore());
                        f.append(";");
                        f.append(tmpUte.getLtNotaLet().equals("null") ? "" : tmpUte.getLtNotaLet());
                        f.append(";");
                        f.append(tmpUte.getLtNotaUbi().equals("null") ? "" : tmpUte.getLtNotaUbi());
                        f.append(";");
                        f.append("\n");
                    }
                }
                // The writer is closed before the file is reopened for upload, so all buffered
                // text is on disk.
                f.close();

                boolean result = false;
                File fil = new File(filename);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(fil);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    // storeFile uploads under the bare file name into the server's current
                    // directory and returns true only when the transfer completes; the result is
                    // kept in trasferito for onPostExecute.
                    result = fClient.storeFile(fil.getName(), in);
                    trasferito = result;
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (result)
                    Log.d("UploadCSV", "Done");
                else
                    Log.d("UploadCSV", "Failed on: " + fil.getName());

                // Closes the FTP channel on the normal path; the catch below closes it when
                // writing fails.
                disconnectFtp(fClient, logged); //Chiusura canale ftp
            } catch (IOException e) {
                e.printStackTrace();
                // The writer may still be open when an I/O error interrupts writing, so it is
                // closed here.
                if (f != null)
                    try {
                        f.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                disconnectFtp(fClient, logged);
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(pDiag != null && pDiag.isShowing())
                pDiag.dismiss();
            // On failure the local file stays on the device and the method stops here.
            if (!trasferito) {
                Toast.makeText(ac, "Trasferimento del file " + filename + " non riuscito", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(ac, "Creazione e trasferimento del file " + filename + " eseguita con successo", Toast.LENGTH_LONG).show();

            // deletePhoto deletes any path, so after a successful upload it removes the local CSV.
            deletePhoto(filename);
        }
    }

    private void initLocalReceiver() {
        // Dispatches on the broadcast action; each branch reads its own extras, and actions
        // without a branch are ignored.
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                JSONArray giri;
                // The extras name the round to open and its last utenza, passed straight to
                // launchGiro.
                if (action.matches(CONTINUA_GIRO)) {
                    String numeroGiro = intent.getStringExtra("numerogiro");
                    String ultimaUtenza = intent.getStringExtra("ultimautenza");
                    launchGiro(numeroGiro, ultimaUtenza);
                }

                else if (action.matches(RIMOZIONE_FORZATA)) {
                    // params is the request map that was sent, so the round number is read back
                    // from it; a result other than the two handled values does nothing.
                    String result = intent.getStringExtra("result");
                    HashMap<String,String> params = (HashMap<String, String>) intent.getSerializableExtra("params");
                    if(result.matches("cannotremove")) {
                        Toast.makeText(ac, "Permesso negato per la rimozione forzata", Toast.LENGTH_LONG).show();
                    } else
                        if(result.matches("canremove")) {
                            ForzaRemove forz = new ForzaRemove();
                            forz.execute(params.get("numerogiro"));
                        }
                }

                else if (action.matches(RIMUOVI_GIRO)) {
                    // Removal starts at once, with no server check.
                    GiroRemove rem = new GiroRemove();
                    rem.execute(intent.getStringExtra("numerogiro"));
                }

                else if (action.matches(NUOVO_GIRO)) {
                    // Reset for every sync reply, before PrepGiri can add to it.
                    uteInaccessibili = new ArrayList<>();

                    JSONObject response;
                    try {
                        String result = intent.getStringExtra("result");
                        // No rounds to download: only the company details are saved, then the list
                        // is reloaded, which also releases the wake lock.
                        if(result.matches("nogiri")) {
                            response = new JSONObject(intent.getStringExtra("response"));
                            pref.setRagioneAzienda(response.getString("azirs"));
                            pref.setSMSAzienda(response.getString("smsautoletture"));
                            pref.setEmailAzienda(response.getString("emailautoletture"));
                            pref.setFaxAzienda(response.getString("faxautoletture"));
                            pref.setSitoAzienda(response.getString("urlazienda"));

                            loadInnerGiri();
                            //Nessun giro trovato
                        } else
                        if(result.matches("volleyerror")) {
                            // Network failure: the message is shown and the sync wake lock
                            // released, because no task chain will run.
                            Toast.makeText(ac, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
                            lasciaDormire();
                        } else
                            if(result.matches("success")) {
                                response = new JSONObject(intent.getStringExtra("response"));
                                // Both arrays are stored in fields before PrepGiri starts, because
                                // later tasks in the chain read them.
                                tipiMisuratore = response.getJSONArray("tipimisuratore");
                                causali = response.getJSONArray("causali");
                                pref.setRagioneAzienda(response.getString("azirs"));
                                pref.setSMSAzienda(response.getString("smsautoletture"));
                                pref.setEmailAzienda(response.getString("emailautoletture"));
                                pref.setFaxAzienda(response.getString("faxautoletture"));
                                pref.setSitoAzienda(response.getString("urlazienda"));

                                giri = response.getJSONArray("giri");

                                PrepGiri prepr = new PrepGiri();
                                prepr.execute(giri);
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unreadable reply ends the sync, so the wake lock is released here.
                        lasciaDormire();
                    }
                    }

                else if(action.matches(CHOOSEDATE_RESPONSE)) {
                    // The chosen date is applied only while the dialog is visible; otherwise it is
                    // dropped.
                    if(inaccDiag!=null && inaccDiag.isVisible())
                        inaccDiag.setDataText(intent.getStringExtra("choosendate"));
                }

                else if(action.matches(CHOOSETIME_RESPONSE)) {

                    if(inaccDiag!=null && inaccDiag.isVisible()) {
                        // The from extra selects which of the two time fields receives the chosen
                        // time.
                        String from = intent.getStringExtra("from");
                        if(from.matches("orafrom"))
                            inaccDiag.setTimeFrom(intent.getStringExtra("choosentime"));
                        else
                        if(from.matches("orato"))
                            inaccDiag.setTimeTo(intent.getStringExtra("choosentime"));
                    }
                }

                else if(action.matches(AGGIORNA_GIRI_DATABASE)) {
                    JSONObject response;
                    try {
                        response = new JSONObject(intent.getStringExtra("response"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The reply only affects the log; the local list is not changed here.
                    String result = intent.getStringExtra("result");

                    Log.d("AggiornaStatoGiri","Result: " + result);
                }

                else if (action.matches(GESTIONE_INACC)) {
                    // A new dialog is opened for the round and kept in inaccDiag so later date and
                    // time broadcasts can reach it.
                    inaccDiag = new InaccDialog();
                    Bundle bn = new Bundle();
                    bn.putString("numerogiro", intent.getStringExtra("numerogiro"));
                    inaccDiag.setArguments(bn);
                    inaccDiag.show(ac.getFragmentManager(), "inaccdialog");
                }

                else if(action.matches(ESPORTA_CSV)) {
                    String numGiro = intent.getStringExtra("numerogiro");

                    // Each export request runs its own task with its own file and FTP connection.
                    GenerateFileCSV gfcsv = new GenerateFileCSV();
                    gfcsv.execute(numGiro);
                }

                else if(action.matches(AGGIORNA_LISTA_GIRI)) {
                    // The list is reloaded only when Helper reports the activity as visible.
                    if(Helper.isActivityVisible()) {
                        Log.d("AGGIORNAMENTOLISTA", "Aggiornamento lista giri eseguito");
                        mainGiriAdapter.clear();
                        loadInnerGiri();
                    }
                }

                else if(action.matches("it.proxima.prowebmobilityteam.connection.notavailable")) {
                }
            }
        };

        // Registration happens only after the receiver is built, so mainBR is never registered
        // while null.
        restoreBroadCastIntents();
    }

    private void restoreBroadCastIntents() {
        // Each action gets its own filter on the same receiver, so every one of them is delivered
        // to the single onReceive above.
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(CONTINUA_GIRO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(RIMUOVI_GIRO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(NUOVO_GIRO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(CHOOSEDATE_RESPONSE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(CHOOSETIME_RESPONSE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(AGGIORNA_GIRI_DATABASE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(GESTIONE_INACC));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(AGGIORNA_DATA_INACC));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(RIMOZIONE_FORZATA));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(ESPORTA_CSV));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(AGGIORNA_LISTA_GIRI));
    }
    //Wakelocks
    private void tieniSveglio() {
        // Any held lock is released first, so repeated calls never leave more than one lock held;
        // FULL_WAKE_LOCK keeps the screen on at full brightness, and with no timeout it stays held
        // until lasciaDormire.
        lasciaDormire();
        powerManager = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "mobility.team:SynchronizingCensimento");
        wakeLock.acquire();
        Log.d("Wake", "aquired");
    }

    private void lasciaDormire() {
        // Only a held lock is released, so calling this with no lock held does nothing except log.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        Log.d("Wake", "released");
    }
}
