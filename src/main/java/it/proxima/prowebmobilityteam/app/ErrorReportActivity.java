/*
 * Crash screen that takes a report text from the "error" extra and offers two actions: go back to
 * the splash screen, or send the report to the server. Sending builds a parameter map with the
 * last operator's code and description from Pref and gives it to Connection along with the
 * REPORT_ERROR action string. The receiver listens for that action and for a
 * connection-unavailable action. It is created and registered in onResume and unregistered in
 * onPause, so results are handled only while the screen is in the foreground.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class ErrorReportActivity extends Activity {
	/**
	 * Passed to Connection and matched in the receiver; both uses must keep the same string.
	 */
	private static String REPORT_ERROR = "it.proxima.prowebmobilityteam.errorreport.response";
	private String report;
	private BroadcastReceiver mainBR;
	private Pref pref;
	private InnerDb innerDb;
	
	private TextView restartProweb,reportError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_error_report);

		// ExceptionHandler fills this extra with a report that uses "<br>" as its line separator.
		this.report = getIntent().getStringExtra("error");

		initialize();
	}

	private void initialize() {
		pref = new Pref(this);
		innerDb = new InnerDb(this);

		reportError = (TextView) findViewById(R.id.error_activity_reporterror_textview);
		restartProweb = (TextView) findViewById(R.id.error_activity_restartproweb_textview);
		restartProweb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToSplashScreen();
			}
		});
		reportError.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("action", "reportError");
				hm.put("codiceoperatore", pref.getLastOperatore());
				hm.put("descrioperatore", pref.getDescrizioneLastOperatore());
				hm.put("report", report);
				Connection con = new Connection(hm, "MobilityControl.php",
						ErrorReportActivity.this, REPORT_ERROR, false);
				con.go();
			}
		});
	}
	
	/**
	 * Per guidare l'utente a riavviare il Proweb
	 * lo porto alla schermata iniziale (SplashScreen). 
	 */
	private void goToSplashScreen(){
		Intent i = new Intent(this,SplashScreenActivity.class);
		startActivity(i);
		// finish removes this screen, so Back from the splash screen does not return to it.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		Helper.resumeActivity();
		// A new receiver object is built on each resume, and onPause unregisters that same
		// instance, so only one is registered at a time.
		initLocalReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		Helper.pauseActivity();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void initLocalReceiver() {
		mainBR = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// String.matches treats the action as a regular expression that must match the
				// whole string, so the dots in these action names match any character.
				if (action.matches("it.proxima.prowebmobilityteam.connection.notavailable")) {
					finish();
				} else if (action.matches(REPORT_ERROR)) {
					// Only "error" and "success" are handled; the error case is only logged, so
					// the user sees no message for it.
					if (intent.getStringExtra("result").matches("error")) {
						Log.d("ReportError","Response: error");
					} else if (intent.getStringExtra("result").matches("success")) {
						Toast.makeText(context, "Segnalazione errori inviata con successo", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		restoreBroadCastIntents();
	}

	private void restoreBroadCastIntents() {
		// One receiver is registered twice with one action each; a single unregisterReceiver call
		// in onPause removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter(REPORT_ERROR));
	}
}
