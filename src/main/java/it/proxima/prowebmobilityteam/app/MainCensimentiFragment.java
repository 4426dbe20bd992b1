/*
 * Lists stored censimenti and lets the user start a new one for a giro number, or continue or
 * remove an existing one. initialize reads local storage to fill the list. A dialog takes a giro
 * number, checks storage for a running censimento, then asks the server through a Connection.
 * Continue and remove requests and the server reply arrive as local broadcasts to one receiver,
 * registered in onResume and unregistered in onPause, so they are handled only while the fragment
 * is resumed. Starting or continuing swaps in ManageCensimentoFragment, with the giro data passed
 * as arguments.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainCensimentiFragment extends Fragment {

    private ProgressBar pbar;
    private ListView censimentiList;
    /**
     * Host activity, captured in onActivityCreated and used as the Context for Pref, InnerDb, the
     * dialog, toasts and the local broadcast manager.
     */
    private Activity ac;
    /**
     * A new receiver is built on every onResume, and onPause unregisters whichever instance the
     * latest resume created.
     */
    private BroadcastReceiver mainBR;
    private TextView nuovoCensimento;
    private InnerDb innerDb;
    private Pref pref;

    /**
     * These action strings are shared between the broadcasts this fragment listens for and the
     * Connection request, whose reply is delivered under STATO_CENSIMENTO.
     */
    private static String CONTINUA_CENSIMENTO = "it.proxima.prowebmobilityteam.continua.censimento";
    private static String RIMUOVI_CENSIMENTO = "it.proxima.prowebmobilityteam.rimuovi.censimento";
    private static String STATO_CENSIMENTO = "it.proxima.prowebmobilityteam.stato.censimento";
    private MainCensimentiAdapter mainCensimentiAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait whenever this fragment builds its view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return inflater.inflate(R.layout.fragment_main_censimenti, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ac = getActivity();
        pref = new Pref(ac);
        innerDb = new InnerDb(ac);
        // initialize depends on getView(), which returns the layout inflated in onCreateView by
        // the time this callback runs.
        initialize();
    }

    private void initialize() {

        censimentiList = (ListView) getView().findViewById(R.id.censimentoprese_main_listview);
        // Each call builds a fresh adapter over an empty list, so re-running initialize after a
        // removal refills the list from storage rather than appending to the old rows.
        mainCensimentiAdapter = new MainCensimentiAdapter(ac,R.layout.list_censimenti_main_item,new ArrayList<Censimento>());
        censimentiList.setAdapter(mainCensimentiAdapter);

        pbar = (ProgressBar) getView().findViewById(R.id.censimentoprese_main_progressbar);
        pbar.setVisibility(View.VISIBLE);

        nuovoCensimento = (TextView) getView().findViewById(R.id.censimentoprese_main_nuovocensimento_textview);
        nuovoCensimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchNuovoCensimentoDialog();
            }
        });

        ArrayList<Censimento> lista = innerDb.getCensimentiList();
        // Storage signals that there are no rows by returning a list whose first entry has the
        // giro "not found". matches needs the whole string to match, so only that exact value is
        // skipped.
        if(!lista.get(0).getGiroCensimento().matches("not found")){
            mainCensimentiAdapter.addAll(lista);
            mainCensimentiAdapter.notifyDataSetChanged();
        }
        // The load runs synchronously, so the progress bar is hidden within the same call that
        // showed it.
        pbar.setVisibility(View.GONE);
    }





    private void launchNuovoCensimentoDialog() {

        final Dialog dialog = new Dialog(ac);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_nuovocensimento);

        final EditText numgiro = (EditText) dialog.findViewById(R.id.dialog_nuovocensimento_numerogiro_edittext);

        TextView ok = (TextView) dialog.findViewById(R.id.dialog_nuovocensimento_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // matches("") is true only for empty text. In that case the dialog stays open so
                // the user can type a number.
                if(numgiro.getText().toString().matches("")){
                    Toast.makeText(ac,"Inserisci il numero del giro per cui effettuare il censimento",Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // controllare se non esiste già un censimento in corso per lo stesso giro
                     Censimento censimento = innerDb.getGoingCensimento(numgiro.getText().toString());
                     // A non-null result means a going censimento for this giro already exists
                     // locally, so no server request is sent.
                     if(censimento != null){
                         Toast.makeText(ac,"Esiste già un censimento in corso per questo giro",Toast.LENGTH_LONG).show();
                         dialog.dismiss();
                     } else {
                        // chiedere al server se è possibile cominciare o meno un censimento
                         checkStatoCensimento(numgiro.getText().toString());
                         // The dialog closes before the server replies, and the outcome is handled
                         // later when the STATO_CENSIMENTO broadcast arrives.
                         dialog.dismiss();
                     }

                }
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.dialog_nuovocensimento_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    private void checkStatoCensimento(String numgiro) {

        HashMap<String,String> params = new HashMap<>();
        params.put("action","checkStatoCensimento");
        params.put("numerogiro",numgiro);
        params.put("codiceoperatore",pref.getLastOperatore());

        // The reply comes back as a local broadcast with STATO_CENSIMENTO as its action. The
        // receiver reads the giro number back from its params extra.
        Connection connection = new Connection(params,"MobilityControl.php",ac,STATO_CENSIMENTO,true);
        connection.setDialogString("Verifica disponibilità censimento...");
        connection.go();
    }

    private void startNewCensimento(String numgiro) {

        // creare nuovo record nella inner DB tabella censimento
        innerDb.addCensimento(new Censimento(0,"going",numgiro,"",""));

        Log.d("CAZZZZZO","INIZIO NUOVO CENSIMENTO");

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new ManageCensimentoFragment();
        Bundle bndl = new Bundle();
        bndl.putString("numerogiro",numgiro);
        fragment.setArguments(bndl);
        // Replacing the content frame and adding to the back stack lets Back return to this list.
        // executePendingTransactions applies the switch immediately instead of on a later pass of
        // the main thread.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "managecensimento").addToBackStack("managecensimento").commit();
        fragmentManager.executePendingTransactions();

    }

    /**
     * Follows the same fragment switch as startNewCensimento, but the bundle also carries the
     * stored last presa, the last progressive and a "continue" marker.
     */
    private void startGoingCensimento(Censimento censimento) {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new ManageCensimentoFragment();
        Bundle bndl = new Bundle();
        bndl.putString("numerogiro",censimento.getGiroCensimento());
        bndl.putString("ultimapresa",censimento.getUltimaPresa());
        bndl.putString("ultimoprogressivo",censimento.getUltimoProgressivo());
        bndl.putString("continue","continue");
        fragment.setArguments(bndl);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "managecensimento").addToBackStack("managecensimento").commit();
        fragmentManager.executePendingTransactions();

    }


    @Override
    public void onResume() {

        super.onResume();
        initLocalReceiver();

    }

    @Override
    public void onPause() {

        super.onPause();
        // Unregistering removes the receiver from all four filters that restoreBroadCastIntents
        // registered.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
        Connection connection = new Connection();
        connection.haltAll();

    }

    private void initLocalReceiver() {

        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.matches(CONTINUA_CENSIMENTO)) {
                    String numerogiro = intent.getStringExtra("numerogiro");
                    // Looks up the stored record for the giro named in the broadcast and hands it
                    // to startGoingCensimento.
                    Censimento censimento = innerDb.getCensimentoByGiro(numerogiro);
                    startGoingCensimento(censimento);
                } else
                if (action.matches(RIMUOVI_CENSIMENTO)) {
                    String numerogiro = intent.getStringExtra("numerogiro");
                    Censimento c = innerDb.getCensimentoByGiro(numerogiro);
                    innerDb.removeCensimento(c);
                    // Re-runs initialize so the list no longer shows the removed record.
                    initialize();
                } else
                if (action.matches(STATO_CENSIMENTO)){ // risposta del server sullo stato del censimento per il giro

                    // The params extra travels with the reply, and its numerogiro entry is the
                    // giro started below.
                    HashMap<String,String> hashMap = (HashMap<String,String>) intent.getSerializableExtra("params");
                    Log.d("map",hashMap.toString());
                    String statoCensimento = intent.getStringExtra("result");
                    String codOp = null;
                    String descOp = null;
                    // Any result other than "busy" is taken as permission to start a new
                    // censimento.
                    if(statoCensimento.equals("busy")){
                        Log.d("STATO_CENSIMENTO","busy");
                        try {
                            // The response JSON names the operator holding the giro. If parsing
                            // fails, codOp and descOp stay null, and string concatenation prints
                            // them as "null" in the toast.
                            JSONObject resp = new JSONObject(intent.getStringExtra("response"));
                            codOp = resp.getString("codiceoperatore");
                            descOp = resp.getString("descrizione");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ac,"Il censimento per questo giro è già in carico all'operatore " + codOp + " - " + descOp,Toast.LENGTH_LONG).show();
                    } else {
                        Log.d("STATO_CENSIMENTO","startnew");
                        startNewCensimento(hashMap.get("numerogiro"));
                    }
                } else
                if (action.matches("it.proxima.prowebmobilityteam.connection.notavailable")) {
                    Log.d("STATO_CENSIMENTO","noconnection");
                }
            }
        };

        restoreBroadCastIntents();

    }

    private void restoreBroadCastIntents() {

        // One receiver is registered under four separate filters, and the action checks in
        // onReceive tell the broadcasts apart.
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR,new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR,new IntentFilter(CONTINUA_CENSIMENTO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR,new IntentFilter(RIMUOVI_CENSIMENTO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR,new IntentFilter(STATO_CENSIMENTO));

    }
}
