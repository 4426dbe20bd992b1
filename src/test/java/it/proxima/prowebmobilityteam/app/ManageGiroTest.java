/*
 * Walks a downloaded giro on ManageGiroFragment for an operator and checks both the screen and
 * what ends up in InnerDb, on the harness server and on a Bluetooth printer. openGiro logs in,
 * downloads the giri through GiriTest.download and continues one row; the tests then move between
 * utenze, add reading attempts, save, sync, reset and finish. The helpers chain in a fixed way:
 * addReading always takes a photo through takePhoto and saveShot first, because an attempt without
 * a photo is refused. menu and click run the looper after acting, so each assertion sees the
 * settled screen. Server failures are simulated with Harness.serverUnreachable and lifted with
 * harness.serverReachable.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Walking a giro, readings with photos, notice cards, sync, reset and finish. */
@RunWith(RobolectricTestRunner.class)
public class ManageGiroTest {
    @Rule
    public final Harness harness = new Harness();
    private MainActivity main;

    /**
     * Row 0 of the downloaded list is giro 101 in the tests that read it back, and row 1 is giro
     * 102.
     */
    private void openGiro(String codice, String password, int row) {
        main = Harness.startLoggedIn(codice, password);
        continueGiro(GiriTest.download(main), row);
    }

    private void continueGiro(ListView giri, int row) {
        // Builds the row view straight from the adapter and clicks its continue button, then runs
        // pending work so the fragment switch has happened before the check.
        giri.getAdapter().getView(row, null, giri).findViewById(R.id.girimain_item_continuagiro).performClick();
        Harness.idle();
        assertTrue(shown() instanceof ManageGiroFragment);
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The label reads "Cod. Utente: " followed by the user code, which is how the tests tell which
     * utenza is shown.
     */
    private String utenza() {
        return text(R.id.manage_giro_utposiz);
    }

    private void click(int id) {
        Harness.click(main, id);
    }

    /**
     * Runs pending work after the menu click, so dialogs and toasts it triggers are already there
     * when the caller looks for them.
     */
    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        Harness.idle();
    }

    private void takePhoto() {
        click(R.id.manage_giro_scattaphoto_imageview);
        saveShot();
    }

