/*
 * Robolectric tests that drive MainActivity through the census screens after Harness has logged
 * operator OP1 in and opened the drawer's second entry. Each test works against harness.server,
 * whose JSON data the tests both change and read back, and waits through Harness helpers for
 * asynchronous answers, toasts and fragments. Private helpers open a census through the dialog,
 * build meter rows from the list's adapter, and type, tap and confirm through Harness. The tests
 * cover refusals, presa and meter rules, map coordinates, sync with failed retries, finish and
 * removal, and reloading a finished census from the server.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The meter census, its prese and meters, the map, sync and finish. */
@RunWith(RobolectricTestRunner.class)
public class CensimentoTest {
    /**
     * Harness is a JUnit rule, so its setup and teardown wrap every test; its server is reached
     * through this field.
     */
    @Rule
    public final Harness harness = new Harness();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Drawer position 1 opens the census list whose new-census button nuovo clicks, and every
        // test starts from there.
        main = Harness.startLoggedIn("OP1", "acqua1");
        ((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 1, 1);
    }

    /**
     * Gives the fragment now in the content frame, used to check which screen a step ended on.
     */
    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Opens the new-census dialog, fills in the giro number and confirms. It does not wait, so
     * callers wait themselves for the toast or screen that follows.
     */
    private void nuovo(String giro) {
        Harness.click(main, R.id.censimentoprese_main_nuovocensimento_textview);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_nuovocensimento_numerogiro_edittext)).setText(giro);
        dialog.findViewById(R.id.dialog_nuovocensimento_confirm).performClick();
    }

    private ListView misuratori() {
        return main.findViewById(R.id.manage_censimento_misuratori_listview);
    }

    /**
     * Asks the adapter for a new row view instead of a child of the ListView, so the row exists
     * whether or not the list has been laid out.
     */
    private View misuratore(int position) {
        return misuratori().getAdapter().getView(position, null, misuratori());
    }

    /** A new census of giro 5, with its meters loaded from the server. */
    private void startCensimento() {
        nuovo("5");
        // Giro 5 on the server has three meters; waiting for all three makes sure the load has
        // finished, not only that the screen is shown.
        Harness.waitFor("meters", () -> shown() instanceof ManageCensimentoFragment && misuratori().getAdapter().getCount() == 3);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        Harness.type(main, id, value);
    }

    /**
     * Opens the menu item's dialog, enters the value in its matricola field and confirms;
     * gotopresa uses the same dialog ids for a presa number.
     */
    private void dialogInput(int menuItem, String value) {
        shadowOf(main).clickMenuItem(menuItem);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.dialog_cercamisuratore_matricola_edittext)).setText(value);
        ask.findViewById(R.id.dialog_cercamisuratore_confirm).performClick();
        Harness.idle();
    }

    /** Saves presa 50001 with two branches and one meter on it. */
    private void savePresaWithMeter() {
        // Two branches and both coordinates pass the save checks that
        // presaAndMetersAreManagedWithTheirChecks shows; the meter is assigned only after the save
        // is confirmed.
        type(R.id.manage_censimento_numerodiramazioni_edittext, "2");
        type(R.id.manage_censimento_latitudine_edittext, "43.77");
        type(R.id.manage_censimento_longitudine_edittext, "11.25");
        Harness.click(main, R.id.manage_censimento_savepresainformation_textview);
        Harness.confirm();
        // Meter 0 goes to the presa on screen, 50001, which the sync test later finds on the
        // server.
        misuratore(0).findViewById(R.id.list_misuratori_censimento_assegnapresa_textview).performClick();
        Harness.idle();
    }

    /** Counts the replies that reach EventBus's subscribers, by the action they answer. */
    public static class Replies {
        /**
         * Synchronized because EventBus may deliver on a background thread while the test thread
         * counts.
         */
        final List<String> actions = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onConnectionEvent(ConnectionEvent event) {
            actions.add(event.action);
        }
    }

    @Test
    public void aNewCensusIsRefusedWhenEmptyGoingOrBusyThenStartsContinuesAndWaitsToBeRemoved() throws Exception {
        Replies replies = new Replies();
        EventBus.getDefault().register(replies);
        // An empty giro is refused on the device with an immediate toast; giro 6 needs the server,
        // which reports it as held by OP3, so that case has to wait.
        nuovo("");
        assertEquals("Inserisci il numero del giro per cui effettuare il censimento", ShadowToast.getTextOfLatestToast());
        nuovo("6");
        Harness.waitForToast("Il censimento per questo giro è già in carico all'operatore OP3 - Anna Verdi");
        startCensimento();
        assertEquals("50001", text(R.id.manage_censimento_numeropresa_edittext));
        // Exactly one presa is stored and exactly one prepare answer reached subscribers, so
        // starting a census sends prepare once.
        assertEquals(1, new InnerDb(main).getPreseList("5").size());
        assertEquals(1, Collections.frequency(replies.actions, "it.proxima.prowebmobilityteam.preparenuovocensimento.response"));
        // The server now records OP1 as the holder of giro 5's census.
        assertEquals("OP1", harness.server.data().getJSONArray("censimenti").optJSONObject(0).optString("operatore"));

        main.onBackPressed();
        Harness.idle();
        // After going back, a second census for the same giro is refused on the device, an
        // unsynced census cannot be removed, and continuing it restores presa 50001 with its three
        // meters.
        nuovo("5");
        assertEquals("Esiste già un censimento in corso per questo giro", ShadowToast.getTextOfLatestToast());
        ListView censimenti = main.findViewById(R.id.censimentoprese_main_listview);
        censimenti.getAdapter().getView(0, null, censimenti).findViewById(R.id.censimenti_item_rimuovicensimento).performClick();
        assertEquals("E' necessario sincronizzare il censimento prima di poterlo rimuovere", ShadowToast.getTextOfLatestToast());
        censimenti.getAdapter().getView(0, null, censimenti).findViewById(R.id.censimenti_item_continuacensimento).performClick();
        Harness.idle();
        assertTrue(shown() instanceof ManageCensimentoFragment);
        assertEquals("50001", text(R.id.manage_censimento_numeropresa_edittext));
        assertEquals(3, misuratori().getAdapter().getCount());
    }

    /** Opens the census of giro 5, kept on the device, as continuing it from the list does. */
    private Fragment openCensimento() {
        // Stores a going census of giro 5 on the device and opens the manage screen for it
        // directly, without the dialog, so prepare runs against whatever the server holds at that
        // moment.
        new InnerDb(main).addCensimento(new Censimento(0, "going", "5", "", ""));
        Bundle args = new Bundle();
        args.putString("numerogiro", "5");
        Fragment manage = new ManageCensimentoFragment();
        manage.setArguments(args);
        // The transaction is added to the back stack, so onBackPressed in a test pops back to the
        // census list.
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, manage, "managecensimento").addToBackStack("managecensimento").commit();
        return manage;
    }

    @Test
    public void aBusyAnswerToPrepareLeavesTheCensusOnce() throws Exception {
        // Marks the server's first census as held by OP3 before the screen opens, so prepare
        // answers that it is busy.
        harness.server.data().getJSONArray("censimenti").getJSONObject(0).put("operatore", "OP3");
        openCensimento();
        Harness.waitForToast("Il censimento per il giro 5 è già in corso, eseguito dall'operatore n° OP3 (Anna Verdi)");
        assertTrue(shown() instanceof MainCensimentiFragment);
        // After the busy answer, the local row's giro reads not found and the census list is
        // shown.
        assertEquals("not found", new InnerDb(main).getCensimentiList().get(0).getGiroCensimento());
    }

    @Test
    public void leavingWhileTheMetersLoadLetsTheLoadFinish() throws Exception {
        Fragment manage = openCensimento();
        main.getFragmentManager().executePendingTransactions();
        // The load waits behind a task of the screen's worker until the screen is left.
        CountDownLatch leave = new CountDownLatch(1);
        // Reflection is used because the field is private; the test needs the same executor to
        // which the screen submits its meter load.
        Field worker = ManageCensimentoFragment.class.getDeclaredField("executorService");
        worker.setAccessible(true);
        ExecutorService executor = (ExecutorService) worker.get(manage);
        executor.execute(() -> {
            try {
                leave.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // A visible progress bar shows that the load has started and is waiting behind the
        // blocking task.
        Harness.waitFor("load", () -> main.findViewById(R.id.manage_censimento_progressbar).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        Harness.idle();
        // The latch is released only after back has removed the screen, so the load finishes with
        // no screen attached.
        leave.countDown();
        // awaitTermination returns true only for an executor that has been shut down and has
        // finished all its tasks, so leaving the screen shut the worker down and the queued load
        // still ran to the end.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        Harness.idle();
        // C503, one of giro 5's meters, reached InnerDb even though the screen had already gone.
        assertTrue(new InnerDb(main).getMisuratoreCensimento("C503") != null);
    }

    @Test
    public void aCensusOfAGiroWithoutMetersStartsAtItsFirstPresa() {
        // Giro 7 has no meters; the screen still opens on presa 70001.
        nuovo("7");
        Harness.waitFor("first presa", () -> shown() instanceof ManageCensimentoFragment
                && "70001".equals(text(R.id.manage_censimento_numeropresa_edittext)));
        // Even with nothing to load, the latest wake lock must end up released.
        Harness.waitFor("screen sleeps", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void presaAndMetersAreManagedWithTheirChecks() {
        startCensimento();
        // The save checks run in order: the number of branches first, then the coordinates.
        Harness.click(main, R.id.manage_censimento_savepresainformation_textview);
        assertEquals("Inserisci il numero di diramazioni della presa", ShadowToast.getTextOfLatestToast());
        type(R.id.manage_censimento_numerodiramazioni_edittext, "2");
        Harness.click(main, R.id.manage_censimento_savepresainformation_textview);
        assertEquals("E' necessario aggiornare le coordinate satellitari della presa", ShadowToast.getTextOfLatestToast());
        // Meters 0 and 1 are assigned to the presa while it has two branches, so the third
        // assignment is refused.
        misuratore(0).findViewById(R.id.list_misuratori_censimento_assegnapresa_textview).performClick();
        misuratore(1).findViewById(R.id.list_misuratori_censimento_assegnapresa_textview).performClick();
        Harness.idle();
        misuratore(2).findViewById(R.id.list_misuratori_censimento_assegnapresa_textview).performClick();
        Harness.idle();
        assertEquals("Tutte le diramazioni per questa presa sono state assegnate", ShadowToast.getTextOfLatestToast());
        // With two meters assigned, lowering the branches to 1 fails the save; removing meter 1
        // and confirming leaves C501 on 50001 and lets the save go through.
        type(R.id.manage_censimento_numerodiramazioni_edittext, "1");
        type(R.id.manage_censimento_latitudine_edittext, "43.77");
        type(R.id.manage_censimento_longitudine_edittext, "11.25");
        Harness.click(main, R.id.manage_censimento_savepresainformation_textview);
        assertEquals("Il numero di diramazioni non può essere inferiore al numero di misuratori assegnati a questa presa.", ShadowToast.getTextOfLatestToast());
        misuratore(1).findViewById(R.id.list_misuratori_censimento_rimuovipresa_textview).performClick();
        Harness.confirm();
        assertEquals("50001", new InnerDb(main).getMisuratoreCensimento("C501").getNumeroPresa());
        Harness.click(main, R.id.manage_censimento_savepresainformation_textview);
        assertEquals("Informazioni presa salvate con successo!", ShadowToast.getTextOfLatestToast());

        // 50001 is the first presa of giro 5, so going to the previous one is refused; the next
        // one is 50002, which has no branches stored yet.
        Harness.click(main, R.id.manage_censimento_previouspresa_textview);
        assertEquals("Il numero presa attuale è il primo della serie per questo giro", ShadowToast.getTextOfLatestToast());
        Harness.click(main, R.id.manage_censimento_nextpresa_textview);
        assertEquals("50002", text(R.id.manage_censimento_numeropresa_edittext));
        assertEquals("", text(R.id.manage_censimento_numerodiramazioni_edittext));
        // 70000 lies outside giro 5's presa range; going back to 50001 shows the single branch
        // saved above.
        dialogInput(R.id.gotopresa, "70000");
        assertEquals("La presa inserita è fuori dal range di prese per questo giro", ShadowToast.getTextOfLatestToast());
        dialogInput(R.id.gotopresa, "50001");
        assertEquals("1", text(R.id.manage_censimento_numerodiramazioni_edittext));

        // zz matches no meter, while lowercase c50 matches three meters such as C501, and the
        // results open in the search popup.
        dialogInput(R.id.searchbymat, "zz");
        assertEquals("Misuratore inesistente", ShadowToast.getTextOfLatestToast());
        dialogInput(R.id.searchbymat, "c50");
        assertTrue(Helper.isSearchPopupVisible());
        PopupWindow found = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertEquals(3, ((ListView) found.getContentView().findViewById(R.id.pop_search_misuratori_listView)).getAdapter().getCount());
        // Back closes the search popup instead of leaving the screen.
        main.onBackPressed();
        Harness.idle();
        assertTrue(!found.isShowing());
        // The prese list shows one entry, carrying the user of the meter that is still assigned.
        shadowOf(main).clickMenuItem(R.id.preselist);
        PopupWindow prese = shadowOf(main.getApplication()).getLatestPopupWindow();
        ListView assigned = prese.getContentView().findViewById(R.id.pop_lista_prese_listView);
        assertEquals(1, assigned.getAdapter().getCount());
        assertEquals("Utente: Bruno Ferri", ((TextView) assigned.getAdapter().getView(0, null, assigned)
                .findViewById(R.id.lista_prese_item_ututent_textview)).getText().toString());
    }

    /**
     * Sends one synthetic touch at view coordinates; a down and up pair makes a tap, and a move
     * between them makes a drag.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theMapGivesThePresaItsCoordinatesByTapDragOrGpsFix() {
        startCensimento();
        Harness.click(main, R.id.manage_censimento_refreshcoords_imageview);
        Harness.idle();
        MapChooseDialog map = (MapChooseDialog) main.getFragmentManager().findFragmentByTag("localizationDialog");
        View mapView = main.getFragmentManager().findFragmentById(R.id.field_map_dialog_mapfrag).getView();
        // Saving before any tap or location fix is refused.
        map.getDialog().findViewById(R.id.map_dialog_save_button).performClick();
        assertEquals("E' necessario toccare un punto sulla mappa oppure il tasto per la localizzazione automatica prima di confermare",
                ShadowToast.getTextOfLatestToast());
        // With the GPS off the location button opens its settings and lets the screen sleep.
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The point 5 px in from the top-right corner presses the location button.
        touch(mapView, MotionEvent.ACTION_DOWN, mapView.getWidth() - 5, 5);
        touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() - 5, 5);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        float cx = mapView.getWidth() / 2f;
        float cy = mapView.getHeight() / 2f;
        // A tap at the center sets a point and a drag 10 px to the right moves it; the saved
        // latitude is 0.0 and the longitude is above 0.
        touch(mapView, MotionEvent.ACTION_DOWN, cx, cy);
        touch(mapView, MotionEvent.ACTION_UP, cx, cy);
        touch(mapView, MotionEvent.ACTION_DOWN, cx, cy);
        touch(mapView, MotionEvent.ACTION_MOVE, cx + 10, cy);
        touch(mapView, MotionEvent.ACTION_UP, cx + 10, cy);
        map.getDialog().findViewById(R.id.map_dialog_save_button).performClick();
        Harness.idle();
        assertEquals("0.0", text(R.id.manage_censimento_latitudine_edittext));
        assertTrue(Double.parseDouble(text(R.id.manage_censimento_longitudine_edittext)) > 0);

        Harness.click(main, R.id.manage_censimento_refreshcoords_imageview);
        Harness.idle();
        map = (MapChooseDialog) main.getFragmentManager().findFragmentByTag("localizationDialog");
        mapView = main.getFragmentManager().findFragmentById(R.id.field_map_dialog_mapfrag).getView();
        // With GPS on, the button is pressed twice; the single simulated fix must then clear every
        // listener and both wake locks.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        touch(mapView, MotionEvent.ACTION_DOWN, mapView.getWidth() - 5, 5);
        touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() - 5, 5);
        PowerManager.WakeLock firstPress = ShadowPowerManager.getLatestWakeLock();
        touch(mapView, MotionEvent.ACTION_DOWN, mapView.getWidth() - 5, 5);
        touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() - 5, 5);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.7696);
        fix.setLongitude(11.2558);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        Harness.idle();
        // Pressed twice, the button leaves no listener and no lock behind once the fix arrives.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertFalse(firstPress.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
        map.getDialog().findViewById(R.id.map_dialog_save_button).performClick();
        Harness.idle();
        assertEquals("43.7696", text(R.id.manage_censimento_latitudine_edittext));
        assertEquals("11.2558", text(R.id.manage_censimento_longitudine_edittext));

        // Closed by back without the location permission, the map goes and can be opened again.
        Harness.click(main, R.id.manage_censimento_refreshcoords_imageview);
        Harness.idle();
        // Permissions are denied while the map is open; cancelling must still remove the dialog
        // fragment so that the next tap can open a new one.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((MapChooseDialog) main.getFragmentManager().findFragmentByTag("localizationDialog")).getDialog().cancel();
        Harness.idle();
        assertNull(main.getFragmentManager().findFragmentByTag("localizationDialog"));
        Harness.click(main, R.id.manage_censimento_refreshcoords_imageview);
        Harness.idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("localizationDialog") != null);
    }

    @Test
    public void syncStoresPreseAndMetersOnTheServerThenFinishAndANewCensusGetsThemBack() throws Exception {
        startCensimento();
        savePresaWithMeter();
        // Finish is refused until the census has been synced.
        shadowOf(main).clickMenuItem(R.id.finish);
        assertEquals("Prima di terminare il censimento è necessario sincronizzarlo con il database", ShadowToast.getTextOfLatestToast());
        // A sync that does not reach the server leaves the presa and its meter to be sent again.
        Harness.serverUnreachable();
        shadowOf(main).clickMenuItem(R.id.sync);
        Harness.waitForToast("Connessione al database fallita. Si prega di riprovare");
        // Back online, the retried sync delivers the presa with 2 branches, and the meter on
        // 50001, to the server.
        harness.serverReachable();
        shadowOf(main).clickMenuItem(R.id.sync);
        Harness.waitForToast("Sincronizzazzione avvenuta con successo");
        JSONObject censimento = harness.server.data().getJSONArray("censimenti").getJSONObject(0);
        assertEquals("2", censimento.getJSONArray("prese").getJSONObject(0).getString("diramazioni"));
        assertEquals("50001", censimento.getJSONArray("utenti").getJSONObject(0).getString("numeropresa"));

        // A finish that cannot reach the server shows a failure toast; the retry finishes the
        // census and returns to the list, where it is marked Terminato.
        Harness.serverUnreachable();
        shadowOf(main).clickMenuItem(R.id.finish);
        Harness.waitForToast("Chiusura del censimento non riuscita. Si prega di riprovare");
        harness.serverReachable();
        shadowOf(main).clickMenuItem(R.id.finish);
        Harness.waitFor("finish", () -> shown() instanceof MainCensimentiFragment);
        ListView censimenti = main.findViewById(R.id.censimentoprese_main_listview);
        assertEquals("Stato: Terminato", ((TextView) censimenti.getAdapter().getView(0, null, censimenti)
                .findViewById(R.id.censimenti_item_status)).getText().toString());
        // A finished census can be removed, which leaves the list empty.
        censimenti.getAdapter().getView(0, null, censimenti).findViewById(R.id.censimenti_item_rimuovicensimento).performClick();
        Harness.idle();
        censimenti = main.findViewById(R.id.censimentoprese_main_listview);
        assertEquals(0, censimenti.getAdapter().getCount());

        // Starting giro 5 again loads from the server the presa and meter assignment synced above.
        startCensimento();
        assertEquals("50001", text(R.id.manage_censimento_numeropresa_edittext));
        assertEquals("2", text(R.id.manage_censimento_numerodiramazioni_edittext));
        assertEquals("Presa: 50001", ((TextView) misuratore(0).findViewById(R.id.list_misuratori_censimento_numeropresa_textview)).getText().toString());
    }
}
