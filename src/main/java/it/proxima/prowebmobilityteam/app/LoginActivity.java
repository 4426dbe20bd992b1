/*
 * Collects an operator code and password, sends them as a loginOperatore request to
 * MobilityControl.php through Connection, and handles the reply in a local broadcast receiver.
 * That receiver is created and registered in onResume and unregistered in onPause, so replies are
 * acted on only between those two calls. A success reply records the operator in InnerDb, marks it
 * active and stores its code and description in Pref. It then replaces this screen with
 * MainActivity, which reads that stored code back to load the operator.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextView loginButton;
    private EditText codiceOperatore;
    private EditText password;
    private InnerDb innerDb;
    private Pref pref;

    /**
     * Activity kept as the Context for the toasts, Connection and LocalBroadcastManager calls made
     * from the anonymous listener and receiver classes.
     */
    private Activity ac;

    /**
     * Handed to the login Connection as its action string and also registered as a receiver filter
     * in restoreBroadCastIntents.
     */
    private static String LOGIN_RESPONSE = "it.proxima.prowebmobilityteam.login.response";

    /**
     * Registered as a second filter on the same receiver; MainActivity registers the same literal
     * string.
     */
    private static String NO_CONNECTION = "it.proxima.prowebmobilityteam.connection.notavailable";

    /**
     * Rebuilt on every onResume, so each resume adds exactly one registration that onPause
     * removes.
     */
    private BroadcastReceiver mainBR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ac = this;
        // Created here, before any click or receive handler that uses them can run.
        innerDb = new InnerDb(ac);
        pref = new Pref(ac);
        initialize();
    }

    private void initialize() {
        codiceOperatore = (EditText) findViewById(R.id.login_activity_codop_edittext);
        password = (EditText) findViewById(R.id.login_activity_password_edittext);
        loginButton = (TextView) findViewById(R.id.login_activity_loginbutton_textview);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless both fields are filled; fieldsReady shows the message for
                // the first empty field.
                if (fieldsReady()) {
                    // Parameters for the request: the action name plus the code and password
                    // exactly as typed, with no trimming.
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("action", "loginOperatore");
                    hm.put("codiceoperatore", codiceOperatore.getText().toString());
                    hm.put("password", password.getText().toString());
                    // LOGIN_RESPONSE is the action string that the receiver built in
                    // initLocalReceiver listens for.
                    Connection db = new Connection(hm,
                            "MobilityControl.php",
                            ac,
                            LOGIN_RESPONSE,
                            true);
                    db.setDialogString(ac.getResources().getString(R.string.pd_login));
                    db.go();
                }
            }
        });
        // Puts the cursor on the code field, the first one fieldsReady checks.
        codiceOperatore.requestFocus();
    }

    /**
     * Checks the code before the password and stops at the first empty one: with both empty, only
     * the code message shows and the code field takes focus. matches("") is true only for empty
     * text, so a field holding just spaces counts as filled.
     */
    private boolean fieldsReady() {
        boolean ready = true;
        if (codiceOperatore.getText().toString().matches("")) {
            Toast.makeText(ac, "Inserire il codice operatore", Toast.LENGTH_SHORT).show();
            codiceOperatore.requestFocus();
            ready = false;
        } else if (password.getText().toString().matches("")) {
            Toast.makeText(ac, "Inserire la password", Toast.LENGTH_SHORT).show();
            password.requestFocus();
            ready = false;
        }
        return ready;
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.resumeActivity();
        initLocalReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.pauseActivity();
        // Replies that arrive while paused are not handled by this screen, because the receiver is
        // no longer registered.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
        Connection db = new Connection();
        db.haltAll();
    }

    private void initLocalReceiver() {
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                JSONObject response;
                try {
                    // The reply's JSON text comes in the response extra. A missing key such as
                    // result throws JSONException, which is only printed, so the user sees no
                    // message.
                    response = new JSONObject(intent.getStringExtra("response"));
                    String responseResult = response.getString("result");
                    // Result values: error is only logged; notfound and wrongpassword show a
                    // message and refocus the matching field; success logs the operator in; any
                    // other value is ignored.
                    if (action.matches(LOGIN_RESPONSE)) {
                        if (responseResult.matches("error")) {
                            Log.d("Login Response", "Error - Method: " +
                                    response.getString("method") + " Message: " +
                                    response.getString("message"));
                        } else if (responseResult.matches("notfound")) {
                            Toast.makeText(ac, "Codice operatore inesistente",
                                    Toast.LENGTH_LONG).show();
                            codiceOperatore.requestFocus();
                            Log.d("Login Response", "Operatore Not Found");
                        } else if (responseResult.matches("wrongpassword")) {
                            Toast.makeText(ac, "Password errata",
                                    Toast.LENGTH_LONG).show();
                            password.requestFocus();
                            Log.d("Login Response", "Wrong Password");
                        } else if (responseResult.matches("success")) {
                            Log.d("Login Response", "Operatore successfully logged in");
                            //se l'operatore non è presente nel db inserisco
                            if (!innerDb.operatoreExist(response.getString("codiceoperatore"))) {
                                innerDb.addOperatore(
                                        response.getString("codiceoperatore"),
                                        response.getString("descrizione"),
                                        response.getString("password"),
                                        response.getInt("letturista"),
                                        response.getInt("operatore")
                                );
                            }
                            //aggiorno comunque il campo ativo dell'operatore
                            innerDb.activateOperatore(response.getString("codiceoperatore"));
                            // MainActivity reads this code back from Pref to find the current
                            // operator and to send the logout request.
                            pref.setLastOperatore(response.getString("codiceoperatore"));
                            pref.setDescrizioneLastOperatore(response.getString("descrizione"));
                            // launchMainActivity finishes this screen, so Back from MainActivity
                            // does not return to the login form.
                            launchMainActivity();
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

    private void launchMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The same receiver instance is registered under two filters, and the single
     * unregisterReceiver call in onPause removes both.
     */
    private void restoreBroadCastIntents() {
        LocalBroadcastManager.getInstance(ac).registerReceiver(
                mainBR,
                new IntentFilter(LOGIN_RESPONSE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(
                mainBR,
                new IntentFilter(NO_CONNECTION));
    }
}