    /** Takes a photo in the open ScattaPhotoDialog, as the device's camera would give it, and saves it. */
    private void saveShot() {
        // The surface callbacks are called by hand, so the dialog sees a created surface before
        // the shot; saving then removes the TakePhoto fragment, and the wait ends there.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("TakePhoto");
        SurfaceView surface = dialog.getDialog().findViewById(R.id.takephoto_dialog_fotosurface_surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        dialog.getDialog().findViewById(R.id.takephoto_dialog_scatta_button).performClick();
        dialog.getDialog().findViewById(R.id.takephoto_dialog_salvafoto_textview).performClick();
        Harness.waitFor("photo saved", () -> main.getFragmentManager().findFragmentByTag("TakePhoto") == null);
    }

    /**
     * Works for a missing reading too: an empty lettura with a causale code such as "05" is
     * accepted as an attempt.
     */
    private void addReading(String lettura, String causale) {
        takePhoto();
        ((EditText) main.findViewById(R.id.manage_giro_nuovalettura_edittext)).setText(lettura);
        ((EditText) main.findViewById(R.id.manage_giro_causale_edittext)).setText(causale);
        click(R.id.manage_giro_aggiungitentativo_textview);
    }

    private ListView tentativi() {
        return main.findViewById(R.id.manage_giro_tentativi_listview);
    }

    @Test
    public void theGiroOpensAtItsLastUtenzaAndIsWalkedAskingAboutUnsavedChanges() {
        openGiro("OP1", "acqua1", 0);
        assertEquals("Cod. Utente: 1001", utenza());
        assertEquals("Prima utenza", text(R.id.manage_giro_previous_utente_label));
        click(R.id.manage_giro_next_arrow_imageview);
        assertEquals("Cod. Utente: 1002", utenza());
        main.findViewById(R.id.manage_giro_next_arrow_imageview).performLongClick();
        Harness.confirm();
        assertEquals("Cod. Utente: 1004", utenza());
        assertEquals("Ultima utenza", text(R.id.manage_giro_next_utente_label));
        // A note on a utenza that had none is a change to save.
        ((EditText) main.findViewById(R.id.manage_giro_note_edittext)).setText("citofono");
        click(R.id.manage_giro_salvatutto_textview);
        InnerDb db = new InnerDb(main);
        // Index 3 of giro 101's utenze is 1004, the utenza the note was typed on.
        assertEquals("citofono", db.getListaUtenze(db.getGiro("101", "OP1")).get(3).getLtNotaLet());
        main.findViewById(R.id.manage_giro_previous_arrow_imageview).performLongClick();
        Harness.confirm();
        assertEquals("Cod. Utente: 1001", utenza());

        ((Spinner) main.findViewById(R.id.manage_giro_accessibilita_spinner)).setSelection(2);
        // Changing accessibility is an unsaved change, so the arrow first asks; the screen stays
        // on 1001 until the dialog is confirmed.
        click(R.id.manage_giro_next_arrow_imageview);
        assertEquals("Cod. Utente: 1001", utenza());
        Harness.confirm();
        assertEquals("Cod. Utente: 1002", utenza());

        addReading("400", "");
        click(R.id.manage_giro_salvatutto_textview);
        assertEquals("Utenza salvata con successo", ShadowToast.getTextOfLatestToast());
        // A successful save moves on by one utenza, from 1002 to 1003.
        assertEquals("Cod. Utente: 1003", utenza());
        main.onBackPressed();
        Harness.idle();
        ListView giri = main.findViewById(R.id.giriletture_main_listview);
        giri.getAdapter().getView(0, null, giri).findViewById(R.id.girimain_item_continuagiro).performClick();
        Harness.idle();
        // Continuing the giro again reopens at 1002, the utenza last saved, not at 1003 where the
        // screen had moved.
        assertEquals("Cod. Utente: 1002", utenza());
    }

    @Test
    public void utenzeAreFoundByListMatricolaUserCodeAndFilters() {
        openGiro("OP1", "acqua1", 0);
        menu(R.id.giro_listapopup);
        assertTrue(Helper.isListaPopupVisible());
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ListView lista = popup.getContentView().findViewById(R.id.lista_utenzegiro_popup_utenze_listview);
        // The header counts the utenze listed: 4 for the whole giro; after 1002 is saved and the
        // "Non rilevati" filter is set, it shows 3.
        assertEquals("Lista Utenze (4)", ((TextView) popup.getContentView().findViewById(R.id.lista_utenzegiro_popup_header_textview)).getText().toString());
        lista.performItemClick(null, 2, 2);
        Harness.idle();
        assertEquals("Cod. Utente: 1003", utenza());
        menu(R.id.giro_listapopup);
        // With the list popup open, the back key closes only the popup.
        main.onBackPressed();
        Harness.idle();
        assertFalse(Helper.isListaPopupVisible());

        search(R.id.giro_searchbymat, "M1004");
        assertEquals("Cod. Utente: 1004", utenza());
        // An unknown matricola leaves the shown utenza alone and only shows "Utenza non trovata".
        search(R.id.giro_searchbymat, "X9");
        assertEquals("Utenza non trovata", ShadowToast.getTextOfLatestToast());
        // giro_gotoposiz reuses the same search dialog but matches the user code.
        search(R.id.giro_gotoposiz, "1002");
        assertEquals("Cod. Utente: 1002", utenza());

        menu(R.id.giro_ripassi);
        assertEquals("Non ci sono ripassi obbligatori da gestire", ShadowToast.getTextOfLatestToast());
        addReading("400", "");
        click(R.id.manage_giro_salvatutto_textview);
        menu(R.id.giro_dafare);
        assertEquals("Filtro: Non rilevati", main.getSupportActionBar().getTitle().toString());
        menu(R.id.giro_listapopup);
        popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertEquals("Lista Utenze (3)", ((TextView) popup.getContentView().findViewById(R.id.lista_utenzegiro_popup_header_textview)).getText().toString());
    }

    private void search(int menuItem, String text) {
        menu(menuItem);
        // Both search menu items open a dialog with the same EditText and confirm ids, so one
        // helper serves both.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.dialog_cercamisuratore_matricola_edittext)).setText(text);
        ask.findViewById(R.id.dialog_cercamisuratore_confirm).performClick();
        Harness.idle();
    }

    @Test
    public void aReadingNeedsAPhotoAndIsCheckedAgainstLastMinAndMax() throws Exception {
        openGiro("OP1", "acqua1", 0);
        click(R.id.manage_giro_aggiungitentativo_textview);
        // Adding an attempt before any photo is refused with a toast, and nothing is added.
        assertEquals("E' obbligatorio scattare la foto della lettura o della causa per la mancata lettura", ShadowToast.getTextOfLatestToast());
        addReading("110", "");
        // 110 falls below 1001's last reading and is rejected; 250 is above the expected maximum,
        // so it only asks for confirmation and is added once confirmed.
        assertEquals("La lettura inserita è inferiore all'ultima lettura rilevata", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.manage_giro_nuovalettura_edittext)).setText("250");
        click(R.id.manage_giro_aggiungitentativo_textview);
        assertEquals("La lettura inserita è superiore al massimo previsto. Si desidera proseguire ugualmente?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_message_textview)).getText().toString());
        Harness.confirm();
        assertEquals(1, tentativi().getAdapter().getCount());
        TentativoLettura first = (TentativoLettura) tentativi().getAdapter().getItem(0);
        assertEquals("250", first.getLettura());
        // The photo name is the user code, then eight digits, then four digits, such as 1001_
        // followed by digits and ".png".
        assertTrue(new File(first.getPhoto()).getName().matches("1001_\\d{8}_\\d{4}\\.png"));
        assertTrue(first.getDataLettura().matches("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}"));
        // Saved again without a new picture, the photo keeps a name made of its reading's date and time.
        tentativi().getAdapter().getView(0, null, tentativi()).findViewById(R.id.tentativo_lettura_photo_imageview).performClick();
        Harness.idle();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("TakePhoto")).getDialog()
                .findViewById(R.id.takephoto_dialog_salvafoto_textview).performClick();
        Harness.waitFor("photo saved", () -> main.getFragmentManager().findFragmentByTag("TakePhoto") == null);
        File resaved = new File(((TentativoLettura) tentativi().getAdapter().getItem(0)).getPhoto());
        assertTrue(resaved.getName(), resaved.getName().matches("1001_\\d{8}_\\d{4}\\.png") && resaved.exists());

        addReading("", "05");
        assertEquals(2, tentativi().getAdapter().getCount());
        assertEquals("05", ((TentativoLettura) tentativi().getAdapter().getItem(1)).getCodiceCausale());

        Spinner causali = main.findViewById(R.id.manage_giro_causale_spinner);
        // Spinner entry 3 fills the causale field with "12", and that causale still needs a
        // reading, so the attempt is refused until 130 is typed.
        causali.setSelection(3);
        Harness.idle();
        assertEquals("12", ((EditText) main.findViewById(R.id.manage_giro_causale_edittext)).getText().toString());
        takePhoto();
        click(R.id.manage_giro_aggiungitentativo_textview);
        assertEquals("Inserire una lettura o selezionare una diversa causale", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.manage_giro_nuovalettura_edittext)).setText("130");
        click(R.id.manage_giro_aggiungitentativo_textview);

