/*
 * Hosts the main screen for the operator stored by the login step: a toolbar with a navigation
 * drawer whose row positions selectItem maps to fragments, disabled sections or logout. Fragments
 * are swapped into content_frame through the framework FragmentManager. onBackPressed works
 * through a fixed order: drawer, popups tracked by Helper, the home fragment, then the back stack.
 * On each resume the screen registers a local broadcast receiver, may send a Google id update and
 * asks to become the default SMS app; onPause unregisters the receiver. A successful logout reply
 * deactivates the operator in InnerDb and returns to SplashScreenActivity.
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
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Action string for the reply to the Google id update sent from onResume; it is also one of
     * the receiver's filters.
     */
    private static String UPDATE_OPGOOGLEID = "it.proxima.prowebmobilityteam.update.googleid.response";

    /**
     * Action string for the reply to the logout request, handled in initLocalReceiver.
     */
    private static String LOGOUT_RESPONSE = "it.proxima.prowebmobilityteam.logout.response";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDraw;
    private TextView descrizioneOperatore;
    private TextView codiceOperatore;

    private InnerDb innerDb;

    private Pref pref;

    private BroadcastReceiver mainBR;

    private Activity ac;

    /**
     * Loaded once in onCreate from the code LoginActivity saved in Pref, and used only to fill the
     * drawer header.
     */
    private Operatore currentOperatore;

    private ImageView proweblogo;

    /**
     * Replaced by a new UpdateManager each time the updates menu item is chosen.
     */
    private UpdateManager um;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ac = this;
        innerDb = new InnerDb(ac);
        pref = new Pref(ac);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Home-as-up shows the drawer toggle icon in the toolbar, and the title text is hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDraw = (LinearLayout) findViewById(R.id.left_drawer);
        // Opening and closing both call invalidateOptionsMenu, so the options menu is rebuilt for
        // the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,  //drawerlayout
                R.string.action_settings,  //drawer open description
                R.string.app_name  //drawer close description
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
        // Order matters: each item's index is the position selectItem switches on, so logout must
        // stay at index 5 unless selectItem is changed to match.
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_home), R.drawable.home));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_censimento), R.drawable.ic_censimentoprese_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_giriletture), R.drawable.ic_giriletture_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_squadre), R.drawable.ic_workers_normal));
        items.add(new DrawerItem("Censimento stanzette", R.drawable.ic_workers_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_logout), R.drawable.ic_logout_cartoon_normal));

        mDrawerList.setAdapter(new DrawerListAdapter(getApplicationContext(), R.layout.drawer_list_item, items));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the layout's queue so syncState runs after onCreate has finished, and
                // the toggle icon then matches the drawer's actual state.
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Relies on LoginActivity having stored the last operator code in Pref, and that
        // operator's row in InnerDb, before this screen starts.
        currentOperatore = innerDb.getOperatore(pref.getLastOperatore());

        descrizioneOperatore = (TextView) findViewById(R.id.draw_text_top_opname);
        codiceOperatore = (TextView) findViewById(R.id.draw_text_top_opcode);

        descrizioneOperatore.setText("Operatore: " + currentOperatore.getDescrizione());
        codiceOperatore.setText("Codice Operatore: " + currentOperatore.getCodice());

        proweblogo = (ImageView) findViewById(R.id.photo_left_drawer);
        // Tapping the logo opens a dialog that calls innerDb.clearDb only when the typed text
        // equals a fixed string; empty or other text just shows a message and leaves the dialog
        // open.
        proweblogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog confirmation = new Dialog(ac);
                confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmation.setContentView(R.layout.dialog_davvero);
                final EditText pass = (EditText) confirmation.findViewById(R.id.dialog_davvero_edittext);
                TextView ok = (TextView) confirmation.findViewById(R.id.dialog_davvero_confirm);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pass.getText().toString().matches("")) {
                            Toast.makeText(ac, "Inserisci password", Toast.LENGTH_LONG).show();
                        } else if (!pass.getText().toString().matches("DB_RESET_PASSWORD")) {
                            Toast.makeText(ac, "Password errata", Toast.LENGTH_LONG).show();
                        } else {
                            //clear db
                            innerDb.clearDb();
                            Toast.makeText(ac, "Eseguito", Toast.LENGTH_LONG).show();
                            // Only a completed clear closes the dialog; Cancel closes it without
                            // changing anything.
                            confirmation.dismiss();
                        }
                    }
                });
                TextView cancel = (TextView) confirmation.findViewById(R.id.dialog_davvero_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmation.dismiss();
                    }
                });
                confirmation.show();
            }
        });
        initialize();
    }

    private void initialize() {
        // Opening with position 0 shows HomeFragment and checks the first drawer row.
        freshStart();
    }

    private void freshStart() {
        selectItem(0);
    }

    private void launchGoingGiro(Giro giro) {
    }

    private void launchPausedGiriChooser(ArrayList<Giro> pausedGiri) {

    }

    /**
     * Passes the tapped drawer row index straight to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Maps drawer positions to screens: 0 home, 1 censimenti, 2 maingiri. Positions 3 and 4 only
     * show a disabled message and 5 starts logout; these, and any other position, return before
     * the fragment change and before the drawer closes.
     */
    private void selectItem(int position) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment f;
        String tag;
        if (position == 0) {
            f = new HomeFragment();
            tag = "home";
        } else if (position == 1) {
            f = new MainCensimentiFragment();
            tag = "censimenti";
        } else if (position == 2) {
            f = new MainGiriFragment();
            tag = "maingiri";
        } else if (position == 3) {
            Toast.makeText(this, "Sezione disabilitata", Toast.LENGTH_SHORT).show();
            return;
        } else if (position == 4) {
            Toast.makeText(this, "Sezione disabilitata", Toast.LENGTH_SHORT).show();
            return;
        } else if (position == 5) {
            logoutOperatore();
            return;
        } else {
            return;
        }

        // Popping the current top entry first keeps drawer navigation one entry deep. Example:
        // with home showing (count 1), choosing position 1 pops home to 0, then adds censimenti,
        // giving 1 again.
        fragmentManager.popBackStackImmediate();
        // The tag given here is what onBackPressed looks up to tell whether home is showing.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, f, tag)
                .addToBackStack(tag)
                .commit();

        // Applies the committed replace right away instead of on a later pass of the main thread,
        // so the new fragment is in place before the drawer closes.
        fragmentManager.executePendingTransactions();

        // update selected item, then close the drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDraw);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == R.id.aggiornamenti) {
            um = new UpdateManager(ac);
            um.checkForUpdates();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the stored operator code. The operator is deactivated locally and the screen left only
     * when the LOGOUT_RESPONSE reply reports success, so a failed reply keeps the operator here.
     */
    private void logoutOperatore() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("action", "logoutOperatore");
        hm.put("codiceoperatore", pref.getLastOperatore());
        Connection db = new Connection(hm,
                "MobilityControl.php",
                ac,
                LOGOUT_RESPONSE,
                true);
        db.setDialogString("Disconnessione in corso...");
        db.go();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        Helper.resumeActivity();
        Log.d("Versione", "" + Helper.getPrivateVersion());
        initLocalReceiver();

        // The Google id is resent on every resume while Helper reports it is needed; only a
        // success reply clears that flag in the receiver, so a failed send is retried on the next
        // resume.
        if (Helper.needGoogleIdUpdate()) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("action", "updateOpIdGoogle");
            hm.put("codiceoperatore", pref.getLastOperatore());
            hm.put("opidgoogle", pref.getLastOpIdGoogle());
            new Connection(hm,
                    "MobilityControl.php",
                    this,
                    UPDATE_OPGOOGLEID,
                    false)
                    .go();
        }
        checkSmsDefault();
        super.onResume();
    }

    /**
     * On API 19 and later, if another package is the default SMS app, the system screen for
     * changing it is started. Because this runs on every resume, the prompt comes back each time
     * until this app is the default.
     */
    private void checkSmsDefault() {
        String myPackageName = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            //prompt the user to change the default SMS package
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
            startActivity(intent);
            Log.d("DefaultSMSMS", "asking to set default");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.pauseActivity();
        // Removes all three filters of mainBR at once, balancing the registration made in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
        Connection db = new Connection();
        db.haltAll();
    }

    /**
     * Back is used by the first case that applies: an open drawer closes; an open popup tracked by
     * Helper is closed by posting a named TickEvent; a visible home fragment finishes the
     * activity; a stack of two or more entries pops one; otherwise home is shown. Example: on
     * censimenti with one entry, Back goes to home instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        int countFm = fm.getBackStackEntryCount();
        if (mDrawerLayout.isDrawerOpen(mDraw)) {
            mDrawerLayout.closeDrawer(mDraw);
        } else if (Helper.isListaPopupVisible()) {
            EventBus.getDefault().post(new TickEvent("closelistapopup"));
        } else if (Helper.isSearchPopupVisible()) {
            EventBus.getDefault().post(new TickEvent("closesearchpopup"));
        } else if (Helper.isPresePopupVisible()) {
            EventBus.getDefault().post(new TickEvent("closepresepopup"));
        } else if (fm.findFragmentByTag("home") != null && fm.findFragmentByTag("home").isVisible()) {
            finish();
        } else if (countFm >= 2) {
            fm.popBackStack();
        } else if (countFm < 2) {
            selectItem(0);
        } else {
            super.onBackPressed();
        }
    }

    private void initLocalReceiver() {
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each branch parses the response extra only for its own action. A reply whose
                // result is not success is ignored, and a JSON error is only printed.
                String action = intent.getAction();
                JSONObject response;
                try {
                    if (action.matches(LOGOUT_RESPONSE)) {
                        response = new JSONObject(intent.getStringExtra("response"));
                        if (response.getString("result").matches("success")) {
                            // Pref is not cleared here, so the last operator code stays stored
                            // after logout.
                            innerDb.deactivateOperatore(pref.getLastOperatore());
                            goToSplashScreen();
                        }
                    } else if (action.matches(UPDATE_OPGOOGLEID)) {
                        response = new JSONObject(intent.getStringExtra("response"));
                        if (response.getString("result").matches("success")) {
                            Helper.setNeedGoogleIdUpdate(false);
                        }
                    } else if (action.matches("it.proxima.prowebmobilityteam.connection.notavailable")) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        restoreBroadCastIntents();
    }

    /**
     * The notavailable literal is the same string LoginActivity registers as NO_CONNECTION.
     */
    private void restoreBroadCastIntents() {
        LocalBroadcastManager.getInstance(ac).registerReceiver(
                mainBR,
                new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(
                mainBR,
                new IntentFilter(LOGOUT_RESPONSE));
        LocalBroadcastManager.getInstance(ac).registerReceiver(
                mainBR,
                new IntentFilter(UPDATE_OPGOOGLEID));
    }

    private void goToSplashScreen() {
        Intent i = new Intent(this, SplashScreenActivity.class);
        startActivity(i);
        // Finishing removes this screen, so Back from the splash screen does not reopen it.
        finish();
    }
}
