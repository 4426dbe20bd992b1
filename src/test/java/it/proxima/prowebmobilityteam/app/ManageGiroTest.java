package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J14 to J20: walking a giro, readings with photos, notice cards, sync, reset and finish. */
@RunWith(RobolectricTestRunner.class)
public class ManageGiroTest {
    private Harness harness;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private void openGiro(String codice, String password, int row) {
        main = Harness.startLoggedIn(codice, password);
        ListView giri = GiriTest.download(main);
        giri.getAdapter().getView(row, null, giri).findViewById(R.id.girimain_item_continuagiro).performClick();
        idle();
        assertTrue(shown() instanceof ManageGiroFragment);
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String utenza() {
        return text(R.id.manage_giro_utposiz);
    }

    private void click(int id) {
        Harness.click(main, id);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_confirm_textview).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** Takes a photo in ScattaPhotoDialog, as the device's camera would give it, and saves it. */
    private void takePhoto() {
        click(R.id.manage_giro_scattaphoto_imageview);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("TakePhoto");
        SurfaceView surface = dialog.getDialog().findViewById(R.id.takephoto_dialog_fotosurface_surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        dialog.getDialog().findViewById(R.id.takephoto_dialog_scatta_button).performClick();
        dialog.getDialog().findViewById(R.id.takephoto_dialog_salvafoto_textview).performClick();
        Harness.waitFor("photo saved", () -> main.getFragmentManager().findFragmentByTag("TakePhoto") == null);
    }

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
        confirm();
        assertEquals("Cod. Utente: 1004", utenza());
        assertEquals("Ultima utenza", text(R.id.manage_giro_next_utente_label));
        main.findViewById(R.id.manage_giro_previous_arrow_imageview).performLongClick();
        confirm();
        assertEquals("Cod. Utente: 1001", utenza());

        ((Spinner) main.findViewById(R.id.manage_giro_accessibilita_spinner)).setSelection(2);
        click(R.id.manage_giro_next_arrow_imageview);
        assertEquals("Cod. Utente: 1001", utenza());
        confirm();
        assertEquals("Cod. Utente: 1002", utenza());

        addReading("400", "");
        click(R.id.manage_giro_salvatutto_textview);
        assertEquals("Utenza salvata con successo", ShadowToast.getTextOfLatestToast());
        assertEquals("Cod. Utente: 1003", utenza());
        main.onBackPressed();
        idle();
        ListView giri = main.findViewById(R.id.giriletture_main_listview);
        giri.getAdapter().getView(0, null, giri).findViewById(R.id.girimain_item_continuagiro).performClick();
        idle();
        assertEquals("Cod. Utente: 1002", utenza());
    }
}