        // Where the photo cannot be written the user is told, and no photo is pending.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + main.getPackageName() + "/Files");
        // The earlier photos are deleted first, because File.delete removes only an empty
        // directory; the folder is then replaced by a plain file of the same name.
        for (File photo : folder.listFiles())
            photo.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        takePhoto();
        assertEquals("Errore nel salvataggio della foto", ShadowToast.getTextOfLatestToast());
        click(R.id.manage_giro_aggiungitentativo_textview);
        assertEquals("E' obbligatorio scattare la foto della lettura o della causa per la mancata lettura", ShadowToast.getTextOfLatestToast());
        // The same where the photo folder cannot be made.
        assertTrue(folder.delete() && folder.getParentFile().delete() && folder.getParentFile().createNewFile());
        takePhoto();
        assertEquals("Errore nel salvataggio della foto", ShadowToast.getTextOfLatestToast());
    }

    /** A bonded printer with the name PrinterDialog looks for; returns what reaches its socket. */
    private ByteArrayOutputStream printOn(String tag) throws InterruptedException {
        // The adapter must be enabled and the printer bonded, or the dialog finds no device to
        // connect to.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Robolectric keeps one socket for all devices, closed after a print; a device makes a new one.
        ShadowBluetoothDevice.reset();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("RG-MTP58B");
        // A bonded device with no name is passed over.
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // The LinkedHashSet keeps this order, so the unnamed device is met before the printer.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(unnamed, printer)));
        PrinterDialog dialog = (PrinterDialog) main.getFragmentManager().findFragmentByTag(tag);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The socket exists only after the confirm click connects, so a second thread polls for it
        // and copies the sink into printed until its stream ends.
        Thread reader = new Thread(() -> {
            try {
                while (dialog.mmSocket == null)
                    Thread.sleep(5);
                shadowOf(dialog.mmSocket).getOutputStreamSink().transferTo(printed);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        reader.start();
        dialog.getDialog().findViewById(R.id.dialog_printer_confirm).performClick();
        Harness.idle();
        // Waits at most ten seconds for the copy; whatever reached the socket by then is returned.
        reader.join(10000);
        return printed;
    }

    @Test
    public void savingStoresTheUtenzaAppliesTheRipassoAndPrintsTheNoticeCard() throws Exception {
        openGiro("OP1", "acqua1", 0);
        click(R.id.manage_giro_next_arrow_imageview);
        assertEquals("Cod. Utente: 1002", utenza());
        // Confirming the progressivo dialog with an empty field is refused with a toast; "7" is
        // then accepted and saved as LtProGiro.
        click(R.id.manage_giro_progressivo_utenza);
        Dialog progressivo = ShadowDialog.getLatestDialog();
        progressivo.findViewById(R.id.dialog_nuovoprogressivo_confirm).performClick();
        assertEquals("Inserisci il nuovo numero progressivo desiderato", ShadowToast.getTextOfLatestToast());
        ((EditText) progressivo.findViewById(R.id.dialog_nuovoprogressivo_numero_edittext)).setText("7");
        progressivo.findViewById(R.id.dialog_nuovoprogressivo_confirm).performClick();
        ((EditText) main.findViewById(R.id.manage_giro_note_edittext)).setText("cane, giardino");
        addReading("", "05");
        click(R.id.manage_giro_salvatutto_textview);

        InnerDb db = new InnerDb(main);
        // Index 1 of giro 101's utenze is 1002, the utenza edited above.
        UtenzaGiro saved = db.getListaUtenze(db.getGiro("101", "OP1")).get(1);
        assertEquals("7", saved.getLtProGiro());
        assertEquals("2", saved.getLtAccess());
        // The comma in the note is dropped on save: "cane, giardino" is stored as "cane giardino".
        assertEquals("cane giardino", saved.getLtNotaLet());
        // Causale "05" with no reading yields accessibility "2", LtCnCalib "15", and a ripasso
        // whose date matches Helper.getDateForRipasso in dd-MM-yyyy form.
        assertEquals("15", saved.getLtCnCalib());
        assertEquals("done", saved.getStato());
        assertEquals(1, saved.isRipasso());
        assertEquals(Helper.getDateForRipasso("dd-MM-yyyy"), saved.getDataOraRipasso().substring(0, 10));
        TentativoLettura tentativo = db.getListaTentativiLettura(saved).get(0);
        assertEquals("done", tentativo.getStato());

        // The saved attempt's notice card is printed through the dialog tagged "Printer", and the
        // attempt is then marked as printed.
        String card = printOn("Printer").toString(StandardCharsets.UTF_8);
        assertTrue(card, card.contains("Acque del Borgo S.p.A."));
        assertTrue(card.contains("Codice utenza: 1002"));
        assertTrue(card.contains("posizionato in luogo inaccessibile"));
        assertEquals("yes", db.getTentativoLettura(tentativo.getIdTentativoInnerDb()).getStampataCartolina());
        assertEquals("Cod. Utente: 1003", utenza());

        click(R.id.manage_giro_previous_arrow_imageview);
        assertEquals("Cod. Utente: 1002", utenza());
        // Going back to 1002 and using the attempt's print button reprints the card through the
        // dialog tagged "printold".
        tentativi().getAdapter().getView(0, null, tentativi()).findViewById(R.id.tentativo_lettura_stampacartolina_imagebutton).performClick();
        Harness.confirm();
        assertTrue(printOn("printold").toString(StandardCharsets.UTF_8).contains("Codice utenza: 1002"));
    }

    @Test
    public void anAttemptsPhotoIsShownOrReplacedAndTheAttemptRemoved() {
        openGiro("OP1", "acqua1", 0);
        addReading("150", "");
        addReading("160", "");
        // Saving moves to 1002, so the previous arrow brings 1001 back with its two attempts.
        click(R.id.manage_giro_salvatutto_textview);
        click(R.id.manage_giro_previous_arrow_imageview);
        InnerDb db = new InnerDb(main);
        UtenzaGiro utenza = db.getListaUtenze(db.getGiro("101", "OP1")).get(0);
        TentativoLettura done = db.getListaTentativiLettura(utenza).get(0);
        TentativoLettura shown = db.getListaTentativiLettura(utenza).get(1);
        // Marking the second attempt as photodone in the database only shows once the utenza is
        // reloaded, which leaving and returning does.
        shown.setStato("photodone");
        db.updateTentativoLettura(shown);
        click(R.id.manage_giro_next_arrow_imageview);
        click(R.id.manage_giro_previous_arrow_imageview);

        // A photodone attempt's photo opens the full-screen viewer rather than the camera dialog.
        tentativi().getAdapter().getView(1, null, tentativi()).findViewById(R.id.tentativo_lettura_photo_imageview).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.fullscreen_image_dialog_photo_imageview) != null);
        assertNull(main.getFragmentManager().findFragmentByTag("TakePhoto"));
        // A row whose photo file is missing shows the camera, not the photo its view showed before.
        View recycled = tentativi().getAdapter().getView(1, null, tentativi());
        ((TentativoLettura) tentativi().getAdapter().getItem(0)).setPhoto(new File(main.getCacheDir(), "missing.png").getPath());
        // Reusing the row view of attempt 1 for attempt 0, whose file is missing, must reset the
        // image to the camera icon.
        ImageView missing = tentativi().getAdapter().getView(0, recycled, tentativi()).findViewById(R.id.tentativo_lettura_photo_imageview);
        assertTrue(((BitmapDrawable) missing.getDrawable()).getBitmap().sameAs(((BitmapDrawable) main.getDrawable(R.drawable.ic_camera_normal)).getBitmap()));

        tentativi().getAdapter().getView(0, null, tentativi()).findViewById(R.id.tentativo_lettura_photo_imageview).performClick();
        Harness.idle();
        saveShot();
        // For the done attempt, the photo click opens TakePhoto, and a new shot replaces its file.
        assertTrue(new File(db.getTentativoLettura(done.getIdTentativoInnerDb()).getPhoto()).exists());

        tentativi().getAdapter().getView(0, null, tentativi()).findViewById(R.id.tentativo_lettura_rimuovilettura_imagebutton).performClick();
        Harness.confirm();
        assertEquals(1, db.getListaTentativiLettura(utenza).size());
        // Removing an attempt after confirmation sets the utenza back to doing.
        assertEquals("doing", db.getUtenzaGiro(utenza.getIdUtenzaInnerDb()).getStato());

        // On the last utenza the save stays there, so the row removed is the one just saved.
        main.findViewById(R.id.manage_giro_next_arrow_imageview).performLongClick();
        Harness.confirm();
        saveWithReading("50");
        tentativi().getAdapter().getView(0, null, tentativi()).findViewById(R.id.tentativo_lettura_rimuovilettura_imagebutton).performClick();
        Harness.confirm();
        assertNull(db.getListaTentativiLettura(db.getListaUtenze(db.getGiro("101", "OP1")).get(3)).get(0));
    }

    private void saveWithReading(String lettura) {
        addReading(lettura, "");
        click(R.id.manage_giro_salvatutto_textview);
    }

    private void sync() {
        // The sync asks for confirmation; the wait ends when giro 102 reaches the synchronized
        // state in InnerDb.
        menu(R.id.giro_sync);
        Harness.confirm();
        Harness.waitFor("sync", () -> "synchronized".equals(new InnerDb(main).getGiro("102", "OP1").getStato()));
    }

    @Test
    public void theGiroIsSynchronizedResetAndFinished() throws Exception {
        main = Harness.startLoggedIn("OP1", "acqua1");
        ListView giri = GiriTest.download(main);
        InnerDb db = new InnerDb(main);
        // The photos of the second utenza were already sent: saving its note keeps that.
        UtenzaGiro second = db.getListaUtenze(db.getGiro("102", "OP1")).get(1);
        second.setStato("photodone");
        db.updateUtenzaGiro(second);
        continueGiro(giri, 1);
        menu(R.id.finish);
        // Finishing is refused while any utenza is still to be read.
        assertEquals("Il giro letture in corso non è ancora completo. Impossibile chiudere il giro", ShadowToast.getTextOfLatestToast());
        saveWithReading("80");
        ((EditText) main.findViewById(R.id.manage_giro_note_edittext)).setText("scala B");
        click(R.id.manage_giro_salvatutto_textview);
        sync();
        // Saving only a note keeps its photos counted as sent, so after sync the second utenza is
        // photosynchronized.
        assertEquals("photosynchronized", db.getUtenzaGiro(second.getIdUtenzaInnerDb()).getStato());

        addReading("1100", "12");
        click(R.id.manage_giro_salvatutto_textview);
        // A sync that does not reach the server lets the screen sleep again.
        Harness.serverUnreachable();
        menu(R.id.giro_sync);
        Harness.confirm();
        Harness.waitFor("failed sync", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        harness.serverReachable();
        menu(R.id.giro_sync);
        Harness.confirm();
        Harness.waitFor("sync", () -> "synchronized".equals(db.getUtenzaGiro(second.getIdUtenzaInnerDb()).getStato()));
        // The server copy of giro 102 holds what the sync sent for utenza 2002: the reading 1100,
        // its two event fields and its LtCnCalib value.
        JSONObject letture = harness.server.data().getJSONArray("giri").getJSONObject(1).getJSONObject("letture");
        JSONObject tentativo = letture.getJSONObject("2002").getJSONArray("tentativi").getJSONObject(0);
        assertEquals("1100", tentativo.getString("tentlettura"));
        assertEquals("2", tentativo.getString("tentcnevento01"));
        assertEquals("1", tentativo.getString("tentcnevento02"));
        assertEquals("32", letture.getJSONObject("2002").getString("ltcncalib"));
        UtenzaGiro first = db.getListaUtenze(db.getGiro("102", "OP1")).get(0);
        assertEquals("synchronized", first.getStato());
        assertEquals("synchronized", db.getListaTentativiLettura(first).get(0).getStato());

        // Resetting the sync sets both the first utenza and its attempt back to done, so the next
        // sync sends them again.
        menu(R.id.giro_resetsync);
        Harness.waitForToast("Reset della sincronizzazione avvenuto con successo");
        assertEquals("done", db.getUtenzaGiro(first.getIdUtenzaInnerDb()).getStato());
        assertEquals("done", db.getListaTentativiLettura(first).get(0).getStato());

        sync();
        // A finish that the server does not confirm leaves the giro open.
        Harness.serverUnreachable();
        // A finish the server does not confirm leaves the giro in the synchronized state and shows
        // a retry toast.
        menu(R.id.finish);
        Harness.waitForToast("Chiusura del giro non riuscita. Si prega di riprovare");
        assertEquals("synchronized", db.getGiro("102", "OP1").getStato());
        harness.serverReachable();
        menu(R.id.finish);
        Harness.waitFor("finish", () -> shown() instanceof MainGiriFragment);
        // A confirmed finish returns to MainGiriFragment, sets the giro to oversynchronized and
        // the server copy to terminato.
        assertEquals("oversynchronized", db.getGiro("102", "OP1").getStato());
        assertEquals("terminato", harness.server.data().getJSONArray("giri").getJSONObject(1).getString("stato"));
    }

    @Test
    public void resettingTheSyncNeedsThePermission() {
        // Operator OP2 lacks the permission, so the reset only shows the denial toast.
        openGiro("OP2", "acqua2", 0);
        menu(R.id.giro_resetsync);
        Harness.waitForToast("Permesso negato per il reset della sincronizzazione");
    }
}
