/*
 * Runs the on-device census of one giro. The screen edits one presa at a time (number, diameter,
 * branch count and coordinates) and assigns the giro's misuratori to it. On start it either
 * reloads a census already kept in InnerDb or asks MobilityControl.php to prepare a new one. That
 * reply is handled, with the same steps, both in the broadcast receiver and in onConnectionEvent:
 * they fill the presa fields and then load the misuratori on a worker thread. Edits are written to
 * InnerDb, sent in bulk by the sync menu action and closed by the finish action, whose replies
 * come back through the same receiver. currentCensimento, currentPresa and the list adapter are
 * shared by the handlers, and a wake lock is held while network or load work runs.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCensimentoFragment extends Fragment {

    /**
     * Serves both as the broadcast action the new-census reply is expected on and as the request
     * tag. Both reply handlers test for it.
     */
    private static final String NUOVOCENSIMENTO_RESPONSE = "it.proxima.prowebmobilityteam.preparenuovocensimento.response";
    /**
     * These action strings are either handed to Connection as the broadcast action for its reply
     * (sync, finish) or sent by other components with a "matricolamisuratore" extra (assign,
     * remove, search, popup pick). All of them are registered in restoreBroadCastIntents.
     */
    private static String ASSEGNA_MISURATORE = "it.proxima.prowebmobilityteam.assegna.misuratore";
    private static String RIMUOVI_MISURATORE = "it.proxima.prowebmobilityteam.rimuovi.misuratore";
    private static String SYNCHRONIZE_CENSIMENTO = "it.proxima.prowebmobilityteam.synchronize.censimento";
    private static String FINISH_CENSIMENTO = "it.proxima.prowebmobilityteam.finish.censimento";
    private static String SEARCH_MISURATORE = "it.proxima.prowebmobilityteam.search.misuratore";
    private static String PRESE_SELECTED_MISURATORE = "it.proxima.prowebmobilityteam.popprese.selected.misuratore";
    /**
     * A new receiver object is made on each resume. The onPause call unregisters whichever one is
     * current, so the two calls must stay paired.
     */
    private BroadcastReceiver mainBR;

    private AppCompatActivity ac;
    /**
     * Fragment arguments. "numerogiro" is read throughout and must parse as an int for the range
     * checks. "continue" picks the reload path, and "ultimoprogressivo" is read by
     * scrollToLastProgressivo. The field is set to null in onDestroy.
     */
    private Bundle bndl;

    private MisuratoriCensimentoAdapter misuratoriCensimentoAdapter;
    private ListView misuratoriList;

    private TextView numGiroLabel;
    private EditText numPresaEdit;
    private Spinner diametroPresaSpinner;
    private EditText numDiramazioniEdit;
    private ImageView refreshCoords;
    private EditText latitudineEdit;
    private EditText longitudineEdit;
    private TextView savePresaInformation;
    private TextView nextPresa;
    private TextView previousPresa;
    private ProgressBar pBar;
    private TextView pBarLabel;

    /**
     * Popup references are kept only so that onTickEvent can close them from outside.
     */
    private PopListaPrese popiPrese;
    private PopSearchMisuratori popi;
    private ProgressDialog pDiag;

    private InnerDb innerDb;
    private Censimento currentCensimento;
    /**
     * The presa shown in the edit fields. Navigation replaces it with a stored presa or with a
     * blank in-memory one. A blank one reaches InnerDb only through the save button,
     * prepareFreshPrese or preparePrese.
     */
    private Presa currentPresa;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private Pref pref;

    private int numDiramazioniCheck;

    /**
     * A single worker thread, so successive misuratori loads run one after another and never
     * overlap. It is shut down in onDestroy, after which an executor rejects new tasks.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Lets worker code post view updates back to the main thread, the only thread allowed to touch
     * views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while the map dialog is open, which stops a second tap from opening another one.
     * The coordinate and coordinate.dismiss broadcasts reset it to null.
     */
    private MapChooseDialog localizationDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Forces portrait while this screen exists. onDestroy sets the orientation back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_manage_censimento, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is non-null and initialize can look up the views.
        // The arguments must carry "numerogiro".
        ac = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);

        pref = new Pref(ac);
        innerDb = new InnerDb(ac);
        bndl = getArguments();
        Log.d("NUMEROGIRO", bndl.getString("numerogiro"));

        initialize();
    }

    private void initialize() {

        // The adapter starts empty. It is filled either by continueCensimento from InnerDb or by
        // prepMisuratori after the server reply.
        misuratoriList = (ListView) getView().findViewById(R.id.manage_censimento_misuratori_listview);
        misuratoriCensimentoAdapter = new MisuratoriCensimentoAdapter(ac,  R.layout.list_misuratori_censimento_item, new ArrayList<MisuratoreCensimento>());
        misuratoriList.setAdapter(misuratoriCensimentoAdapter);

        numGiroLabel = (TextView) getView().findViewById(R.id.manage_censimento_numerogiro_textview);
        numPresaEdit = (EditText) getView().findViewById(R.id.manage_censimento_numeropresa_edittext);
        // Tapping the presa number scrolls the list to the first misuratore already assigned to
        // that presa.
        numPresaEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFirstMisuratoreWithCurrentPresa();
            }
        });
        previousPresa = (TextView) getView().findViewById(R.id.manage_censimento_previouspresa_textview);
        nextPresa = (TextView) getView().findViewById(R.id.manage_censimento_nextpresa_textview);
        diametroPresaSpinner = (Spinner) getView().findViewById(R.id.manage_censimento_diametropresa_spinner);
        numDiramazioniEdit = (EditText) getView().findViewById(R.id.manage_censimento_numerodiramazioni_edittext);
        refreshCoords = (ImageView) getView().findViewById(R.id.manage_censimento_refreshcoords_imageview);
        latitudineEdit = (EditText) getView().findViewById(R.id.manage_censimento_latitudine_edittext);
        longitudineEdit = (EditText) getView().findViewById(R.id.manage_censimento_longitudine_edittext);
        savePresaInformation = (TextView) getView().findViewById(R.id.manage_censimento_savepresainformation_textview);
        pBar = (ProgressBar) getView().findViewById(R.id.manage_censimento_progressbar);
        // Stretches the bar to five times its height along the Y axis.
        pBar.setScaleY(5f);
        pBarLabel = (TextView) getView().findViewById(R.id.manage_censimento_progressbar_textview);

        pDiag = new ProgressDialog(ac);

        refreshCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one map dialog at a time. The guard clears when the dialog reports a
                // coordinate or a dismissal.
                if (localizationDialog == null) {
                    localizationDialog = new MapChooseDialog();
                    // This local Bundle hides the field of the same name and only carries the map
                    // arguments.
                    Bundle bndl = new Bundle();
                    bndl.putString("numeropresa", currentPresa.getNumeroPresa());
                    // Stored coordinates of the presa take priority. Otherwise the last position
                    // kept in Pref is offered, unless it holds "not found", the value
                    // finishCensimento writes. With neither, the dialog gets only the presa
                    // number. Double.parseDouble throws on text that is not a number.
                    if ( !currentPresa.getLatitudine().matches("") ) {
                        bndl.putDouble("latitudine", Double.parseDouble(currentPresa.getLatitudine()));
                        bndl.putDouble("longitudine", Double.parseDouble(currentPresa.getLongitudine()));
                    } else {
                        if (!pref.getLastLatitude().equals("not found")) {
                            bndl.putDouble("lastlatitudine", Double.parseDouble(pref.getLastLatitude()));
                            bndl.putDouble("lastlongitudine", Double.parseDouble(pref.getLastLongitude()));
                        }
                    }
                    localizationDialog.setArguments(bndl);
                    localizationDialog.show(getFragmentManager(), "localizationDialog");
                }
            }
        });

        savePresaInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: branch count present, branches not fewer than assigned
                // misuratori, latitude present, longitude present. The first failure shows a toast
                // and returns, so the parseInt calls below always receive non-empty text.
                if (numDiramazioniEdit.getText().toString().matches("") ) {
                    Toast.makeText(ac, "Inserisci il numero di diramazioni della presa", Toast.LENGTH_SHORT).show();
                    return;
                } else if ( tooManyMisuratoriForDiramazioni() ){
                    Toast.makeText(ac, "Il numero di diramazioni non può essere inferiore al numero di misuratori assegnati a questa presa.", Toast.LENGTH_LONG).show();
                    return;
                } else if (latitudineEdit.getText().toString().matches("")) {
                    Toast.makeText(ac, "E' necessario aggiornare le coordinate satellitari della presa", Toast.LENGTH_SHORT).show();
                    return;
                } else if (longitudineEdit.getText().toString().matches("")) {
                    Toast.makeText(ac, "E' necessario aggiornare le coordinate satellitari della presa", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Free branches decide whether to confirm. Example: 1 misuratore assigned and 3
                // branches gives 1 < 3, so the dialog reports 2 free branches. With as many
                // misuratori as branches it saves directly, because more misuratori than branches
                // was already refused above.
                int countMis = getAssignedMisuratoriToPresa(numPresaEdit.getText().toString());
                final int countDir = Integer.parseInt(numDiramazioniEdit.getText().toString());
                if (countMis < countDir) {

                    final Dialog confirmation = new Dialog(ac);
                    confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    confirmation.setContentView(R.layout.dialog_confirmation);

                    TextView title = (TextView) confirmation.findViewById(R.id.dialog_confirmation_title_textview);
                    title.setText("Attenzione!");
                    TextView message = (TextView) confirmation.findViewById(R.id.dialog_confirmation_message_textview);
                    message.setText("Hai assegnato " + countMis + " misuratori a questa presa. restano " + ((countDir - countMis) + " diramazioni libere. Sicuro di voler procedere?"));
                    TextView ok = (TextView) confirmation.findViewById(R.id.dialog_confirmation_confirm_textview);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Copies the edit fields into currentPresa and marks it "done". It
                            // then records the number as the census's ultimaPresa, which
                            // continueCensimento resumes from, before writing the presa.
                            currentPresa.setDiametroPresa(getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition()));
                            Log.d("POSITION dialog", "" + diametroPresaSpinner.getSelectedItemPosition());
                            currentPresa.setDiramazioni(numDiramazioniEdit.getText().toString());
                            currentPresa.setLatitudine(latitudineEdit.getText().toString());
                            currentPresa.setLongitudine(longitudineEdit.getText().toString());
                            currentPresa.setStato("done");
                            currentCensimento.setUltimaPresa(currentPresa.getNumeroPresa());
                            innerDb.updateCensimento(currentCensimento);

                            // The presa is inserted if InnerDb has no row for this number yet,
                            // otherwise updated, so a blank presa made by navigation is stored on
                            // its first save.
                            if (innerDb.getPresa(numPresaEdit.getText().toString()) == null) {
                                innerDb.addPresa(currentPresa);
                            } else {
                                innerDb.updatePresa(currentPresa);
                            }
                            Toast.makeText(ac, "Informazioni presa salvate con successo!", Toast.LENGTH_SHORT).show();
                            confirmation.dismiss();
                        }
                    });
                    TextView cancel = (TextView) confirmation.findViewById(R.id.dialog_confirmation_cancel_textview);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmation.dismiss();
                        }
                    });

                    confirmation.show();


                } else {

                    // Same save steps as the confirmation path, run directly when no branch is
                    // left free.
                    currentPresa.setDiametroPresa(getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition()));
                    Log.d("POSITION", "" + diametroPresaSpinner.getSelectedItemPosition());
                    currentPresa.setDiramazioni(numDiramazioniEdit.getText().toString());
                    currentPresa.setLatitudine(latitudineEdit.getText().toString());
                    currentPresa.setLongitudine(longitudineEdit.getText().toString());
                    currentPresa.setStato("done");
                    currentCensimento.setUltimaPresa(currentPresa.getNumeroPresa());
                    innerDb.updateCensimento(currentCensimento);

                    if (innerDb.getPresa(numPresaEdit.getText().toString()) == null) {
                        innerDb.addPresa(currentPresa);
                    } else {
                        innerDb.updatePresa(currentPresa);
                    }
                    Toast.makeText(ac, "Informazioni presa salvate con successo!", Toast.LENGTH_SHORT).show();

                }
            }
        });

        previousPresa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFirst bounds the step back to the giro's first presa number, so the decrement
                // in goToPreviousPresa never leaves the giro.
                if(isFirst(numPresaEdit.getText().toString())) {
                    Toast.makeText(ac, "Il numero presa attuale è il primo della serie per questo giro", Toast.LENGTH_LONG).show();
                } else {
                    // presaUpdated is false when nothing is stored for this number or any field
                    // differs from InnerDb. Leaving in that case asks first, because the edits
                    // would be lost.
                    if (!presaUpdated(numPresaEdit.getText().toString())) {
                        final Dialog confirmation = new Dialog(ac);
                        confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirmation.setContentView(R.layout.dialog_confirmation);

                        TextView title = (TextView) confirmation.findViewById(R.id.dialog_confirmation_title_textview);
                        title.setText("Attenzione!");
                        TextView message = (TextView) confirmation.findViewById(R.id.dialog_confirmation_message_textview);
                        message.setText("Non hai salvato eventuali modifiche alla presa attuale. Sei sicuro di voler cambiare presa?");
                        TextView ok = (TextView) confirmation.findViewById(R.id.dialog_confirmation_confirm_textview);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                goToPreviousPresa();
                                confirmation.dismiss();
                            }
                        });
                        TextView cancel = (TextView) confirmation.findViewById(R.id.dialog_confirmation_cancel_textview);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmation.dismiss();
                            }
                        });
                        confirmation.show();
                    } else {
                        goToPreviousPresa();
                    }
                }
            }
        });

        nextPresa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isLast caps the step forward at the giro's last number. Unsaved edits are
                // confirmed the same way as for the previous button.
                if(isLast(numPresaEdit.getText().toString())) {
                    Toast.makeText(ac, "Il numero presa attuale è il l'ultimo possibile della serie per questo giro", Toast.LENGTH_LONG).show();
                } else {
                    if (!presaUpdated(numPresaEdit.getText().toString())) {
                        final Dialog confirmation = new Dialog(ac);
                        confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirmation.setContentView(R.layout.dialog_confirmation);

                        TextView title = (TextView) confirmation.findViewById(R.id.dialog_confirmation_title_textview);
                        title.setText("Attenzione!");
                        TextView message = (TextView) confirmation.findViewById(R.id.dialog_confirmation_message_textview);
                        message.setText("Non hai salvato eventuali modifiche alla presa attuale. Sei sicuro di voler cambiare presa?");
                        TextView ok = (TextView) confirmation.findViewById(R.id.dialog_confirmation_confirm_textview);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                goToNextPresa();
                                confirmation.dismiss();
                            }
                        });
                        TextView cancel = (TextView) confirmation.findViewById(R.id.dialog_confirmation_cancel_textview);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmation.dismiss();
                            }
                        });
                        confirmation.show();
                    } else {
                        goToNextPresa();
                    }
                }
            }
        });

        // With "continue" the census is rebuilt from InnerDb alone. Otherwise the server is asked
        // to prepare it, and the wake lock taken here stays held until a reply handler,
        // prepMisuratori or onPause releases it.
        if ( bndl.containsKey("continue") ) {
            Log.d("CAZZO", "CONTINUECENSIMENTO");
            continueCensimento();
        } else {
            Log.d("CAZZO", "NUOVOCENSIMENTO");
            HashMap<String, String> hm = new HashMap<>();
            hm.put("action", "prepareNuovoCensimento");
            hm.put("numerogiro", bndl.getString("numerogiro") );
            hm.put("codiceoperatore", pref.getLastOperatore());
            Connection db = new Connection(hm, "MobilityControl.php", ac, NUOVOCENSIMENTO_RESPONSE, true);
            db.setDialogString("Nuovo censimento in preparazione...");
            // Its own tag, so that the census list, paused after this screen starts, does not halt it.
            db.setRequestTag(NUOVOCENSIMENTO_RESPONSE);
            db.go();
            tieniSveglio();
        }

    }

    /**
     * Counts list entries assigned to the current presa and is true only when that count exceeds
     * the branch count. Example: 4 assigned and 3 branches gives true; 3 and 3 gives false.
     * String.matches treats the presa number as a whole-string regex, which for digit strings acts
     * like equality.
     */
    private boolean tooManyMisuratoriForDiramazioni() {
        boolean tooMany = false;
        int p = 0;
        int c = misuratoriCensimentoAdapter.getCount();
        for ( int i=0; i<c; i++ ) {
            if (misuratoriCensimentoAdapter.getItem(i).getNumeroPresa().matches(currentPresa.getNumeroPresa())) {
                p++;
            }
        }
        if ( p > Integer.parseInt(numDiramazioniEdit.getText().toString()) ) {
            tooMany= true;
        }
        return tooMany;
    }

    /**
     * Linear scan for the first entry whose presa number matches the field. If the scan runs past
     * the end, no entry is assigned and a toast is shown instead of scrolling.
     */
    private void selectFirstMisuratoreWithCurrentPresa() {
        int i = 0;
        int c = misuratoriCensimentoAdapter.getCount();
        while ( i<c ) {
            if ( misuratoriCensimentoAdapter.getItem(i).getNumeroPresa().matches(numPresaEdit.getText().toString())) {
                break;
            } else {
                i++;
            }
        }
        if ( i >= c ) {
            Toast.makeText(ac, "La presa corrente non è associata a nessun misuratore", Toast.LENGTH_SHORT).show();
        } else {
            misuratoriList.setSelection(i);
        }

    }

    /**
     * Loads the census and its last edited presa from InnerDb, so ultimaPresa must name a stored
     * presa. The "doing" state is set only in memory here. Unlike the new-census path, the list is
     * filled synchronously from InnerDb.
     */
    private void continueCensimento() {
        numGiroLabel.setText("Giro: " + bndl.getString("numerogiro"));
        currentCensimento = innerDb.getCensimento(bndl.getString("numerogiro"));
        currentPresa = innerDb.getPresa(currentCensimento.getUltimaPresa());
        currentPresa.setStato("doing");
        numPresaEdit.setText(currentPresa.getNumeroPresa());
        numDiramazioniEdit.setText(currentPresa.getDiramazioni());
        diametroPresaSpinner.setSelection(getSelezioneDiametro(currentPresa.getDiametroPresa()));
        latitudineEdit.setText(currentPresa.getLatitudine());
        longitudineEdit.setText(currentPresa.getLongitudine());
        ArrayList<MisuratoreCensimento> lista = innerDb.getMisuratoriCensimentoList(bndl.getString("numerogiro"));
        misuratoriCensimentoAdapter.clear();
        misuratoriCensimentoAdapter.addAll(lista);
        misuratoriCensimentoAdapter.notifyDataSetChanged();
        scrollToLastProgressivo();
    }

    /**
     * An empty "ultimoprogressivo" puts the list at the top. Otherwise the list goes to the first
     * entry with that progressivo; when none matches, the index ends equal to the count.
     */
    private void scrollToLastProgressivo() {
        if (bndl.getString("ultimoprogressivo").matches("")) {
            misuratoriList.setSelection(0);
        } else {
            int i = 0;
            int c = misuratoriCensimentoAdapter.getCount();
            while ( i<c ) {
                if ( misuratoriCensimentoAdapter.getItem(i).getProgressivo().matches(bndl.getString("ultimoprogressivo"))) {
                    break;
                } else {
                    i++;
                }
            }
            misuratoriList.setSelection(i);
        }
    }

    /**
     * True only when a stored presa exists and its diameter, branch count, latitude and longitude
     * all match the fields. The spinner position is turned back into a diameter string through
     * getDiametroSelezione for the comparison.
     */
    private boolean presaUpdated(String cnpresanew) {
        boolean updated = true;
        Presa presa = innerDb.getPresa(cnpresanew);
        if ( presa == null) {
            updated = false;
        } else {
            if (!(presa.getDiametroPresa().matches(getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition())))) {
                updated = false;
            } else if (!(presa.getDiramazioni().matches(numDiramazioniEdit.getText().toString()))) {
                updated = false;
            } else if (!(presa.getLatitudine().matches(latitudineEdit.getText().toString()))) {
                updated = false;
            } else if (!(presa.getLongitudine().matches(longitudineEdit.getText().toString()))) {
                updated = false;
            }
        }
        return updated;
    }

    /**
     * Moves one number forward. A stored presa is loaded and marked "doing" in memory only. A
     * number with no row gets blank fields and a new Presa, with the number passed in both
     * positions as preparePrese does, that is not stored until saved.
     */
    private void goToNextPresa() {
        numPresaEdit.setText(getNextNumeroPresa(numPresaEdit.getText().toString(), true));
        Presa tmpPresa = innerDb.getPresa(numPresaEdit.getText().toString());
        if ( tmpPresa == null) {
            numDiramazioniEdit.setText("");
            diametroPresaSpinner.setSelection(0);
            latitudineEdit.setText("");
            longitudineEdit.setText("");
            currentPresa = new Presa(0, numPresaEdit.getText().toString(), "doing", numPresaEdit.getText().toString(), getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition()),
                    numDiramazioniEdit.getText().toString(), latitudineEdit.getText().toString(), longitudineEdit.getText().toString());
        } else {
            currentPresa = tmpPresa;
            currentPresa.setStato("doing");
            numDiramazioniEdit.setText(currentPresa.getDiramazioni());
            diametroPresaSpinner.setSelection(getSelezioneDiametro(currentPresa.getDiametroPresa()));
            Log.d("DIAMETRO", currentPresa.getDiametroPresa());
            latitudineEdit.setText(String.valueOf(currentPresa.getLatitudine()));
            longitudineEdit.setText(String.valueOf(currentPresa.getLongitudine()));
        }
    }

    /**
     * Mirror of goToNextPresa, stepping one number back. A presa with no row is again kept only in
     * memory until saved.
     */
    private void goToPreviousPresa() {
        numPresaEdit.setText(getNextNumeroPresa(numPresaEdit.getText().toString(), false));
        Presa tmpPresa = innerDb.getPresa(numPresaEdit.getText().toString());
        if ( tmpPresa == null) {
            numDiramazioniEdit.setText("");
            diametroPresaSpinner.setSelection(0);
            latitudineEdit.setText("");
            longitudineEdit.setText("");
            currentPresa = new Presa(0, numPresaEdit.getText().toString(), "doing", numPresaEdit.getText().toString(), getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition()),
                    numDiramazioniEdit.getText().toString(), latitudineEdit.getText().toString(), longitudineEdit.getText().toString());
        } else {
            currentPresa = tmpPresa;
            currentPresa.setStato("doing");
            numDiramazioniEdit.setText(currentPresa.getDiramazioni());
            diametroPresaSpinner.setSelection(getSelezioneDiametro(currentPresa.getDiametroPresa()));
            latitudineEdit.setText(String.valueOf(currentPresa.getLatitudine()));
            longitudineEdit.setText(String.valueOf(currentPresa.getLongitudine()));
        }
    }

    /**
     * Parses, steps by one and turns the number back into text. Example: "120005" gives "120006"
     * forward and "120004" back. parseInt drops leading zeros, so "0120005" gives "120006"
     * forward.
     */
    private String getNextNumeroPresa(String numeroPresa, boolean next) {
        int num = Integer.parseInt(numeroPresa);
        if (next) {
            num++;
        } else {
            num--;
        }
        return String.valueOf(num);
    }

    /**
     * Presa numbers of a giro are laid out as giro*10000 plus an offset. Example: giro "12" gives
     * 120001, so any number up to 120001 counts as first.
     */
    private boolean isFirst(String numeropresa) {
        boolean isfirst = false;
        int numpres = Integer.parseInt(numeropresa);
        int num = Integer.parseInt(bndl.getString("numerogiro"));
        int num1 = num*10000+1;
        if ( numpres <= num1 ) {
            isfirst = true;
        }
        return isfirst;
    }

    /**
     * Same layout, upper end. Example: giro "12" gives (12+1)*10000-1 = 129999, so 129999 or more
     * counts as last.
     */
    private boolean isLast(String numeropresa) {
        boolean islast = false;
        int numpres = Integer.parseInt(numeropresa);
        int num = Integer.parseInt(bndl.getString("numerogiro"));
        int num1 = (num+1)*10000-1;
        if ( numpres >= num1 ) {
            islast = true;
        }
        return islast;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The arguments are dropped here. prepMisuratori keeps its own copy of the giro number for
        // work still queued.
        bndl = null;
        executorService.shutdown();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    public void onResume() {
        super.onResume();
        initLocalReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops reply handling while paused and calls haltAll on a fresh Connection. The wake lock
        // is released so it is not held while the screen is hidden.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
        Connection db = new Connection();
        db.haltAll();
        if ( wakeLock != null && wakeLock.isHeld() ) {
            lasciaDormire();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.censimento, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the five census actions and false for any other item, leaving those to
        // the rest of the menu handling.
        switch ( item.getItemId() ) {
            case R.id.searchbymat:
                Log.d("Sync", "Pressed");
                searchMisuratoreByMatricola();
                return true;
            case R.id.preselist:
                Log.d("Sync", "Pressed");
                showPreseList();
                return true;
            case R.id.sync:
                Log.d("Sync", "Pressed");
                synchronizeCensimento();
                return true;
            case R.id.finish:
                Log.d("Finish", "Pressed");
                finishCensimento();
                return true;
            case R.id.gotopresa:
                Log.d("Sync", "Pressed");
                goToChoosenPresa();
                return true;
        }
        return false;
    }

    /**
     * Reuses the misuratore search dialog layout with new texts. An empty entry keeps the dialog
     * open with a toast; otherwise selectPresa handles the number and the dialog closes.
     */
    private void goToChoosenPresa() {
        final Dialog ask = new Dialog(ac);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_cercamisuratore);
        final EditText presa = (EditText) ask.findViewById(R.id.dialog_cercamisuratore_matricola_edittext);
        TextView title = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_header_textview);
        title.setText("Ricerca Presa");
        TextView body = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_body_textview);
        body.setText("Inserisci il numero presa da cercare");
        presa.setHint("Numero presa:");
        TextView ok = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presa.getText().toString().matches("")) {
                    Toast.makeText(ac, "Inserisci il numero presa da cercare", Toast.LENGTH_SHORT).show();
                } else {
                    selectPresa(presa.getText().toString());
                    ask.dismiss();
                }
            }
        });
        TextView cancel = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ask.dismiss();
            }
        });
        ask.show();
    }

    /**
     * Accepts numbers from giro*10000 up to, but not including, (giro+1)*10000. Example: giro 12
     * accepts 120000 through 129999. A stored presa is loaded; an unknown one gets blank fields
     * and an unsaved in-memory Presa, as navigation does.
     */
    private void selectPresa(String numpresa) {
        Presa tmpPresa;
        int minPresa = Integer.parseInt(bndl.getString("numerogiro")) * 10000;
        int maxPresa = ( Integer.parseInt(bndl.getString("numerogiro")) +1 ) * 10000;
        if ( Integer.parseInt(numpresa) >= minPresa && Integer.parseInt(numpresa) < maxPresa ) {
            tmpPresa = innerDb.getPresa(numpresa);
            if (tmpPresa == null) {
                Toast.makeText(ac, "Presa ancora da censire", Toast.LENGTH_SHORT).show();
                numPresaEdit.setText(numpresa);
                numDiramazioniEdit.setText("");
                diametroPresaSpinner.setSelection(0);
                latitudineEdit.setText("");
                longitudineEdit.setText("");
                currentPresa = new Presa(0, numPresaEdit.getText().toString(), "doing", numPresaEdit.getText().toString(), getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition()),
                        numDiramazioniEdit.getText().toString(), latitudineEdit.getText().toString(), longitudineEdit.getText().toString());
            } else {
                currentPresa = tmpPresa;
                numPresaEdit.setText(numpresa);
                currentPresa.setStato("doing");
                numDiramazioniEdit.setText(currentPresa.getDiramazioni());
                diametroPresaSpinner.setSelection(getSelezioneDiametro(currentPresa.getDiametroPresa()));
                Log.d("DIAMETRO", currentPresa.getDiametroPresa());
                latitudineEdit.setText(String.valueOf(currentPresa.getLatitudine()));
                longitudineEdit.setText(String.valueOf(currentPresa.getLongitudine()));
            }
        } else {
            Toast.makeText(ac, "La presa inserita è fuori dal range di prese per questo giro", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows only the misuratori assigned to the current presa in a popup. With none, a toast is
     * shown instead.
     */
    private void showPreseList() {
        ArrayList<MisuratoreCensimento> list = getAssignedMisuratoriList(currentPresa.getNumeroPresa());
        if (list.size() < 1) {
            Toast.makeText(ac, "Nessun misuratore assegnato alla presa " + currentPresa.getNumeroPresa(), Toast.LENGTH_SHORT).show();
        } else {
            popiPrese = new PopListaPrese(ac, list);
            popiPrese.show();
        }
    }

    /**
     * The dialog stays open on empty input. Otherwise searchMisuratore runs on the text and the
     * dialog closes.
     */
    private void searchMisuratoreByMatricola() {

        final Dialog ask = new Dialog(ac);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_cercamisuratore);
        final EditText matricola = (EditText) ask.findViewById(R.id.dialog_cercamisuratore_matricola_edittext);
        TextView ok = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (matricola.getText().toString().equals("")) {
                    Toast.makeText(ac, "Inserisci la matricola o parte della matricola del misuratore da cercare", Toast.LENGTH_SHORT).show();
                } else {
                    searchMisuratore(matricola.getText().toString());
                    ask.dismiss();
                }
            }
        });
        TextView cancel = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ask.dismiss();
            }
        });
        ask.show();

    }

    /**
     * Exact count of list entries assigned to numPresa. The save handler compares it with the
     * branch count.
     */
    private int getAssignedMisuratoriToPresa(String numPresa) {
        int count = 0;
        int c = misuratoriCensimentoAdapter.getCount();
        for ( int i=0; i<c; i++ ) {
            if ( misuratoriCensimentoAdapter.getItem(i).getNumeroPresa().equals(numPresa) ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the matching entries themselves, in list order, for the presa popup.
     */
    private ArrayList<MisuratoreCensimento> getAssignedMisuratoriList (String numpresa) {
        ArrayList<MisuratoreCensimento> mislist = new ArrayList<>();
        int c = misuratoriCensimentoAdapter.getCount();
        for ( int i=0; i<c; i++ ) {
            if ( misuratoriCensimentoAdapter.getItem(i).getNumeroPresa().equals(numpresa) ) {
                mislist.add(misuratoriCensimentoAdapter.getItem(i));
            }
        }
        return mislist;
    }

    /**
     * Case-insensitive substring search over matricola. Example: "ab" matches "XAB12". No hits, or
     * a first hit whose matricola is empty, gives a "Misuratore inesistente" toast; otherwise all
     * hits go to a popup whose pick returns through a broadcast.
     */
    private void searchMisuratore(String matricola) {
        int i;
        int c = misuratoriCensimentoAdapter.getCount();
        MisuratoreCensimento tmpComp;
        ArrayList<MisuratoreCensimento> tmpList = new ArrayList<>();
        for ( i=0; i<c; i++ ) {
            tmpComp = misuratoriCensimentoAdapter.getItem(i);
            if ( tmpComp.getMatricolaMisuratore().toLowerCase().contains(matricola.toLowerCase()) ) {
                tmpList.add(tmpComp);
            }
        }
        if ( tmpList.size() < 1 ||  tmpList.get(0).getMatricolaMisuratore().equals("") ) {
            Toast.makeText(ac, "Misuratore inesistente", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("Matricola", tmpList.get(0).getMatricolaMisuratore());
            popi = new PopSearchMisuratori(ac, tmpList);
            popi.show();
        }
    }

    /**
     * Exact matricola match, used after a pick from a popup. The list scrolls to that entry, or a
     * toast is shown when it is missing.
     */
    private void scrollToMisuratore(String matricola) {
        int i = 0;
        int c = misuratoriCensimentoAdapter.getCount();
        while(i<c) {
            if ( misuratoriCensimentoAdapter.getItem(i).getMatricolaMisuratore().equals(matricola) ) {
                break;
            } else {
                i++;
            }
        }
        if (i >= c) {
            Toast.makeText(ac, "Misuratore inesistente", Toast.LENGTH_SHORT).show();
        } else {
            misuratoriList.setSelection(i);
        }
    }

    /**
     * Closing requires the census state "synchronized", which only a successful sync reply sets.
     * The reply is handled in the FINISH_CENSIMENTO branch of the receiver.
     */
    private void finishCensimento() {
        if (!currentCensimento.getStatoCensimento().matches("synchronized")) {
            Toast.makeText(ac, "Prima di terminare il censimento è necessario sincronizzarlo con il database", Toast.LENGTH_LONG).show();
        } else {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("action", "finishCensimento");
            hm.put("numerogiro", bndl.getString("numerogiro"));
            hm.put("codiceoperatore", pref.getLastOperatore());
            Connection db = new Connection(hm, "MobilityControl.php", ac, FINISH_CENSIMENTO, true);
            db.setDialogString("Chiusura censimento in corso...");
            db.go();
        }
    }

    /**
     * Sends every presa and assigned misuratore of the giro not yet marked "synchronized", as
     * indexed keys plus a count. Example: with three prese where only the second is synchronized,
     * the first and third go as presa0 and presa1 with presecount "2".
     */
    private void synchronizeCensimento() {
        HashMap<String, String> hm = new HashMap<>();
        Presa tmpPresa;
        MisuratoreCensimento misuratore;
        ArrayList<Presa> prese = innerDb.getPreseList(bndl.getString("numerogiro"));
        ArrayList<MisuratoreCensimento> misuratori = innerDb.getMisuratoriCensimentoList(bndl.getString("numerogiro"));
        int i=0;
        int c = prese.size();
        int d=0;
        while (i<c) {
            tmpPresa = prese.get(i);
            if ( !tmpPresa.getStato().matches("synchronized") ) {
                hm.put("presa"+d, tmpPresa.getNumeroPresa());
                hm.put("diramazioni"+d, tmpPresa.getDiramazioni());
                hm.put("diametro"+d, tmpPresa.getDiametroPresa());
                hm.put("latitudine"+d, tmpPresa.getLatitudine());
                hm.put("longitudine"+d, tmpPresa.getLongitudine());
                // The row is marked synchronized only when the server answers success.
                d++;
            }
            i++;
        }
        hm.put("presecount", String.valueOf(d));
        i=0;
        int p=0;
        c = misuratori.size();
        while (i<c) {
            misuratore = misuratori.get(i);
            // Entries whose presa number is the text "null" are left out, together with entries
            // already synchronized, so misuratoricount counts only those sent.
            if ( !misuratore.getNumeroPresa().matches("null") && !misuratore.getStato().matches("synchronized") ) {
                hm.put("misuratore" + p, misuratore.getMatricolaMisuratore());
                hm.put("presamisuratore" + p, misuratore.getNumeroPresa());
                p++;
            }
            i++;
        }
        hm.put("misuratoricount", String.valueOf(p));
        hm.put("action", "synchronizeCensimento");
        // The giro comes from currentCensimento here, while the presa and misuratori lists above
        // are read by the bundle's giro.
        hm.put("numerogiro", currentCensimento.getGiroCensimento());
        Connection db = new Connection(hm, "MobilityControl.php", ac, SYNCHRONIZE_CENSIMENTO, true);
        db.setDialogString("Sincronizzazione censimento con il database online in corso...");
        db.go();
        // The lock is released by the success and volleyerror replies, the
        // connection-not-available broadcast or onPause.
        tieniSveglio();
    }

    /**
     * Takes a full wake lock with no timeout, releasing a previous one first. It stays held until
     * lasciaDormire releases it, which happens on the response paths and in onPause.
     */
    private void tieniSveglio() {
        lasciaDormire();
        powerManager = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SynchronizingCensimento");
        wakeLock.acquire();
        Log.d("Wake", "aquired");
    }

    /**
     * Safe to call with no lock or one already released, which tieniSveglio relies on before
     * taking a new one.
     */
    private void lasciaDormire() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        Log.d("Wake", "released");
    }

    /**
     * Used when the server reports no prese for the giro. The first presa becomes giro*10000+1
     * with blank data. It is stored right away and recorded as ultimaPresa, so a later continue
     * finds it.
     */
    private void prepareFreshPrese() {
        numPresaEdit.setText(getNumeroPresa(bndl.getString("numerogiro")));
        diametroPresaSpinner.setSelection(0);
        numDiramazioniEdit.setText("");
        latitudineEdit.setText("");
        longitudineEdit.setText("");
        currentPresa = new Presa(0, numPresaEdit.getText().toString(), "doing", numPresaEdit.getText().toString(), getDiametroSelezione(diametroPresaSpinner.getSelectedItemPosition()),
                numDiramazioniEdit.getText().toString(), latitudineEdit.getText().toString(), longitudineEdit.getText().toString());
        currentCensimento = innerDb.getCensimento(bndl.getString("numerogiro"));
        currentCensimento.setUltimaPresa(currentPresa.getNumeroPresa());
        innerDb.addPresa(currentPresa);
        innerDb.updateCensimento(currentCensimento);
    }

    /**
     * Stores each server presa, inserting or updating by cnpresanew. Every element is "done"
     * except the last, which is "doing" and becomes the current presa. Example: three elements
     * give two "done" rows and the third shown for editing. An element that fails to parse is
     * skipped, leaving presa holding the previous one.
     */
    private void preparePrese(JSONArray prese) {
        int i=0;
        int c=prese.length();
        JSONObject tmpObj;
        Presa presa = null;
        Log.d("preparePrese", "Starting..." );
        while(i<c) {
            try {
                tmpObj = prese.getJSONObject(i);
                if ( i==c-1 ) {
                    presa = new Presa(0, tmpObj.getString("cnpresanew"), "doing", tmpObj.getString("cnpresanew"), tmpObj.getString("diametropresa"), tmpObj.getString("diramazioni"), tmpObj.getString("latitudine"), tmpObj.getString("longitudine"));
                } else {
                    presa = new Presa(0, tmpObj.getString("cnpresanew"), "done", tmpObj.getString("cnpresanew"), tmpObj.getString("diametropresa"), tmpObj.getString("diramazioni"), tmpObj.getString("latitudine"), tmpObj.getString("longitudine"));
                }
                if (innerDb.getPresa(presa.getCnPresaNew()) != null) {
                    innerDb.updatePresa(presa);
                } else {
                    innerDb.addPresa(presa);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            i++;
        }
        numPresaEdit.setText(presa.getNumeroPresa());
        diametroPresaSpinner.setSelection(getSelezioneDiametro(presa.getDiametroPresa()));
        numDiramazioniEdit.setText(presa.getDiramazioni());
        latitudineEdit.setText(String.valueOf(presa.getLatitudine()));
        longitudineEdit.setText(String.valueOf(presa.getLongitudine()));
        currentPresa =  presa;
        currentPresa.setStato("doing");
        // The census row is reread and its ultimaPresa set so a later continue resumes at the last
        // server presa.
        currentCensimento = innerDb.getCensimento(bndl.getString("numerogiro"));
        currentCensimento.setUltimaPresa(currentPresa.getNumeroPresa());
        innerDb.updateCensimento(currentCensimento);
    }

    /**
     * First presa number of a giro. Example: "12" gives 12*10000+1 = 120001.
     */
    private String getNumeroPresa(String numerogiro) {
        int num = Integer.parseInt(numerogiro);
        int num1 = num*10000+1;
        return String.valueOf(num1);
    }

    /**
     * Maps a stored diameter to a spinner position: "20" to 0, "15" to 1, "25" to 2, "32" to 3,
     * "40" to 4 and "50" to 5. Any other text, including empty, falls back to 0.
     */
    private int getSelezioneDiametro(String diametroPresa) {
        int diam = 0;
        if ( diametroPresa.matches("20") ) {
            diam = 0;
        } else if (diametroPresa.matches("15")) {
            diam = 1;
        } else if (diametroPresa.matches("25")) {
            diam = 2;
        } else if (diametroPresa.matches("32")) {
            diam = 3;
        } else if (diametroPresa.matches("40")) {
            diam = 4;
        } else if (diametroPresa.matches("50")) {
            diam = 5;
        }
        return diam;
    }

    /**
     * Inverse of getSelezioneDiametro. Positions outside 0..5 give "20", so a round trip of
     * unknown text ends at "20".
     */
    private String getDiametroSelezione(int selezione) {
        String diametro = "";
        switch (selezione) {
            case 0:
                diametro = "20";
                break;
            case 1:
                diametro ="15";
                break;
            case 2:
                diametro = "25";
                break;
            case 3:
                diametro = "32";
                break;
            case 4:
                diametro ="40";
                break;
            case 5:
                diametro = "50";
                break;
            default:
                diametro = "20";
        }
        return diametro;
    }

    /**
     * Assigns a misuratore to the shown presa once a branch count is entered and a branch is free.
     * Example: 2 branches with 2 assigned is refused. The entry gets the presa number and
     * "tobesynchronized", so the next sync sends it. The census's ultimoProgressivo is set to its
     * progressivo.
     */
    private void assegnaPresa(String matricolamisuratore) {
        if (numDiramazioniEdit.getText().toString().matches("")) {
            Toast.makeText(ac, "Indicare il numero di diramazioni della presa prima di assegnare un misuratore", Toast.LENGTH_LONG).show();
        } else {
            if (noMoreDiramazioni()) {
                Toast.makeText(ac, "Tutte le diramazioni per questa presa sono state assegnate", Toast.LENGTH_LONG).show();
            } else {
                int c = misuratoriCensimentoAdapter.getCount();
                int i = 0;
                MisuratoreCensimento tmp = null;
                while (i < c) {
                    tmp = misuratoriCensimentoAdapter.getItem(i);
                    if (tmp.getMatricolaMisuratore().matches(matricolamisuratore)) {
                        break;
                    } else {
                        i++;
                    }
                }
                tmp.setNumeroPresa(numPresaEdit.getText().toString());
                tmp.setStato("tobesynchronized");
                innerDb.updateMisuratoreCensimento(tmp);
                misuratoriCensimentoAdapter.getItem(i).setNumeroPresa(numPresaEdit.getText().toString());
                misuratoriCensimentoAdapter.notifyDataSetChanged();
                currentCensimento.setUltimoProgressivo(tmp.getProgressivo());
                innerDb.updateCensimento(currentCensimento);
            }
        }
    }

    /**
     * Detaches a misuratore. The stored row gets "000000000000" and state "nopresa", and the list
     * item gets "null", so the counting methods stop matching it to any presa. ultimoProgressivo
     * is moved to this entry as on assignment.
     */
    private void rimuoviPresa(String matricolamisuratore) {
        int c = misuratoriCensimentoAdapter.getCount();
        int i= 0;
        MisuratoreCensimento tmp = null;
        while (i<c) {
            tmp = misuratoriCensimentoAdapter.getItem(i);
            if ( tmp.getMatricolaMisuratore().matches( matricolamisuratore) ) {
                break;
            } else {
                i++;
            }
        }
        tmp.setNumeroPresa("000000000000");
        tmp.setStato("nopresa");
        innerDb.updateMisuratoreCensimento(tmp);
        misuratoriCensimentoAdapter.getItem(i).setNumeroPresa("null");
        misuratoriCensimentoAdapter.notifyDataSetChanged();
        currentCensimento.setUltimoProgressivo(tmp.getProgressivo());
        innerDb.updateCensimento(currentCensimento);
    }

    /**
     * Uses >= where tooManyMisuratoriForDiramazioni uses >. With 3 branches and 3 assigned, no new
     * assignment is allowed, yet saving is still accepted.
     */
    private boolean noMoreDiramazioni() {
        boolean noMore = false;
        int p = 0;
        int c = misuratoriCensimentoAdapter.getCount();
        for ( int i=0; i<c; i++ ) {
            if (misuratoriCensimentoAdapter.getItem(i).getNumeroPresa().matches(currentPresa.getNumeroPresa())) {
                p++;
            }
        }
        if ( p >= Integer.parseInt(numDiramazioniEdit.getText().toString()) ) {
            noMore = true;
        }
        return noMore;
    }

    /**
     * One receiver dispatches on the action. Results come as a "result" extra ("success", "busy"
     * or "volleyerror"), with the body as a JSON "response" string. A malformed body is caught
     * below and only logged.
     */
    private void initLocalReceiver() {
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject response;
                HashMap params;
                String action = intent.getAction();
                Log.d("BRECEIVER", action);

                Log.d("BROADCAST", "Ricevuto intent: " + intent.getAction());
                try {
                    // A successful new census sets the giro label, builds prese from the reply (or
                    // a fresh first presa), then starts the background misuratori load. setMax
                    // runs right after on the main thread, before any posted progress update.
                    if ( action.equals(NUOVOCENSIMENTO_RESPONSE)) {
                        String responseResult = intent.getStringExtra("result");
                        Log.d("NUOVOCENSIMENTO", "Success");
                        if ( responseResult.matches("success")) {
                            response = new JSONObject(intent.getStringExtra("response"));
                            numGiroLabel.setText("Giro: " + bndl.getString("numerogiro"));
                            JSONArray utenti = response.getJSONArray("utenti");
                            Log.d("UTENTI", String.valueOf(utenti.opt(0)));
                            if ( response.getString("statusprese").matches("noprese") ) {
                                prepareFreshPrese();
                            } else {
                                JSONArray prese = response.getJSONArray("prese");
                                preparePrese(prese);
                            }
                            prepMisuratori(utenti);
                            pBar.setMax(utenti.length());
                            Log.d("MaxProgress", pBar.getMax() + "");
                        } else if ( responseResult.matches("busy") ) {
                            response = new JSONObject(intent.getStringExtra("response"));
                            Censimento cens = innerDb.getCensimento(bndl.getString("numerogiro"));
                            innerDb.removeCensimento(cens);
                            Toast.makeText(ac, "Il censimento per il giro " + bndl.getString("numerogiro") + " è già in corso, eseguito dall'operatore n° " + response.getString("codiceoperatore") + " (" + response.getString("descrizione") + ")", Toast.LENGTH_LONG).show();
                            ac.onBackPressed();
                            lasciaDormire();
                        } else if ( responseResult.matches("volleyerror") ) {
                            // Network failure while preparing. The local census is removed and the
                            // screen left, so a retry starts over.
                            Censimento cens = innerDb.getCensimento(bndl.getString("numerogiro"));
                            innerDb.removeCensimento(cens);
                            Toast.makeText(ac, "Connessione al database fallita. Si prega di riprovare", Toast.LENGTH_LONG).show();
                            ac.onBackPressed();
                            lasciaDormire();
                        }
                    } else if ( action.matches(SEARCH_MISURATORE) ) {
                        String matricolamisuratore = intent.getStringExtra("matricolamisuratore");
                        scrollToMisuratore(matricolamisuratore);
                    } else if ( action.matches(ASSEGNA_MISURATORE)) {
                        String matricolamisuratore = intent.getStringExtra("matricolamisuratore");
                        assegnaPresa(matricolamisuratore);
                    } else if ( action.matches("it.proxima.prowebmobilityteam.coordinate.dismiss")) {
                        localizationDialog = null;
                    }else if ( action.matches("it.proxima.prowebmobilityteam.coordinate")) {
                        // The picked position fills the fields, currentPresa and Pref, the last
                        // stored in Pref being offered for the next presa without coordinates. A
                        // missing extra reads as 0.
                        latitudineEdit.setText(String.valueOf(intent.getDoubleExtra("latitudine", 0)));
                        longitudineEdit.setText(String.valueOf(intent.getDoubleExtra("longitudine", 0)));
                        currentPresa.setLatitudine(String.valueOf(intent.getDoubleExtra("latitudine", 0)));
                        currentPresa.setLongitudine(String.valueOf(intent.getDoubleExtra("longitudine", 0)));
                        pref.setLastLatitude(String.valueOf(intent.getDoubleExtra("latitudine", 0)));
                        pref.setLastLongitude(String.valueOf(intent.getDoubleExtra("longitudine", 0)));
                        localizationDialog = null;
                    } else if ( action.matches(RIMUOVI_MISURATORE)) {
                        String matricolamisuratore = intent.getStringExtra("matricolamisuratore");
                        rimuoviPresa(matricolamisuratore);
                    } else if (action.matches(SYNCHRONIZE_CENSIMENTO)) {
                        String responseResult = intent.getStringExtra("result");
                        // The count and key names in params are the ones synchronizeCensimento
                        // wrote, so each sent row is looked up again by its key.
                        if ( responseResult.matches("success") ) {
                            response = new JSONObject(intent.getStringExtra("response"));
                            params = (HashMap) intent.getSerializableExtra("params");
                            // What the request carried is now on the server, so it is marked synchronized.
                            for (int d = 0; d < Integer.parseInt((String) params.get("presecount")); d++) {
                                Presa sent = innerDb.getPresa((String) params.get("presa" + d));
                                sent.setStato("synchronized");
                                innerDb.updatePresa(sent);
                            }
                            for (int p = 0; p < Integer.parseInt((String) params.get("misuratoricount")); p++) {
                                MisuratoreCensimento sent = innerDb.getMisuratoreCensimento((String) params.get("misuratore" + p));
                                sent.setStato("synchronized");
                                innerDb.updateMisuratoreCensimento(sent);
                            }
                            Toast.makeText(ac, "Sincronizzazzione avvenuta con successo", Toast.LENGTH_SHORT).show();
                            lasciaDormire();
                            // The census is marked synchronized only after all rows, which
                            // finishCensimento requires before it can close it.
                            currentCensimento.setStatoCensimento("synchronized");
                            innerDb.updateCensimento(currentCensimento);
                        } else if ( responseResult.matches("volleyerror") ) {
                            Toast.makeText(ac, "Connessione al database fallita. Si prega di riprovare", Toast.LENGTH_LONG).show();
                            lasciaDormire();
                        }
                    } else if (action.matches("it.proxima.prowebmobilityteam.connection.notavailable")) {
                        // Nothing was sent, so the lock taken for the request is released.
                        lasciaDormire();
                    } else if (action.equals(PRESE_SELECTED_MISURATORE)) {
                        String matricola = intent.getStringExtra("matricolamisuratore");
                        scrollToMisuratore(matricola);
                    } else if (action.matches(FINISH_CENSIMENTO)) {
                        // Any result other than "success" keeps the screen and the census state as
                        // they are.
                        if (!intent.getStringExtra("result").matches("success")) {
                            Toast.makeText(ac, "Chiusura del censimento non riuscita. Si prega di riprovare", Toast.LENGTH_LONG).show();
                            return;
                        }
                        response = new JSONObject(intent.getStringExtra("response"));
                        Toast.makeText(ac, "Censimento terminato. E' ora possibile rimuoverlo", Toast.LENGTH_SHORT).show();
                        // Marks the census closed and resets the Pref position to "not found", so
                        // the next census does not reuse it, then leaves the screen.
                        currentCensimento.setStatoCensimento("oversynchronized");
                        innerDb.updateCensimento(currentCensimento);
                        pref.setLastLongitude("not found");
                        pref.setLastLatitude("not found");
                        ac.onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Registration follows creation, so the filters below always attach to this new receiver.
        restoreBroadCastIntents();
    }

    /**
     * The same receiver is registered once per action. Unregistering it in onPause removes all
     * nine filters at once.
     */
    private void restoreBroadCastIntents() {
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.coordinate"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.coordinate.dismiss"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(ASSEGNA_MISURATORE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(RIMUOVI_MISURATORE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(SYNCHRONIZE_CENSIMENTO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(FINISH_CENSIMENTO));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(SEARCH_MISURATORE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(PRESE_SELECTED_MISURATORE));
        Log.d("BROADCAST", "Intent registrati correttamente");
    }

    /**
     * Shows the progress bar and hands the parsed entries to the worker thread. There each
     * misuratore is stored by matricola, inserted or updated, and progress is posted back. The
     * last post rebuilds the list from InnerDb.
     */
    private void prepMisuratori(JSONArray utenti) {
        pBar.setProgress(0);
        pBarLabel.setText("Caricamento misuratori in corso (0%)");
        pBar.setVisibility(View.VISIBLE);
        pBarLabel.setVisibility(View.VISIBLE);
        Log.d("PrepMisuratori", "Caricamento misuratori...");
        // Kept here, since onDestroy clears bndl while the load may still be running.
        final String numeroGiro = bndl.getString("numerogiro");

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject tmpObj;
                int i=0;
                // Kept final so the posted progress runnable can show the total.
                final int c = utenti.length();
                while(i<c) {
                    try {
                        tmpObj = utenti.getJSONObject(i);
                        // Every entry starts in state "new" with the giro copied above. An entry
                        // that fails to parse is logged and skipped, with no progress update for
                        // it.
                        MisuratoreCensimento misuratore = new MisuratoreCensimento(tmpObj.getString("matricolamisuratore"), numeroGiro, tmpObj.getString("progressivo"), tmpObj.getString("ututent"), tmpObj.getString("utposiz"), tmpObj.getString("numeropresa"), "new", tmpObj.getString("indirizzo"));
                        if ( innerDb.getMisuratoreCensimento(misuratore.getMatricolaMisuratore()) != null ) {
                            innerDb.updateMisuratoreCensimento(misuratore);
                        } else {
                            innerDb.addMisuratoreCensimento(misuratore);
                        }
                        // Progress is one-based. Example: 50 entries show "10/50" after the tenth
                        // is stored.
                        final int progress = i+1;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pBar.setProgress(progress);
                                pBarLabel.setText("Caricamento misuratori in corso (" + progress + "/" + c + ")");
                            }
                        });
                    } catch (JSONException e) {
                        Log.d("PrepMisuratori", "errorecazzo", e);
                    }
                    i++;
                }
                // Posted after the loop, so it runs after every progress update. The list is
                // reread from InnerDb rather than taken from the parsed objects, then the bar is
                // hidden and the wake lock taken for the request is released.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<MisuratoreCensimento> lista = innerDb.getMisuratoriCensimentoList(numeroGiro);
                        misuratoriCensimentoAdapter.clear();
                        misuratoriCensimentoAdapter.addAll(lista);
                        misuratoriCensimentoAdapter.notifyDataSetChanged();
                        if ( pDiag != null && pDiag.isShowing() ) {
                            pDiag.dismiss();
                        }
                        pBar.setVisibility(View.GONE);
                        pBarLabel.setVisibility(View.GONE);
                        lasciaDormire();
                    }
                });

            }
        });
    }

    /**
     * Runs on the main thread. It handles the new-census reply like the broadcast branch, but
     * takes the result and body from the event's response JSON.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent connectionEvent) {
        Log.d("NUOVOCENSIMENTO", "Success");
        try {
            if ( connectionEvent.action.equals(NUOVOCENSIMENTO_RESPONSE)) {
                String responseResult = connectionEvent.response.getString("result");
                Log.d("NUOVOCENSIMENTO", "Success");
                if ( responseResult.matches("success")) {
                    numGiroLabel.setText("Giro: " + bndl.getString("numerogiro"));
                    JSONArray utenti = connectionEvent.response.getJSONArray("utenti");
                    Log.d("UTENTI", String.valueOf(utenti.opt(0)));
                    if ( connectionEvent.response.getString("statusprese").matches("noprese") ) {
                        prepareFreshPrese();
                    } else {
                        JSONArray prese = connectionEvent.response.getJSONArray("prese");
                        preparePrese(prese);
                    }
                    prepMisuratori(utenti);
                    pBar.setMax(utenti.length());
                    Log.d("MaxProgress", pBar.getMax() + "");
                } else if ( responseResult.matches("busy") ) {
                    Censimento cens = innerDb.getCensimento(bndl.getString("numerogiro"));
                    innerDb.removeCensimento(cens);
                    Toast.makeText(ac, "Il censimento per il giro " + bndl.getString("numerogiro") + " è già in corso, eseguito dall'operatore n° " + connectionEvent.response.getString("codiceoperatore") + " (" + connectionEvent.response.getString("descrizione") + ")", Toast.LENGTH_LONG).show();
                    ac.onBackPressed();
                    lasciaDormire();
                } else if ( responseResult.matches("volleyerror") ) {
                    Censimento cens = innerDb.getCensimento(bndl.getString("numerogiro"));
                    innerDb.removeCensimento(cens);
                    Toast.makeText(ac, "Connessione al database fallita. Si prega di riprovare", Toast.LENGTH_LONG).show();
                    ac.onBackPressed();
                    lasciaDormire();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Other components close the search or presa popup by posting a TickEvent with
     * "closesearchpopup" or "closepresepopup".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTickEvent(TickEvent event) {
        if ( event.action.matches("closesearchpopup")) {
            if ( popi!=null && popi.isShowing()) {
                popi.dismiss();
            }
        } else if (event.action.matches("closepresepopup")) {
            if ( popiPrese!=null && popiPrese.isShowing()) {
                popiPrese.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onStop, which runs before super so events
        // stop before the fragment stops.
        EventBus.getDefault().register(this);
        Log.d("EVENTBUS", "REGISTERED");
        Log.d("REGISTERED", String.valueOf(EventBus.getDefault().isRegistered(this)));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
