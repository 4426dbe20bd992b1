/*
 * Decides where the app starts. Each time the screen resumes, it checks camera, phone-state and
 * both location permissions, then opens the login screen when no operator is active, or the main
 * screen otherwise, and finishes itself. If any of the four is missing, it asks for six
 * permissions, and onRequestPermissionsResult either runs the check again or closes the splash
 * with a message. A local broadcast receiver is registered in onResume and removed in onPause.
 */
package it.proxima.prowebmobilityteam.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Broadcast action names. The filter registered in restoreBroadCastIntents uses only
     * NO_CONNECTION.
     */
    private static String LOGIN_RESPONSE = "it.proxima.prowebmobilityteam.login.response";
    private static String NO_CONNECTION = "it.proxima.prowebmobilityteam.connection.notavailable";

    private Activity ac;

    private Pref pref;

    private BroadcastReceiver mainBR;
    private InnerDb innerDb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the layout, database and preferences are set up, so exceptions they
        // throw also reach ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_login);
        ac = this;
        innerDb = new InnerDb(ac);
        pref = new Pref(ac);
    }

    private void initialize(){
        // Only these four are needed to go on. Write storage and install packages are requested
        // below but not checked here.
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Operatore operatore = innerDb.getActiveOperatore();
            if (operatore == null) {
                launchLoginActivity();
            } else {
                // The active operator's code is saved as the last operator before the main screen
                // opens.
                pref.setLastOperatore(operatore.getCodice());
                launchMainActivity();
            }
        }else{
            // The order of this six-entry array fixes the indices that onRequestPermissionsResult
            // reads for code 2003.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 2003);
        }
    }

    /**
     * Both launchers call finish after starting the next screen, which takes the splash off the
     * back stack, so back does not return to it.
     */
    private void launchLoginActivity(){
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void launchMainActivity(){
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.resumeActivity();

        // The receiver is built and registered before initialize, which may start another activity
        // and finish this one.
        initLocalReceiver();
        initialize();
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.pauseActivity();

        // Pairs with the registration in onResume. Each resume creates a new receiver object, and
        // this removes the current one.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
        Connection db = new Connection();
        db.haltAll();
    }

    private void initLocalReceiver(){
        // Expects a "response" extra holding JSON with a "result" field, and malformed JSON is
        // only printed. A login error is logged with its method and message. Other results, and
        // the no-connection action, do nothing further.
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                try {
                    JSONObject response = new JSONObject(intent.getStringExtra("response"));
                    String responseResult = response.getString("result");


                    if (action.matches(LOGIN_RESPONSE)){

                        if (responseResult.matches("error")){
                            Log.d("Login Response","Error - Method: "+response.getString("method")+" Message: "+ response.getString("message"));
                        }else{
                            return;
                        }

                    } else if (action.matches(NO_CONNECTION)) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        restoreBroadCastIntents();
    }

    private void restoreBroadCastIntents(){
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter(NO_CONNECTION));
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        switch (permsRequestCode) {

            case 2003:

                // Indices follow the request array: 0 camera, 1 phone state, 2 write storage and 3
                // install packages. An interrupted request gives empty results: onResume asks again.
                if (grantResults.length == 0)
                    break;
                boolean cameraAccepted = grantResults[0]==PackageManager.PERMISSION_GRANTED;
                boolean readPhoneAccepted = grantResults[1]==PackageManager.PERMISSION_GRANTED;
                // location permissions are the last two of the requested array
                boolean fineLocactionAccepted = grantResults[4]==PackageManager.PERMISSION_GRANTED;
                boolean coarseLocactionAccepted = grantResults[5]==PackageManager.PERMISSION_GRANTED;


                // Only the four permissions checked in initialize must be granted, so a refusal of
                // storage or install packages does not stop the app. When they are all granted,
                // initialize routes as usual.
                if (cameraAccepted && readPhoneAccepted && fineLocactionAccepted && coarseLocactionAccepted) {
                    initialize();
                }else {
                    // Refusing any of the four shows a message and closes the splash.
                    Toast.makeText(this,getResources().getString(R.string.splash_nopermission), Toast.LENGTH_LONG).show();
                    finish();
                }

                break;

            default:
                break;
        }
    }

}
