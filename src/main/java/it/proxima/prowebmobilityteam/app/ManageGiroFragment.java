/*
 * Runs the reading screen for one giro: it loads the giro and its utenze from InnerDb, narrows
 * them through ItemFilter by the giro's stored filtro, and shows one utenza at a time via
 * selectUtenza, where tentativi with a reading, causale and photo are added. Saving writes
 * tentativi and utenza to InnerDb, may set a ripasso or open PrinterDialog, then moves on to the
 * next utenza. Sync, reset and finish send requests through Connection, and their replies arrive
 * as local broadcasts to mainBR, which is registered only between onResume and onPause. Shared
 * state is currentUtenza, utenzaPosition in listaFiltrataUtenze, the pending photo fields and a
 * wake lock.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageGiroFragment extends Fragment implements Filterable{
	private AppCompatActivity ac;
	private Pref pref;
	private InnerDb innerDb;
	private LinearLayout infoLinear;
	private BroadcastReceiver mainBR;
	private Bundle bndl;
	/**
	 * The utenze currently browsed. publishResults replaces it with the filtered subset of
	 * listaUtenze, and navigation, both searches, the list popup, GoSync and PostSyncro all index
	 * or walk this list.
	 */
	private ArrayList<UtenzaGiro> listaFiltrataUtenze;
	private ArrayList<Causale> listaCausali;
	/**
	 * Every utenza of the giro, assigned once in initialize and never filtered; ItemFilter starts
	 * from it, and existRipassi, existDafare, canFinish and doReset look at the whole giro through
	 * it.
	 */
	private ArrayList<UtenzaGiro> listaUtenze;
	private ListView tentativiListview;
	private TentativiLetturaAdapter tentativiAdapter;
	/**
	 * The giro being worked; its filtro, stato and ultimoUtente are changed here and then written
	 * back with innerDb.updateGiro.
	 */
	private Giro goingGiro;
	/**
	 * The utenza shown on screen, set only by selectUtenza; saving, validation and the broadcast
	 * handlers all act on it.
	 */
	private UtenzaGiro currentUtenza;
	private TextView aggiungiTentativo;
	/**
	 * Path and time of the photo for the next tentativo, filled by the choosenphoto broadcast with
	 * result newtentativo. everythingReady requires the path, and addTentativo and selectUtenza
	 * clear both fields.
	 */
	private String currentTentativoPhoto;
	private String currentDateTimePhoto;
	private int cartolinaIdTentativoInnerDb;
	private SurfaceView cameraSurface;
	private TextView sfere;
	private TextView ragioneSociale, utPosiz, address, matricolaContatore, calibro;
	private EditText note;
	private EditText ubicazione;
	private TextView lastLettura, dataLastLettura, minPreText, maxPreText, redMessages;
	private EditText nuovaLettura;
	private ImageView scattaPhoto;
	private Spinner accessibilitaSpinner;
	private EditText causaleCodice;
	private Spinner causaleDescrizione;
	private TextView salvaTutto;
	private ScrollView mainScroll;
	private TextView currentGiro, currentProgressivo;
	private ImageView nextArrow, previousArrow;
	private TextView nextLabel, previousLabel;
	/**
	 * Index of currentUtenza in listaFiltrataUtenze, used to find neighbours and to tell the first
	 * and last positions apart.
	 */
	private int utenzaPosition;
	private SpinnerAdapterCausali spinnerCausaliAdapter;
	private boolean printCartolina;
	private ListaUtenzePopup lipup;
	private PowerManager powerManager;
	/**
	 * Held from the start of a sync or finish request until its reply or a connection failure,
	 * through tieniSveglio and lasciaDormire.
	 */
	private PowerManager.WakeLock wakeLock;
	private ProgressDialog pDiag;
	private ScattaPhotoDialog scattaDialog;
	/**
	 * Non-null once a save has opened the printer dialog for the current utenza; that save then
	 * does not advance by itself and waits for the printer.closed broadcast. selectUtenza resets
	 * it to null.
	 */
	private PrinterDialog printerDialog;
	/**
	 * The single ItemFilter instance returned by getFilter, so every filter call shares its
	 * filterString field.
	 */
	private ItemFilter mFilter = new ItemFilter();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// Locks the screen to portrait while this fragment exists; onDestroy sets the orientation
		// back to unspecified.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return inflater.inflate(R.layout.fragment_manage_giro, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ac = (AppCompatActivity) getActivity();
		// Pref and InnerDb must exist before initialize, which reads the giro and its utenze at
		// once; the arguments must carry numerogiro and ultimautenza.
		pref = new Pref(ac);
		innerDb = new InnerDb(ac);
		setHasOptionsMenu(true);
		bndl = getArguments();
		initialize();
	}
	
	private void initialize(){
		ac.getSupportActionBar().setDisplayShowTitleEnabled(true);
		ac.getSupportActionBar().setTitle("Giro Normale");
		mainScroll = (ScrollView) getView().findViewById(R.id.manage_giro_mainscroll_scrollview);
		previousLabel = (TextView) getView().findViewById(R.id.manage_giro_previous_utente_label);
		nextLabel = (TextView) getView().findViewById(R.id.manage_giro_next_utente_label);
		previousArrow = (ImageView) getView().findViewById(R.id.manage_giro_previous_arrow_imageview);
		nextArrow = (ImageView) getView().findViewById(R.id.manage_giro_next_arrow_imageview);
		currentGiro = (TextView) getView().findViewById(R.id.manage_giro_numero_giro);
		currentProgressivo = (TextView) getView().findViewById(R.id.manage_giro_progressivo_utenza);
		ragioneSociale = (TextView) getView().findViewById(R.id.manage_giro_ragionesociale);
		utPosiz = (TextView) getView().findViewById(R.id.manage_giro_utposiz);
		address = (TextView) getView().findViewById(R.id.manage_giro_indirizzo);
		matricolaContatore = (TextView) getView().findViewById(R.id.manage_giro_matricola_contatore);
		accessibilitaSpinner = (Spinner) getView().findViewById(R.id.manage_giro_accessibilita_spinner);
		infoLinear = (LinearLayout) getView().findViewById(R.id.manage_giro_utenza_info_linearlayout);
		note = (EditText) getView().findViewById(R.id.manage_giro_note_edittext);
		ubicazione = (EditText) getView().findViewById(R.id.manage_giro_ubicazione_edittext);
		lastLettura = (TextView) getView().findViewById(R.id.manage_giro_ultimalettura_textview);
		dataLastLettura = (TextView) getView().findViewById(R.id.manage_giro_dataultimalettura_textview);
		minPreText = (TextView) getView().findViewById(R.id.manage_giro_minpre_textview);
		maxPreText = (TextView) getView().findViewById(R.id.manage_giro_maxpre_textview);
		redMessages = (TextView) getView().findViewById(R.id.manage_giro_redmessages_textview);
		nuovaLettura = (EditText) getView().findViewById(R.id.manage_giro_nuovalettura_edittext);
		scattaPhoto = (ImageView) getView().findViewById(R.id.manage_giro_scattaphoto_imageview);
		causaleCodice = (EditText) getView().findViewById(R.id.manage_giro_causale_edittext);
		causaleDescrizione = (Spinner) getView().findViewById(R.id.manage_giro_causale_spinner);
		salvaTutto = (TextView) getView().findViewById(R.id.manage_giro_salvatutto_textview);
		aggiungiTentativo = (TextView) getView().findViewById(R.id.manage_giro_aggiungitentativo_textview);
		// Tapping the progressivo label opens a dialog that only rewrites the label text. The
		// value reaches the utenza on save, where the text after the 13-character prefix is
		// stored, and changesMade compares that same text.
		currentProgressivo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog newprog = new Dialog(ac);
				newprog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				newprog.setContentView(R.layout.dialog_nuovoprogressivo);
				final EditText numgiro = (EditText) newprog.findViewById(R.id.dialog_nuovoprogressivo_numero_edittext);
				TextView ok = (TextView) newprog.findViewById(R.id.dialog_nuovoprogressivo_confirm);
				ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty entry is refused with a toast and the dialog stays open.
						if(numgiro.getText().toString().matches(""))
							Toast.makeText(ac, "Inserisci il nuovo numero progressivo desiderato", Toast.LENGTH_LONG).show();
						else{
							currentProgressivo.setText("Progressivo: " + numgiro.getText().toString());
							Log.d("PROGRY", "Choosen: " + numgiro.getText().toString());
							newprog.dismiss();
						}
					}
				});
				TextView cancel = (TextView) newprog.findViewById(R.id.dialog_nuovoprogressivo_cancel);
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						newprog.dismiss();
					}
				});
				newprog.show();
			}
		});
		printCartolina = false;
		// Colours the info block by accessibility position 0, 1 or 2. Positions are saved as
		// position plus 1, so position 2 stores access 3.
		accessibilitaSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0)
					infoLinear.setBackgroundResource(R.drawable.back_giro_information);
				else if(position == 1)
					infoLinear.setBackgroundColor(Color.parseColor("#FFDBDB"));
				else if(position == 2)
					infoLinear.setBackgroundColor(Color.parseColor("#FFF06F"));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The giro is looked up by the number from the arguments and the last operatore from Pref;
		// both utenza lists come from the same innerDb query on it.
		goingGiro = innerDb.getGiro(bndl.getString("numerogiro"), pref.getLastOperatore());
		listaUtenze = innerDb.getListaUtenze(goingGiro);
		listaFiltrataUtenze = innerDb.getListaUtenze(goingGiro);
		// The photo dialog receives only the current utenza's id; its result comes back through
		// the choosenphoto broadcast handled in mainBR.
		scattaPhoto.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				scattaDialog = new ScattaPhotoDialog();
				Bundle tmpBndl = new Bundle();
				tmpBndl.putInt("idutenzainnerdb", currentUtenza.getIdUtenzaInnerDb());
				scattaDialog.setArguments(tmpBndl);
				scattaDialog.show(ac.getFragmentManager(), "TakePhoto");
			}
		});
		tentativiListview = (ListView) getView().findViewById(R.id.manage_giro_tentativi_listview);
		tentativiAdapter = new TentativiLetturaAdapter(ac, R.layout.item_tentativo_lettura, new ArrayList<TentativoLettura>());
		tentativiListview.setAdapter(tentativiAdapter);
		tentativiListview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// lets the inner list scroll inside the main scroll view until the touch ends
				mainScroll.requestDisallowInterceptTouchEvent(true);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
					mainScroll.requestDisallowInterceptTouchEvent(false);
					break;

				default:
					break;
				}
				// Returning false leaves the event to the list itself, so this handler only
				// toggles interception by the outer scroll view.
				return false;
			}
		});
		Log.d("ManageGiroFragment", "Numero del giro da bundle: " + bndl.getString("numerogiro"));
		Log.d("ManageGiroFragment", "Ultima utenza gestita da bundle: " + bndl.getString("ultimautenza"));
		// Logging the first utenza needs listaUtenze to be non-empty; a giro without utenze throws
		// here.
		Log.d("ManageGiroFragment", "Utenza in lista n° 0: " + listaUtenze.get(0).getLtUtUtent());
		aggiungiTentativo.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A tentativo is added only when everythingReady passes. isValidLettura then
				// blocks a reading below the last one, asks for confirmation outside the min-max
				// range, and adds directly otherwise.
				if(everythingReady()){
					String valid = isValidLettura();
					if(valid.equals("no")){
						Toast.makeText(ac, "La lettura inserita è inferiore all'ultima lettura rilevata", Toast.LENGTH_LONG).show();
					} else if(valid.equals("inferiorealprevisto")){
						confirmToAddTentativo("La lettura inserita è inferiore al minimo previsto. Si desidera proseguire ugualmente?");
					} else if(valid.equals("superiorealprevisto")){
						confirmToAddTentativo("La lettura inserita è superiore al massimo previsto. Si desidera proseguire ugualmente?");
					} else
						addTentativo();
				}
			}
		});
		// Typing a causale code selects the matching spinner item; the spinner's own listener
		// writes the code back into this field, so the two stay in step.
		causaleCodice.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchCausale(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		salvaTutto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is written unless changesMade finds a difference; otherwise the form is
				// copied into currentUtenza and every pending tentativo is stored.
				if(!changesMade()){
					Toast.makeText(ac, "Non ci sono modifiche da salvare", Toast.LENGTH_LONG).show();
				} else {
					// skips the "Progressivo: " prefix
					String tmpTxt = currentProgressivo.getText().toString().substring(13);
					currentUtenza.setLtProGiro(tmpTxt);
					Log.d("PROGRY", "Saved in db: " + tmpTxt);
					// Spinner positions 0 to 2 become access values 1 to 3, the inverse of the
					// mapping used in selectUtenza.
					currentUtenza.setLtAccess(String.valueOf(accessibilitaSpinner.getSelectedItemPosition()+1));
					// Each run of characters other than ASCII letters and digits becomes one
					// space, so "via, 3/b" is stored as "via 3 b".
					currentUtenza.setLtNotaLet(note.getText().toString().replaceAll("[^a-zA-Z0-9]+"," "));
					currentUtenza.setLtNotaUbi(ubicazione.getText().toString().replaceAll("[^a-zA-Z0-9]+"," "));
					int c = tentativiAdapter.getCount();
					for(int i=0;i<c;i++){
						TentativoLettura tentativo = tentativiAdapter.getItem(i);
						// Pending means any stato other than done, photodone, synchronized and
						// photosynchronized, such as doing from addTentativo; only pending
						// tentativi are written, and each becomes done.
						if(!tentativo.getStato().matches("done") && !tentativo.getStato().matches("photodone") 
								&& !tentativo.getStato().matches("synchronized") && !tentativo.getStato().matches("photosynchronized")){
							int id = 0;
							tentativo.setStato("done");
							// An existing row is updated and id stays 0; a new row takes the id
							// returned by the insert, which the printer dialog then receives.
							if(innerDb.existTentativo(tentativo)){
								innerDb.updateTentativoLettura(tentativo);
							}
							else{
								id = (int) innerDb.addTentativoLettura(tentativo);
								tentativo.setIdTentativoInnerDb(id);
							}
							Causale causale = innerDb.getCausale(tentativo.getCodiceCausale());
							// isRipasso 1 marks a ripasso in progress and 2 a scheduled one; a
							// scheduled one is cleared on save and then treated like an ordinary
							// visit.
							boolean inRipasso = currentUtenza.isRipasso() == 1;
							boolean ripassoProgrammato = currentUtenza.isRipasso() == 2;
							if(ripassoProgrammato) {
								currentUtenza.setRipasso(0);
								redMessages.setVisibility(View.GONE);
							}
							if(!inRipasso){
								boolean needRipasso = false;
								// A new ripasso is needed only when statoLetPre is above 0, the
								// causale has scartaLe S and the access just saved is 2 or 3; for
								// example, access spinner position 1 gives access 2 and qualifies.
								if(causale != null){
									needRipasso = (currentUtenza.getLtStatoLetPre() > 0 && causale.getCnScartaLe().matches("S")
											&& (currentUtenza.getLtAccess().matches("2") || currentUtenza.getLtAccess().matches("3")));
									// Any causale with scartaLe S opens the printer dialog for
									// this tentativo, which also stops the automatic move to the
									// next utenza further down.
									if(causale.getCnScartaLe().matches("S")){
										launchPrinterDialog((id == 0) ? tentativo.getIdTentativoInnerDb() : id);
									}
								}
								Log.d("Statoletpre", "" + currentUtenza.getLtStatoLetPre());
								Log.d("Statoletpre needRipasso", "" + needRipasso);
								// The deadline from Helper.getDateForRipasso is stored with the
								// utenza and shown in red.
								if(needRipasso){
									String dataRipasso = Helper.getDateForRipasso("dd-MM-yyyy HH:mm");
									currentUtenza.setRipasso(1);
									currentUtenza.setDataOraRipasso(dataRipasso);
									redMessages.setVisibility(View.VISIBLE);
									redMessages.setText("Ripasso obbligatorio previsto entro il " + dataRipasso);
								}
							} else {
								// Saving during a ripasso closes it: flag and date are cleared
								// whatever the causale, after a printer dialog if the causale asks
								// for one.
								if(causale != null)
									if(causale.getCnScartaLe().matches("S")){
										launchPrinterDialog((id == 0) ? tentativo.getIdTentativoInnerDb() : id);
									}
								currentUtenza.setRipasso(0);
								currentUtenza.setDataOraRipasso("");
								redMessages.setVisibility(View.GONE);
							}
						}
					}
					// A photodone utenza keeps that stato; every other one becomes done.
					if(!currentUtenza.getStato().matches("photodone")){
						currentUtenza.setStato("done");
					}
					innerDb.updateUtenzaGiro(currentUtenza);
					goingGiro.setUltimoUtente(String.valueOf(currentUtenza.getIdUtenzaInnerDb()));
					innerDb.updateGiro(goingGiro);
					tentativiAdapter.notifyDataSetChanged();
					// Keeps the entry at utenzaPosition in step with currentUtenza's new stato.
					listaFiltrataUtenze.get(utenzaPosition).setStato(currentUtenza.getStato());
					Toast.makeText(ac, "Utenza salvata con successo", Toast.LENGTH_LONG).show();
					// Advances only when no printer dialog was opened in this save; otherwise the
					// printer.closed broadcast advances. At the last position it only shows a
					// toast, since selectNextUtenza reads the entry after the current one.
					if(printerDialog == null){
						if(utenzaPosition == listaFiltrataUtenze.size()-1){
							Toast.makeText(ac, "Si è giunti all'ultima utenza del giro", Toast.LENGTH_SHORT).show();
						} else 
							selectNextUtenza(false);
					}
				}
			}
		});
		// Restores the giro's stored filtro: ripassi becomes R and dafare becomes D if any utenza
		// still matches, otherwise the filtro is reset to none and stored. Anything else uses N.
		// The filter finishes asynchronously, and its publishResults makes the first selection.
		if(goingGiro.getFiltro().matches("ripassi")){
			if(existRipassi()){
				getFilter().filter("R");
			} else {
				goingGiro.setFiltro("none");
				innerDb.updateGiro(goingGiro);
				getFilter().filter("N");
			}
		} else
		if(goingGiro.getFiltro().matches("dafare")){
			if(existDafare()){
				getFilter().filter("D");
			} else {
				goingGiro.setFiltro("none");
				innerDb.updateGiro(goingGiro);
				getFilter().filter("N");
			}
		} 
		else 
			getFilter().filter("N");
	}
	
	/**
	 * Index 0 of the causali spinner is the no-causale entry, so it is skipped when searching and
	 * selected when the code field is empty. The typed text is tested with String.matches against
	 * each code used as a pattern, so the whole text must match: with codes 1 and 12, typing 1
	 * selects 1 and typing 12 selects 12. With no match the selection stays as it was.
	 */
	private void searchCausale(String needle){
		int c = spinnerCausaliAdapter.getCount();
		String compare;
		if(!needle.matches("")){
			for(int i=0;i<c;i++){
				if(i == 0)
					continue;
				else {
					compare = spinnerCausaliAdapter.getItem(i).getCnCodCau();
					if(needle.matches(compare)){
						causaleDescrizione.setSelection(i);
						break;
					}
				}
			}
		} else
			causaleDescrizione.setSelection(0);
	}
	
	/**
	 * Checks the form before a tentativo is added and shows a toast for each failure: without a
	 * causale a reading is required; with a causale a reading is required unless its scartaLe is
	 * S; a photo path is always required. Both checks run, so two toasts can appear together.
	 */
	private boolean everythingReady(){
		boolean evready = true;
		
		if(causaleDescrizione.getSelectedItemPosition() == 0){
			if(nuovaLettura.getText().toString().matches("")){
				Toast.makeText(ac, "Inserire la lettura rilevata o selezionare una causale", Toast.LENGTH_LONG).show();
				evready = false;
			}
		} else {
			if(nuovaLettura.getText().toString().matches("") && !spinnerCausaliAdapter.getItem(causaleDescrizione.getSelectedItemPosition()).getCnScartaLe().matches("S")){
				Toast.makeText(ac, "Inserire una lettura o selezionare una diversa causale", Toast.LENGTH_LONG).show();
				evready = false;
			}
		}
		if(currentTentativoPhoto == null){
			Toast.makeText(ac, "E' obbligatorio scattare la foto della lettura o della causa per la mancata lettura", Toast.LENGTH_LONG).show();
			evready = false;
		}
		
		return evready;
	}
	
	/**
	 * Shows the range warning chosen by isValidLettura; only confirming adds the tentativo, and
	 * cancelling leaves the form as it is.
	 */
	private void confirmToAddTentativo(String valid){
		final Dialog confirmLettura = new Dialog(ac);
		confirmLettura.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmLettura.setContentView(R.layout.dialog_confirmation);
		TextView title = (TextView) confirmLettura.findViewById(R.id.dialog_confirmation_title_textview);
		TextView message = (TextView) confirmLettura.findViewById(R.id.dialog_confirmation_message_textview);
		title.setText("Conferma lettura inserita");
		message.setText(valid);
		TextView ok = (TextView) confirmLettura.findViewById(R.id.dialog_confirmation_confirm_textview);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addTentativo();
				confirmLettura.dismiss();
			}
		});
		TextView cancel = (TextView) confirmLettura.findViewById(R.id.dialog_confirmation_cancel_textview);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLettura.dismiss();
			}
		});
		confirmLettura.show();
	}
	
	/**
	 * Builds a tentativo in stato doing from the form and the pending photo and adds it only to
	 * the list adapter; nothing reaches InnerDb until the save button. The reading time is the
	 * photo's time when known, otherwise now, and causale code and description are empty when
	 * position 0 is selected.
	 */
	private void addTentativo(){
		String tmpDesCau = causaleDescrizione.getSelectedItem().toString();
		Log.d("Descau", tmpDesCau);
		TentativoLettura tmpTentativo;
		tmpTentativo = new TentativoLettura(
				currentUtenza.getIdUtenzaInnerDb(),
				0,
				currentUtenza.getLtUtMatCo(),
				currentUtenza.getLtNumGiro(),
				nuovaLettura.getText().toString(),
				"doing",
				(currentDateTimePhoto == null) ? Helper.getDate(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss") : currentDateTimePhoto,
				((causaleDescrizione.getSelectedItemPosition() == 0) ? "" : spinnerCausaliAdapter.getItem(causaleDescrizione.getSelectedItemPosition()).getCnCodCau()),
				(causaleDescrizione.getSelectedItemPosition() == 0) ? "" : spinnerCausaliAdapter.getItem(causaleDescrizione.getSelectedItemPosition()).getCnDesCau(),
				currentTentativoPhoto,
				"no"
				);
		tentativiAdapter.add(tmpTentativo);
		tentativiAdapter.notifyDataSetChanged();
		// Clearing the form also drops the pending photo, so the next tentativo needs a new one;
		// emptying the code field reselects position 0 through searchCausale.
		causaleDescrizione.setSelection(0);
		causaleCodice.setText("");
		nuovaLettura.setText("");
		currentTentativoPhoto = null;
		currentDateTimePhoto = null;
		// Marking the utenza doing makes it match the dafare filter and keeps GoSync from sending
		// it until it is saved.
		currentUtenza.setStato("doing");
		salvaTutto.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Classifies the typed reading for the add-tentativo click, which reacts differently to each
	 * returned string.
	 */
	private String isValidLettura(){
		String isValid = "yes";
		// An empty reading counts as 0, and so does a missing last reading. The stored min and max
		// readings must be decimal integer strings, or parseInt throws NumberFormatException.
		int letNow = Integer.parseInt(!nuovaLettura.getText().toString().equals(null) && !nuovaLettura.getText().toString().matches("") ? nuovaLettura.getText().toString() : "0");
		int ultLet = currentUtenza.getLtUltLet().matches("\\d+") ? Integer.parseInt(currentUtenza.getLtUltLet()) : 0;
		int minPre = Integer.parseInt(currentUtenza.getLtLetMinPre());
		int maxPre = Integer.parseInt(currentUtenza.getLtLetMaxPre());
		boolean scarta = false;
		
		if(causaleDescrizione.getSelectedItemPosition() != 0)
			scarta = (spinnerCausaliAdapter.getItem(causaleDescrizione.getSelectedItemPosition()).getCnScartaLe().matches("S"));

		// The checks run in order, so a reading below both the last reading and the minimum
		// reports only no. With last 120, min 130 and max 200: 110 gives no, 125 gives
		// inferiorealprevisto, 250 gives superiorealprevisto and 150 stays yes. A causale with
		// scartaLe S bypasses all three.
		if(letNow < ultLet && !scarta)
			isValid = "no";
		else
		if(letNow < minPre && !scarta)
			isValid = "inferiorealprevisto";
		else
		if(letNow > maxPre && !scarta)
			isValid = "superiorealprevisto";
		
		Log.d("LETTURA DA VALIDARE", "letNow: " + letNow + " minPre: " + minPre + " maxPre: " + maxPre + " - Result: " + isValid);
		return isValid;
	}
	
	/**
	 * Makes the utenza with the given InnerDb id current: it finds its position in
	 * listaFiltrataUtenze, fills every label and field from it, sets the navigation arrows for
	 * that position, reloads its tentativi and the causali, shows any ripasso message and clears
	 * the pending photo, reading and printer dialog. The arrow listeners are set again on every
	 * call, replacing the earlier ones.
	 */
	private void selectUtenza(int idUtenzainnerdb){
		salvaTutto.setVisibility(View.GONE);
		int c = listaFiltrataUtenze.size();
		UtenzaGiro tmpUte = null;
		for(int i=0;i<c;i++){
			tmpUte = listaFiltrataUtenze.get(i);
			if(tmpUte.getIdUtenzaInnerDb() == idUtenzainnerdb){
				utenzaPosition = i;
				break;
			}
		}
		currentUtenza = tmpUte;
		currentGiro.setText("Giro: " + goingGiro.getNumeroGiro());
		currentProgressivo.setText("Progressivo: " + currentUtenza.getLtProGiro());
		ragioneSociale.setText("Rag.Sociale: " + currentUtenza.getLtUtUtent());
		utPosiz.setText("Cod. Utente: " + currentUtenza.getLtUtPosiz());
		address.setText("Indirizzo: " + currentUtenza.getLtStDescr() + " " + currentUtenza.getLtUtSitCivico());
		matricolaContatore.setText("Matricola misuratore: " + currentUtenza.getLtUtMatCo());
		// Access is stored as 1 to 3 and shown at spinner position access minus 1; the text "null"
		// is treated as 1, so position 0.
		accessibilitaSpinner.setSelection(Integer.valueOf((currentUtenza.getLtAccess().equals("null")) ? "1" : currentUtenza.getLtAccess())-1);
		note.setText((currentUtenza.getLtNotaLet().matches("null")) ? "" : currentUtenza.getLtNotaLet());
		ubicazione.setText((currentUtenza.getLtNotaUbi().matches("null")) ? "" : currentUtenza.getLtNotaUbi());
		lastLettura.setText("Ultima lettura: " + currentUtenza.getLtUltLet());
		dataLastLettura.setText("Data Ultima lettura: " + currentUtenza.getLtDataUltLet());
		minPreText.setText("Min.Prevista: " + currentUtenza.getLtLetMinPre());
		maxPreText.setText("Max.Prevista: " + currentUtenza.getLtLetMaxPre());
		// Four layouts: the first of several hides the back arrow, the last of several hides the
		// forward arrow, a single utenza hides both, and a middle position shows both. With one
		// utenza, position 0 fails the first two tests because they need more than one entry.
		if(utenzaPosition < 1 && listaFiltrataUtenze.size() > 1){
			previousLabel.setText("Prima utenza");
			previousArrow.setVisibility(View.GONE);
			nextArrow.setVisibility(View.VISIBLE);
			nextArrow.setEnabled(true);
			nextLabel.setText("Utenza successiva");
		} else 
		if(utenzaPosition == listaFiltrataUtenze.size()-1 && listaFiltrataUtenze.size() > 1){
			nextLabel.setText("Ultima utenza");
			nextArrow.setEnabled(false);
			previousArrow.setEnabled(true);
			previousArrow.setVisibility(View.VISIBLE);
			nextArrow.setVisibility(View.GONE);
			previousLabel.setText("Utenza precedente");
		} else 
		if(listaFiltrataUtenze.size() == 1){
			nextLabel.setText("Unica utenza");
			nextArrow.setEnabled(false);
			previousArrow.setEnabled(false);
			previousArrow.setVisibility(View.GONE);
			nextArrow.setVisibility(View.GONE);
			previousLabel.setText("Unica utenza");
		}
		else {
			previousArrow.setEnabled(true);
			previousLabel.setText("Utenza precedente");
			nextArrow.setEnabled(true);
			nextLabel.setText("Utenza successiva");
			previousArrow.setVisibility(View.VISIBLE);
			nextArrow.setVisibility(View.VISIBLE);
		}
		nextArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectNextUtenza(true);
			}
		});
		// A long press on the forward arrow offers a jump to the last utenza; confirming calls
		// selectUtenza directly, without the unsaved-changes check used by a normal tap.
		nextArrow.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(utenzaPosition != listaFiltrataUtenze.size()-1){
					final Dialog changing = new Dialog(ac);
					changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
					changing.setContentView(R.layout.dialog_confirmation);
					TextView title = (TextView) changing.findViewById(R.id.dialog_confirmation_title_textview);
					TextView message = (TextView) changing.findViewById(R.id.dialog_confirmation_message_textview);
					title.setText("Conferma richiesta");
					message.setText("Desideri andare all'ultima utenza del giro?");
					TextView ok = (TextView) changing.findViewById(R.id.dialog_confirmation_confirm_textview);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectUtenza(listaFiltrataUtenze.get(listaFiltrataUtenze.size()-1).getIdUtenzaInnerDb());
							changing.dismiss();
						}
					});
					TextView cancel = (TextView) changing.findViewById(R.id.dialog_confirmation_cancel_textview);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							changing.dismiss();
						}
					});
					changing.show();
				} 
				return false;
			}
		});
		// The same for the back arrow, offering a jump to the first utenza only when not already
		// there.
		previousArrow.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(utenzaPosition != 0){
					final Dialog changing = new Dialog(ac);
					changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
					changing.setContentView(R.layout.dialog_confirmation);
					TextView title = (TextView) changing.findViewById(R.id.dialog_confirmation_title_textview);
					TextView message = (TextView) changing.findViewById(R.id.dialog_confirmation_message_textview);
					title.setText("Conferma richiesta");
					message.setText("Desideri tornare alla prima utenza del giro?");
					TextView ok = (TextView) changing.findViewById(R.id.dialog_confirmation_confirm_textview);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
							changing.dismiss();
						}
					});
					TextView cancel = (TextView) changing.findViewById(R.id.dialog_confirmation_cancel_textview);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							changing.dismiss();
						}
					});
					changing.show();
				} 
				return false;
			}
		});
		previousArrow.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				selectPreviousUtenza(true);
			}
		});
		setTentativiLetture();
		setCausaliMisuratore();
		// Ripasso 1 shows the deadline; ripasso 2 shows the scheduled slot from
		// getFormattedDateForRange on a different background.
		if(currentUtenza.isRipasso() == 1){
			redMessages.setVisibility(View.VISIBLE);
			redMessages.setText("Ripasso obbligatorio previsto entro il " + currentUtenza.getDataOraRipasso());
		}
		else if(currentUtenza.isRipasso() == 2){
			redMessages.setVisibility(View.VISIBLE);
			redMessages.setBackgroundColor(Color.parseColor("#FFFEB4"));
			redMessages.setText("Lettura da effettuarsi il " + getFormattedDateForRange(currentUtenza.getDataOraRipasso()));
		} else
			redMessages.setVisibility(View.GONE);
		// The pending photo and reading belong to the previous utenza, so they are cleared;
		// resetting printerDialog lets a save here advance on its own again.
		currentTentativoPhoto = null;
		currentDateTimePhoto = null;
		nuovaLettura.setText("");
		printerDialog = null;
	}

	/**
	 * Expects three comma-separated parts and joins input "A,B,C" as "A tra le B e le C"; fewer
	 * than three parts throws ArrayIndexOutOfBoundsException.
	 */
	private String getFormattedDateForRange(String datetoformat){
		String[] split = datetoformat.split(",");
		return split[0] + " tra le " + split[1] + " e le " + split[2];
	}

	/**
	 * Reads the following entry before any check, so callers must not be at the last position; the
	 * hidden forward arrow, the save path and the printer.closed handler keep to this. With check
	 * true, unsaved changes first raise askToChangeUtenza, which calls back here with check false.
	 */
	private void selectNextUtenza(boolean check){
		int nextutenzaid = listaFiltrataUtenze.get(utenzaPosition + 1).getIdUtenzaInnerDb();
		if(check){
			if(changesMade())
				askToChangeUtenza("next");
			else
				selectUtenza(nextutenzaid);
		} else 
			selectUtenza(nextutenzaid);
	}
	
	/**
	 * Mirror of selectNextUtenza for the previous entry; utenzaPosition must be above 0, which the
	 * hidden back arrow at the first position ensures.
	 */
	private void selectPreviousUtenza(boolean check){
		int previousutenzaid = listaFiltrataUtenze.get(utenzaPosition - 1).getIdUtenzaInnerDb();
		if(check){
			if(changesMade())
				askToChangeUtenza("previous");
			else
				selectUtenza(previousutenzaid);
		} else	
			selectUtenza(previousutenzaid);
	}
	
	/**
	 * Reports whether the form differs from currentUtenza. Accessibility, note, ubicazione,
	 * pending tentativi and the pending photo form one else-if chain, so only the first difference
	 * is logged; the progressivo is tested on its own afterwards. Notes stored as the text "null"
	 * compare as empty, matching how selectUtenza fills the fields.
	 */
	private boolean changesMade(){
		boolean changed = false;
		// Depends on the label keeping its 13-character prefix; a shorter label throws
		// StringIndexOutOfBoundsException.
		String txtComp = currentProgressivo.getText().toString().substring(13);
		if(accessibilitaSpinner.getSelectedItemPosition() != Integer.valueOf((currentUtenza.getLtAccess().equals("null")) ? "1" : currentUtenza.getLtAccess())-1){
			changed = true;
			Log.d("ChangesMade", "Accessibilità");
		}
		else if(!note.getText().toString().equals(currentUtenza.getLtNotaLet().equals("null") ? "" : currentUtenza.getLtNotaLet())){
			changed = true;
			Log.d("ChangesMade", "Note");
		}
		else if(!ubicazione.getText().toString().equals(currentUtenza.getLtNotaUbi().equals("null") ? "" : currentUtenza.getLtNotaUbi())){
			changed = true;
			Log.d("ChangesMade", "Ubicazione");
		}
		else if(tentativiAdapter.getCount() > 0){
			// A tentativo counts as pending under the same stato rule as the save loop.
			int c = tentativiAdapter.getCount();
			for(int i=0;i<c;i++){
				if(!tentativiAdapter.getItem(i).getStato().matches("synchronized") && 
						!tentativiAdapter.getItem(i).getStato().matches("done") && 
						!tentativiAdapter.getItem(i).getStato().matches("photosynchronized") &&
						!tentativiAdapter.getItem(i).getStato().matches("photodone")){
					changed = true;
					Log.d("ChangesMade", "Tentativo");
					break;
				}
			}
		}
		else if(currentTentativoPhoto != null){
			changed = true;
			Log.d("ChangesMade", "Photo");
		}
		// The stored progressivo is used as a pattern with matches, so the label text must match
		// it in full to count as unchanged.
		if(!txtComp.matches(currentUtenza.getLtProGiro())){
			changed = true;
			Log.d("ChangesMade", "Progressivo");
		}
		return changed;
	}
	
	/**
	 * Warns that unsaved changes will be lost; confirming moves in the given direction without
	 * checking again, and cancelling stays on the current utenza.
	 */
	private void askToChangeUtenza(final String direction){
		final Dialog changing = new Dialog(ac);
		changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changing.setContentView(R.layout.dialog_confirmation);
		TextView title = (TextView) changing.findViewById(R.id.dialog_confirmation_title_textview);
		TextView message = (TextView) changing.findViewById(R.id.dialog_confirmation_message_textview);
		title.setText("Necessaria Conferma");
		message.setText("Eventuali modifiche all'utenza corrente non sono state salvate. Si desidera procedere ugualmente?");
		TextView ok = (TextView) changing.findViewById(R.id.dialog_confirmation_confirm_textview);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(direction.matches("next")){
					selectNextUtenza(false);
				} else
					selectPreviousUtenza(false);
				changing.dismiss();
			}
		});
		TextView cancel = (TextView) changing.findViewById(R.id.dialog_confirmation_cancel_textview);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changing.dismiss();
			}
		});
		changing.show();
	}
	
	private boolean readyToChange(){
		boolean ready = true;
		if(!currentUtenza.getStato().matches("done")){
			Toast.makeText(ac, "Utenza non salvata", Toast.LENGTH_LONG).show();
		}
		return ready;
	}
	
	/**
	 * Reloads the adapter from InnerDb for currentUtenza and hands it the last reading. A null
	 * first element is taken to mean no tentativi and hides the save button; an empty list throws
	 * at get(0).
	 */
	private void setTentativiLetture(){
		tentativiAdapter.clear();
		tentativiAdapter.setUltimaLettura(currentUtenza.getLtUltLet());
		ArrayList<TentativoLettura> tentativi = innerDb.getListaTentativiLettura(currentUtenza);
		if(tentativi.get(0) != null){
			tentativiAdapter.addAll(tentativi);
			tentativiAdapter.notifyDataSetChanged();
			salvaTutto.setVisibility(View.VISIBLE);
		} else 
			salvaTutto.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the causali spinner from InnerDb on every selectUtenza; position 0 clears the code
	 * field, any other position copies its code there and moves the cursor to the end.
	 */
	private void setCausaliMisuratore(){
		listaCausali = innerDb.getListaCausali();
		spinnerCausaliAdapter = new SpinnerAdapterCausali(ac, R.layout.spinner_causali_item, listaCausali);
		causaleDescrizione.setAdapter(spinnerCausaliAdapter);
		causaleDescrizione.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0){
					causaleCodice.setText("");
				} else {
					causaleCodice.setText(spinnerCausaliAdapter.getItem(position).getCnCodCau());
					causaleCodice.setSelection(causaleCodice.getText().toString().length());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * Check marks come from the giro's filtro, so at most one of ripassi and dafare is checked;
	 * invalidateOptionsMenu after each toggle rebuilds the menu through here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.managegiro, menu);
		MenuItem item = menu.findItem(R.id.giro_ripassi);
		item.setChecked(goingGiro.getFiltro().matches("ripassi"));
		item = menu.findItem(R.id.giro_dafare);
		item.setChecked(goingGiro.getFiltro().matches("dafare"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.giro_sync:
			Log.d("Sync", "Pressed");
			askToSync();
			return true;
		case R.id.giro_searchbymat:
			Log.d("Search by mat", "Pressed");
			searchMisuratoreByMatricola();
			return true;
		case R.id.giro_resetsync:
			Log.d("Resetsync", "Pressed");
			resetSyncLetture();
			return true;
		case R.id.giro_gotoposiz:
			Log.d("gotoposiz", "Pressed");
			searchByUtPosiz();
			return true;
		// A checked filter goes back to none and N; an unchecked one is turned on only if
		// existRipassi finds a utenza with ripasso 1. The new filtro is stored at once. The filter
		// result is published asynchronously, and its publishResults selects again from the new
		// list.
		case R.id.giro_ripassi:
			Log.d("Ripassi", "Pressed");
			if(item.isChecked()){
				goingGiro.setFiltro("none");
				innerDb.updateGiro(goingGiro);
				getFilter().filter("N");
				selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
				ac.getSupportActionBar().setTitle("Giro Normale");
			} else {
				if(existRipassi()){
					goingGiro.setFiltro("ripassi");
					innerDb.updateGiro(goingGiro);
					getFilter().filter("R");
					selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
					ac.getSupportActionBar().setTitle("Filtro: Solo ripassi");
				} else {
					Toast.makeText(ac, "Non ci sono ripassi obbligatori da gestire", Toast.LENGTH_LONG).show();
				}
			}
			item.setChecked(goingGiro.getFiltro().matches("ripassi"));
			ac.invalidateOptionsMenu();
			return true;
		case R.id.giro_listapopup:
			Log.d("listapopup", "Pressed");
			launchListaPopup();
			return true;
		// The same toggle for dafare, which keeps utenze in stato doing.
		case R.id.giro_dafare:
			Log.d("Da fare", "Pressed");
			if(item.isChecked()){
				goingGiro.setFiltro("none");
				innerDb.updateGiro(goingGiro);
				getFilter().filter("N");
				selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
				ac.getSupportActionBar().setTitle("Giro Normale");
			} else {
				if(existDafare()){
					goingGiro.setFiltro("dafare");
					innerDb.updateGiro(goingGiro);
					getFilter().filter("D");
					selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
					ac.getSupportActionBar().setTitle("Filtro: Non rilevati");
				} else {
					Toast.makeText(ac, "Non ci sono più utenze da rilevare", Toast.LENGTH_LONG).show();
				}
			}
			item.setChecked(goingGiro.getFiltro().matches("dafare"));
			ac.invalidateOptionsMenu();
			return true;
		case R.id.finish:
			Log.d("Finish", "Pressed");
			finishGiroLetture();
			return true;
		default:
			return false;
		}
	}
	
	private void test(){
		Giro giro = innerDb.getGiro("18", pref.getLastOperatore());
		Log.d("GiroTest", "Stato: " + giro.getStato());
		Log.d("GiroTest", "IdGiroInerDb: " + giro.getIdGiroInnerDb());
		ArrayList<UtenzaGiro> list = innerDb.getListaUtenze(giro);
		Log.d("GiroTest", "Utenze per il giro: " + list.size());
	}
	
	/**
	 * The popup gets the browsed list and current position; onTickEvent closes it when a
	 * closelistapopup event arrives.
	 */
	private void launchListaPopup(){
		lipup = new ListaUtenzePopup(ac, listaFiltrataUtenze, utenzaPosition);
		lipup.showLista();
	}

	/**
	 * Asks the server whether a reset is allowed; the reply comes as the reset.sync broadcast,
	 * where cannotreset shows a toast and any other result runs doReset locally.
	 */
	private void resetSyncLetture(){
		HashMap<String, String> hm = new HashMap<>();
			hm.put("action", "resetSincronizzazioneLetture");
			hm.put("codiceoperatore", pref.getLastOperatore());
			hm.put("numerogiro", goingGiro.getNumeroGiro());
		Connection db = new Connection(hm, "MobilityControl.php", ac, "it.proxima.prowebmobility.reset.sync", true);
		db.setDialogString("Verifica permessi in corso");
		db.go();
	}

	/**
	 * Opens the printer dialog for one tentativo id and leaves printerDialog set, which tells the
	 * save path not to advance.
	 */
	private void launchPrinterDialog(int idTentativoInnerDb){
		printerDialog = new PrinterDialog();
		Bundle bn = new Bundle();
		bn.putInt("idtentativoinnerdb", idTentativoInnerDb);
		printerDialog.setArguments(bn);
		printerDialog.show(ac.getFragmentManager(), "Printer");
	}
	
	/**
	 * Looks at the whole giro, not the browsed list; only ripasso 1 counts, scheduled ones with 2
	 * do not.
	 */
	private boolean existRipassi(){
		boolean exist = false;
		int c = listaUtenze.size();
		for(int i=0;i<c;i++){
			if(listaUtenze.get(i).isRipasso() == 1){
				exist = true;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * Uses the same condition as the D filter, stato doing, over the whole giro.
	 */
	private boolean existDafare(){
		boolean exist = false;
		int c = listaUtenze.size();
		for(int i=0;i<c;i++){
			if(listaUtenze.get(i).getStato().equals("doing")){
				exist = true;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * Reuses the matricola search dialog with new texts and a numeric keyboard; empty input keeps
	 * the dialog open, otherwise the search runs and the dialog closes.
	 */
	private void searchByUtPosiz(){
		final Dialog ask = new Dialog(ac);
		ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ask.setContentView(R.layout.dialog_cercamisuratore);
		TextView header = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_header_textview);
		TextView body = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_body_textview);
		header.setText("Ricerca per codice utente");
		body.setText("Inserisci il codice utente da cercare");
		final EditText matricola = (EditText) ask.findViewById(R.id.dialog_cercamisuratore_matricola_edittext);
		matricola.setHint("Cod. Utente:");
		matricola.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView ok = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_confirm);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(matricola.getText().toString().matches(""))
					Toast.makeText(ac, "Inserisci il codice utente", Toast.LENGTH_SHORT).show();
				else{
					searchUtenzaByUtPosiz(matricola.getText().toString());
					ask.dismiss();
				}
			}
		});
		TextView cancel = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ask.dismiss();
			}
		});
		ask.show();
	}
	
	/**
	 * Searches only the browsed list, in order. The input is used as a pattern that must match the
	 * whole code, so with digits only it is an exact match; when the loop ends with i equal to the
	 * size, nothing matched.
	 */
	private void searchUtenzaByUtPosiz(String utposiz){
		int c = listaFiltrataUtenze.size();
		int i = 0;
		UtenzaGiro tmpUte = null;
		for(;i<c;i++){
			tmpUte = listaFiltrataUtenze.get(i);
			if(tmpUte.getLtUtPosiz().matches(utposiz))
				break;
		}
		if(i >= c){
			Toast.makeText(ac, "Utenza non trovata", Toast.LENGTH_LONG).show();
		} else {
			selectUtenza(tmpUte.getIdUtenzaInnerDb());
		}
	}
	
	/**
	 * The dialog keeps its layout texts; empty input is refused with a toast and the dialog stays
	 * open.
	 */
	private void searchMisuratoreByMatricola(){
		final Dialog ask = new Dialog(ac);
		ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ask.setContentView(R.layout.dialog_cercamisuratore);
		final EditText matricola = (EditText) ask.findViewById(R.id.dialog_cercamisuratore_matricola_edittext);
		TextView ok = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_confirm);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(matricola.getText().toString().matches(""))
					Toast.makeText(ac, "Inserisci la matricola del misuratore da cercare", Toast.LENGTH_SHORT).show();
				else{
					searchUtenzaByMatricolaMisuratore(matricola.getText().toString());
					ask.dismiss();
				}
			}
		});
		TextView cancel = (TextView) ask.findViewById(R.id.dialog_cercamisuratore_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ask.dismiss();
			}
		});
		ask.show();
	}
	
	/**
	 * Takes the first utenza in the browsed list whose matricola contains the text and is not the
	 * current one, so 123 finds A12345; excluding the current utenza lets a repeated search move
	 * away from it.
	 */
	private void searchUtenzaByMatricolaMisuratore(String matricola){
		int c = listaFiltrataUtenze.size();
		int i = 0;
		UtenzaGiro tmpUte = null;
		for(;i<c;i++){
			tmpUte = listaFiltrataUtenze.get(i);
			if(tmpUte.getLtUtMatCo().contains(matricola) && tmpUte.getIdUtenzaInnerDb() != currentUtenza.getIdUtenzaInnerDb())
				break;
		}
		if(i >= c){
			Toast.makeText(ac, "Utenza non trovata", Toast.LENGTH_LONG).show();
		} else {
			selectUtenza(tmpUte.getIdUtenzaInnerDb());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Undoes the local sync marks once the server allows a reset: every tentativo and utenza of
	 * the whole giro in synchronized, photosynchronized or photodone goes back to done, each row
	 * is written again, the giro returns to doing and the current utenza is redrawn. A null first
	 * element marks an empty list, which is skipped.
	 */
	private void doReset(){
		ArrayList<UtenzaGiro> tmpUtenze = listaUtenze;
		if(tmpUtenze.size() > 0){
			if(tmpUtenze.get(0) != null){
				int c = tmpUtenze.size();
				for(int i=0;i<c;i++){
					UtenzaGiro tmpUte = tmpUtenze.get(i);
					ArrayList<TentativoLettura> tmpTentativi = innerDb.getListaTentativiLettura(tmpUte);
					if(tmpTentativi.size() > 0){
						if(tmpTentativi.get(0) != null){
							int count = tmpTentativi.size();
							for(int j=0;j<count;j++){
								TentativoLettura tmpTent = tmpTentativi.get(j);
								if(tmpTent.getStato().matches("synchronized") || tmpTent.getStato().matches("photosynchronized") || tmpTent.getStato().matches("photodone"))
									tmpTent.setStato("done");
								innerDb.updateTentativoLettura(tmpTent);
							}
						}
					}
					if(tmpUte.getStato().matches("synchronized") || tmpUte.getStato().matches("photosynchronized") || tmpUte.getStato().matches("photodone"))
						tmpUte.setStato("done");
					innerDb.updateUtenzaGiro(tmpUte);
				}
				goingGiro.setStato("doing");
				innerDb.updateGiro(goingGiro);
				selectUtenza(currentUtenza.getIdUtenzaInnerDb());
				Toast.makeText(ac, "Reset della sincronizzazione avvenuto con successo", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Creates a new receiver on each onResume and registers it; onPause unregisters it, so replies
	 * broadcast while paused are not handled here.
	 */
	private void initLocalReceiver(){
		mainBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// photochanged reloads tentativi from InnerDb; newtentativo stores the pending
				// photo for the next addTentativo; photochangedtosave replaces photo and time of
				// the listed tentativo at the given position, which the save button stores later.
				if(action.matches("it.proxima.prowebmobilityteam.choosenphoto")){
					String photoResult = intent.getStringExtra("result");
					if(photoResult.matches("photochanged"))
						setTentativiLetture();
					else if(photoResult.matches("newtentativo")){
						String fotoPath = intent.getStringExtra("fotopath");
						String datetimePhoto = intent.getStringExtra("fotodatetime");
						currentTentativoPhoto = fotoPath;
						currentDateTimePhoto = datetimePhoto;
					} else if(photoResult.matches("photochangedtosave")){
						String fotoPath = intent.getStringExtra("fotopath");
						String datetimePhoto = intent.getStringExtra("fotodatetime");
						tentativiAdapter.getItem(intent.getIntExtra("position", 0)).setPhoto(fotoPath);
						tentativiAdapter.getItem(intent.getIntExtra("position", 0)).setDataLettura(datetimePhoto);
						tentativiAdapter.notifyDataSetChanged();
					}
				} else if(action.matches("it.proxima.prowebmobilityteam.syncall")){
					// Only success starts PostSyncro; a volleyerror result also logs its message
					// before the lock is released.
					Log.d("Sync result", intent.getStringExtra("result"));
					if(intent.getStringExtra("result").equals("volleyerror"))
						Log.d("Sync result", intent.getStringExtra("message"));
					if(intent.getStringExtra("result").equals("success")){
						PostSyncro possy = new PostSyncro();
						possy.execute();
					} else {
						Log.d("Sync Result", intent.getStringExtra("result"));
						// Releases the wake lock taken in GoSync.onPreExecute.
						lasciaDormire();
					}
				} else if(action.matches("it.proxima.mobilityteam.removedtentativo")){
					// After a tentativo is removed, a ripasso in progress is cleared if that
					// tentativo had a scartaLe S causale, and the utenza goes back to doing and is
					// written, so it counts as unsaved again.
					if(intent.getStringExtra("hascausale").matches("yes")){
						Causale tmpCau = innerDb.getCausale(intent.getStringExtra("codicecausale"));
						if(tmpCau.getCnScartaLe().matches("S") && currentUtenza.isRipasso() == 1){
							currentUtenza.setDataOraRipasso("");
							currentUtenza.setRipasso(0);
							innerDb.updateUtenzaGiro(currentUtenza);
							redMessages.setVisibility(View.GONE);
						}
					}
					currentUtenza.setStato("doing");
					innerDb.updateUtenzaGiro(currentUtenza);
					if(tentativiAdapter.getCount() < 1){
						salvaTutto.setVisibility(View.GONE);
					}
				} else if(action.matches("it.proxima.prowebmobility.reset.sync")){
					if(intent.getStringExtra("result").matches("cannotreset"))
						Toast.makeText(ac, "Permesso negato per il reset della sincronizzazione", Toast.LENGTH_LONG).show();
					else {
						doReset();
					}
				} else if(action.matches("it.proxima.prowebmobilityteam.selectfromlista")){
					// Selection by id from a broadcast goes through the same unsaved-changes
					// confirmation as the arrows; getIntExtra gives 0 when the extra is missing.
					final int id = intent.getIntExtra("idutenzainnerdb", 0);
					if(changesMade()){
						final Dialog changing = new Dialog(ac);
						changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
						changing.setContentView(R.layout.dialog_confirmation);
						TextView title = (TextView) changing.findViewById(R.id.dialog_confirmation_title_textview);
						TextView message = (TextView) changing.findViewById(R.id.dialog_confirmation_message_textview);
						title.setText("Necessaria Conferma");
						message.setText("Eventuali modifiche all'utenza corrente non sono state salvate. Si desidera procedere ugualmente?");
						TextView ok = (TextView) changing.findViewById(R.id.dialog_confirmation_confirm_textview);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								selectUtenza(id);
								changing.dismiss();
							}
						});
						TextView cancel = (TextView) changing.findViewById(R.id.dialog_confirmation_cancel_textview);
						cancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								changing.dismiss();
							}
						});
						changing.show();
					} else
						selectUtenza(id);
				} else if(action.matches("it.proxima.prowebmobilityteam.printer.closed")){
					// The deferred advance after a save that opened the printer dialog; it stops
					// with a toast at the last utenza.
					if(utenzaPosition == listaFiltrataUtenze.size()-1){
						Toast.makeText(ac, "Si è giunti all'ultima utenza del giro", Toast.LENGTH_SHORT).show();
					} else 
						selectNextUtenza(false);
				} else
				if(action.matches("it.proxima.prowebmobilityteam.finishgiroletture")){
					// On success the giro becomes overphotosynchronized if it was
					// photosynchronized, otherwise oversynchronized, is stored, and the screen is
					// left with onBackPressed; on failure the giro is unchanged. The wake lock
					// from finishGiroLetture is released in both cases.
					String result = intent.getStringExtra("result");
					if(!result.equals("success")){
						Toast.makeText(ac, "Chiusura del giro non riuscita. Si prega di riprovare", Toast.LENGTH_LONG).show();
						lasciaDormire();
						return;
					}
					if(goingGiro.getStato().matches("photosynchronized"))
						goingGiro.setStato("overphotosynchronized");
					else
						goingGiro.setStato("oversynchronized");
					innerDb.updateGiro(goingGiro);
					ac.onBackPressed();
					Log.d("FinishGiro", "Result: " + result);
					lasciaDormire();
				} else if(action.matches("it.proxima.prowebmobilityteam.connection.notavailable")){
					// Nothing was sent, so the lock taken for the sync or the finish is released.
					lasciaDormire();
				}
			}
		};
		restoreBroadCastIntents();
	}
	
	/**
	 * One receiver handles all eight actions; onReceive tells them apart by action name.
	 */
	private void restoreBroadCastIntents(){
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.choosenphoto"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.syncall"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.finishgiroletture"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.mobilityteam.removedtentativo"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobility.reset.sync"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.selectfromlista"));
		LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.printer.closed"));
	}

	@Override
	public void onResume() {
		super.onResume();
		initLocalReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
	}

	/**
	 * Runs after the server accepted a sync and picks utenze with the same stato test as GoSync,
	 * over the same browsed list. Each unsent tentativo becomes photosynchronized when it was
	 * photodone and synchronized otherwise, and the utenza follows the same rule; afterwards the
	 * giro becomes synchronized and the wake lock is released.
	 */
	private class PostSyncro extends AsyncTask<Void, Integer, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDiag = new ProgressDialog(ac);
			pDiag.setMessage("Finalizzazione sincronizzazione in corso...");
			pDiag.setCancelable(false);
			pDiag.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			int c = listaFiltrataUtenze.size();
			for(int i=0;i<c;i++){
				UtenzaGiro tmpUtenza = listaFiltrataUtenze.get(i);
				if(!tmpUtenza.getStato().matches("synchronized") && !tmpUtenza.getStato().matches("doing") && !tmpUtenza.getStato().matches("photosynchronized")){
					ArrayList<TentativoLettura> tmpTentativi = innerDb.getListaTentativiLettura(tmpUtenza);
					if(tmpTentativi.get(0) != null){
						int p = tmpTentativi.size();
						Log.d("Tentativi size", "" + tmpTentativi.size() );
						for(int g=0;g<p;g++){
							TentativoLettura tmpLett = tmpTentativi.get(g);
								Log.d("TempTentativo", "" + tmpLett.getLettura());
								innerDb.getCausale(tmpLett.getCodiceCausale());
								if(!tmpLett.getStato().matches("synchronized") && !tmpLett.getStato().matches("photosynchronized")){
									if(tmpLett.getStato().matches("photodone"))
										tmpLett.setStato("photosynchronized");
									else
										tmpLett.setStato("synchronized");
									innerDb.updateTentativoLettura(tmpLett);
								}
						}
					}
					if(tmpUtenza.getStato().equals("photodone"))
						tmpUtenza.setStato("photosynchronized");
					else
						tmpUtenza.setStato("synchronized");
					innerDb.updateUtenzaGiro(tmpUtenza);
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(pDiag != null){
				if(pDiag.isShowing()){
					pDiag.dismiss();
				}
			}
			// Redrawing the current utenza shows its tentativi with their new stati.
			selectUtenza(currentUtenza.getIdUtenzaInnerDb());
			goingGiro.setStato("synchronized");
			innerDb.updateGiro(goingGiro);
			lasciaDormire();
		}
	}
	
	/**
	 * Collects every utenza of the browsed list whose stato is not synchronized, doing or
	 * photosynchronized into one flat request map, then sends it in onPostExecute; the reply
	 * arrives as the syncall broadcast. Utenze still in doing are never sent, so unsaved work
	 * stays local.
	 */
	private class GoSync extends AsyncTask<Void, Integer, Void> {
		private HashMap<String, String> hm;
		@Override
		protected void onPreExecute() {
			// The wake lock taken here is released by PostSyncro after a "success" reply, or when
			// the sync fails.
			super.onPreExecute();
			tieniSveglio();
			hm = new HashMap<>();
			hm.put("numerogiro", goingGiro.getNumeroGiro());
			hm.put("codiceoperatore", pref.getLastOperatore());
			hm.put("action", "synchronizeGiroLetture");
			pDiag = new ProgressDialog(ac);
			pDiag.setMessage("Preparazione alla sincronizzazione in corso...");
			pDiag.setCancelable(false);
			pDiag.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			int d = 0;
			int c = listaFiltrataUtenze.size();
			int i,g,f,p;
			for(i=0;i<c;i++){
				UtenzaGiro tmpUtenza = listaFiltrataUtenze.get(i);
				if(!tmpUtenza.getStato().matches("synchronized") && !tmpUtenza.getStato().matches("doing") && !tmpUtenza.getStato().matches("photosynchronized")){
					// Utenza fields use keys suffixed by d, which counts only sent utenze: the
					// first sent utenza gets utposiz0, the second utposiz1.
					hm.put("utposiz" + d, tmpUtenza.getLtUtPosiz());
					hm.put("ltprogiro" + d, tmpUtenza.getLtProGiro());
					hm.put("ltutmatco" + d, tmpUtenza.getLtUtMatCo());
					hm.put("ltnumsfere" + d, tmpUtenza.getLtNumSfere());
					hm.put("ltcncalib" + d, tmpUtenza.getLtCnCalib());
					hm.put("ltaccess" + d, tmpUtenza.getLtAccess());
					hm.put("ltnumpresa" + d, tmpUtenza.getLtNumPresa());
					hm.put("ltdiapresa" + d, tmpUtenza.getLtDiaPresa());
					hm.put("ltnumdiram" + d, tmpUtenza.getLtNumDiram());
					hm.put("ltlatitudine" + d, tmpUtenza.getLtLatitudine());
					hm.put("ltlongitudine" + d, tmpUtenza.getLtLongitudine());
					// Here the notes lose non-alphanumeric runs entirely, so the stored "via 3 b"
					// is sent as "via3b".
					hm.put("ltnotaubi" + d, tmpUtenza.getLtNotaUbi().replaceAll("[^a-zA-Z0-9]+",""));
					hm.put("ltnotaubipr" + d, tmpUtenza.getLtNotaUbiPr());
					hm.put("ltnotaletpr" + d, tmpUtenza.getLtNotaLetPr());
					hm.put("ltnotalet" + d, tmpUtenza.getLtNotaLet().replaceAll("[^a-zA-Z0-9]+",""));
					hm.put("ltcncodpr" + d, tmpUtenza.getLtcncodpr());
					hm.put("ltiuteid" + d, tmpUtenza.getLtIuteid());
					ArrayList<TentativoLettura> tmpTentativi = innerDb.getListaTentativiLettura(tmpUtenza);
					if(tmpTentativi.get(0) != null){
						f = 0;
						p = tmpTentativi.size();
						Log.d("Tentativi size", "" + tmpTentativi.size() );
						for(g=0;g<p;g++){
							TentativoLettura tmpLett = tmpTentativi.get(g);
								Log.d("TempTentativo", "" + tmpLett.getLettura());
								Causale tmpCau = innerDb.getCausale(tmpLett.getCodiceCausale());
								// Tentativo keys use d-f, where f counts only unsent tentativi of
								// that utenza; the second unsent tentativo of the first sent
								// utenza is tentlettura0-1. tenthascau tells whether the causale
								// code was found in InnerDb, and only then are causale fields and
								// the printed flag added.
								if(!tmpLett.getStato().matches("synchronized") && !tmpLett.getStato().matches("photosynchronized")){
									hm.put("tentlettura" + d + "-" + f, tmpLett.getLettura());
									hm.put("tentdatalettura" + d + "-" + f, tmpLett.getDataLettura());
									if(tmpCau != null){
										hm.put("tenthascau" + d + "-" + f, "has");
										hm.put("tentcncodcau" + d + "-" + f, tmpLett.getCodiceCausale());
										hm.put("tentcncaudescri" + d + "-" + f, tmpLett.getDescrizioneCausale());
										hm.put("tentcnevento01" + d + "-" + f, "" + tmpCau.getCnEvento01());
										hm.put("tentcnevento02" + d + "-" + f, "" + tmpCau.getCnEvento02());
										hm.put("tentcnscrivicm" + d + "-" + f, "" + tmpCau.getCnScriviCm());
										hm.put("tentcnscartale" + d + "-" + f, "" + tmpCau.getCnScartaLe());
										hm.put("tentcnutilizzo" + d + "-" + f, "" + tmpCau.getCnUtilizzo());
										hm.put("tentstampatacartolina" + d + "-" + f, tmpLett.getStampataCartolina());
									} else
										hm.put("tenthascau" + d + "-" + f, "not");
									f++;
								}
						}
						// tentativicount and utenzecount give the number of numbered keys of each
						// kind; a null first element gives a count of 0.
						hm.put("tentativicount" + d, "" + f);
					} else {
						hm.put("tentativicount" + d, "0");
					}
					d++;
				}
			}
			hm.put("utenzecount", "" + d);
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(pDiag != null){
				if(pDiag.isShowing()){
					pDiag.dismiss();
				}
			}
			// now connection starts
			Connection db = new Connection(hm, "MobilityControl.php", ac, "it.proxima.prowebmobilityteam.syncall", true);
			db.setDialogString("Sincronizzazione in corso. Non chiudere l'applicazione o spegnere il dispositivo fino a completamento...");
			db.go();
		}
	}
	
	/**
	 * Sync starts only after confirmation; cancelling sends nothing.
	 */
	private void askToSync(){
		final Dialog changing = new Dialog(ac);
		changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changing.setContentView(R.layout.dialog_confirmation);
		TextView title = (TextView) changing.findViewById(R.id.dialog_confirmation_title_textview);
		TextView message = (TextView) changing.findViewById(R.id.dialog_confirmation_message_textview);
		title.setText("Necessaria Conferma");
		message.setText("Si desidera procedere con la sincronizzazione del giro letture con il database online?");
		TextView ok = (TextView) changing.findViewById(R.id.dialog_confirmation_confirm_textview);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GoSync sinc = new GoSync();
				sinc.execute();
				changing.dismiss();
			}
		});
		TextView cancel = (TextView) changing.findViewById(R.id.dialog_confirmation_cancel_textview);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changing.dismiss();
			}
		});
		changing.show();
	}
	
	/**
	 * Sends the finish request only when canFinish passes, and holds a wake lock until the
	 * finishgiroletture or connection.notavailable broadcast releases it.
	 */
	private void finishGiroLetture(){
		if(canFinish()){
			HashMap<String, String> hm = new HashMap<>();
				hm.put("numerogiro", goingGiro.getNumeroGiro());
				hm.put("codiceoperatore", pref.getLastOperatore());
				hm.put("action", "finishGiroLetture");
			Connection db = new Connection(hm, "MobilityControl.php", ac, "it.proxima.prowebmobilityteam.finishgiroletture", true);
			db.setDialogString("Chiusura giro in corso...");
			db.go();
			tieniSveglio();
		}
	}
	
	/**
	 * Every utenza of the whole giro must be synchronized or photosynchronized, except those with
	 * ripasso 1 or 2, which may stay open; the first failing one shows a toast and ends the check.
	 */
	private boolean canFinish(){
		boolean can = true;
		int c = listaUtenze.size();
		for(int i=0;i<c;i++){
			if(!listaUtenze.get(i).getStato().matches("synchronized") && !listaUtenze.get(i).getStato().matches("photosynchronized") && 
					(listaUtenze.get(i).isRipasso() != 1 && listaUtenze.get(i).isRipasso() != 2)){
				can = false;
				Toast.makeText(ac, "Il giro letture in corso non è ancora completo. Impossibile chiudere il giro", Toast.LENGTH_LONG).show();
				break;
			}
		}
		return can;
	}
	
	/**
	 * Releases any lock still held first, so a second request does not leave an earlier lock
	 * behind; FULL_WAKE_LOCK keeps both screen and processor on.
	 */
	@SuppressWarnings("deprecation")
	private void tieniSveglio(){
		lasciaDormire();
		powerManager = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SynchronizingCensimento");
		wakeLock.acquire();
		Log.d("Wake", "aquired");
	}
	
	/**
	 * Does nothing but log when no lock is held, so every reply path can call it.
	 */
	private void lasciaDormire(){
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		Log.d("Wake", "released");
	}
	
	@Override
	public Filter getFilter() {
			return mFilter;
	}

	/**
	 * Builds the browsed list from listaUtenze: N keeps every utenza, R keeps ripasso 1, D keeps
	 * stato doing. For A with ripasso 1 in doing and B with ripasso 0 in done, R and D both give
	 * [A] and N gives [A, B]. performFiltering runs on a worker thread and publishResults on the
	 * UI thread, as Filter does.
	 */
	private class ItemFilter extends Filter{
    	private String filterString;
    	
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			filterString = constraint.toString();
			
			FilterResults results = new FilterResults();

			// Each pass starts from the full list, so filters never stack: applying D after R
			// still considers every utenza.
			final ArrayList<UtenzaGiro> list = listaUtenze;

			int count = list.size();
			final ArrayList<UtenzaGiro> nlist = new ArrayList<>(count);
				
			UtenzaGiro dafiltrare;
			
			for (int i = 0; i < count; i++){
				dafiltrare = list.get(i);
				if((dafiltrare.isRipasso() == 1 && filterString.matches("R")) || filterString.matches("N")){
					nlist.add(dafiltrare);
				} else if((dafiltrare.getStato().matches("doing") && filterString.matches("D")) || filterString.matches("N")){
					nlist.add(dafiltrare);
				}
			}
			
			results.values = nlist;
			results.count = nlist.size();
			
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the browsed list and picks the utenza to show: the first one when the
			// argument ultimautenza is first or a filter other than N is active, otherwise the id
			// in ultimautenza, which must then parse as an integer.
			listaFiltrataUtenze = ((ArrayList<UtenzaGiro>) results.values); // has the filtered values
			
			if(bndl.getString("ultimautenza").matches("first")){
				selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
			} else 
				if(filterString.matches("N"))
					selectUtenza(Integer.valueOf(bndl.getString("ultimautenza")));
				else
					selectUtenza(listaFiltrataUtenze.get(0).getIdUtenzaInnerDb());
		}
			
	}
	
	/**
	 * EventBus registration lasts from onStart to onStop, so onTickEvent is called only while the
	 * fragment is started.
	 */
	@Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
	
	/**
	 * Runs on the main thread and closes the list popup only if it was created and is showing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTickEvent(TickEvent event){
		if(event.action.matches("closelistapopup"))
			if(lipup != null)
				if(lipup.isShowing())
					lipup.dismissLista();
	}
}
