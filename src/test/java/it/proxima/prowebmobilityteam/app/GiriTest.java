/*
 * Drives the giri screen of a logged-in operator in Robolectric, against the server and FTP stubs
 * that the Harness rule starts for each test. Drawer item 2 opens the giri list, and download()
 * fills it through the sync menu item. The helpers row, text and popup read the field list, so
 * each test assigns it before using them. Tests reopen the drawer item after changing InnerDb
 * directly, so the list is rebuilt from the stored states. The tests cover download, a failed
 * download, removal, the CSV export to FTP and the photo sync service.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The giri list, its download, removal, CSV export and photo sync. */
@RunWith(RobolectricTestRunner.class)
public class GiriTest {
    /**
     * A fresh server and FTP stub for each test, with the system properties pointing at them;
     * after the test it fails if an app background thread threw.
     */
    @Rule
    public final Harness harness = new Harness();
    /**
     * Set by each test; row and popup read list, so a test must assign it (via download or
     * findViewById) before calling them.
     */
    private MainActivity main;
    private ListView list;

    /** Logs in, opens Giri letture and downloads the operator's giri. */
    static ListView download(MainActivity main) {
        ((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 2, 2);
        // Looked up after the drawer click, because that click is what shows the giri list.
        ListView list = main.findViewById(R.id.giriletture_main_listview);
        shadowOf(main).clickMenuItem(R.id.maingiri_sync);
        // Waits for both the rows and the four stored causali, so a caller does not start while
        // causali are still being written.
        Harness.waitFor("giri", () -> list.getAdapter().getCount() > 0 && new InnerDb(main).getListaCausali().size() == 4);
        return list;
    }

    /**
     * A new row view on each call (no convertView), so it always reflects the adapter's current
     * data.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The row's menu button must show a PopupMenu; the item is then fired by id on the latest
     * popup, as a tap on it would.
     */
    private void popup(int position, int item) {
        row(position).findViewById(R.id.girimain_item_menu_imagebutton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Checks the empty-list text before and after, the first rows' labels, the stored utenze and
     * company name, the server's taken flags, and that a second sync adds no rows.
     */
    @Test
    public void downloadStoresTheOperatorsGiriOnceAndListsThem() throws Exception {
        main = Harness.startLoggedIn("OP1", "acqua1");
        ((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 2, 2);
        // Before any sync the empty-list text is visible; after the download it is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.giriletture_main_nogiri_textview).getVisibility());
        list = download(main);
        assertEquals(View.GONE, main.findViewById(R.id.giriletture_main_nogiri_textview).getVisibility());
        assertEquals("Giro: 101", text(row(0), R.id.girimain_item_numerogiro));
        assertEquals("Stato: In corso", text(row(0), R.id.girimain_item_status));
        // Row 1 has had no utenza handled yet, so it shows "-".
        assertEquals("Ultimo progressivo gestito: -", text(row(1), R.id.girimain_item_ultimoutente));
        Giro giro = new InnerDb(main).getGiro("101", "OP1");
        assertEquals(4, new InnerDb(main).getListaUtenze(giro).size());
        assertEquals("Acque del Borgo S.p.A.", new Pref(main).getRagioneAzienda());
        // The server marks giro index 1 as taken once the download is acknowledged; index 2 stays
        // untaken.
        Harness.waitFor("giri taken", () -> harness.server.data().optJSONArray("giri").optJSONObject(1).optBoolean("preso"));
        assertTrue(!harness.server.data().getJSONArray("giri").getJSONObject(2).getBoolean("preso"));

        // Blanking the company name gives the second sync a visible sign of completion, since the
        // row count alone would not change.
        new Pref(main).setRagioneAzienda("");
        shadowOf(main).clickMenuItem(R.id.maingiri_sync);
        Harness.waitFor("company data", () -> !new Pref(main).getRagioneAzienda().isEmpty());
        // Still 2 rows after the second sync: giri already stored are not listed twice.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aFailedDownloadLetsTheScreenSleepAgain() throws Exception {
        main = Harness.startLoggedIn("OP1", "acqua1");
        ((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 2, 2);
        // The free port is closed again before use, so connections to it are refused.
        Harness.serverUnreachable();
        shadowOf(main).clickMenuItem(R.id.maingiri_sync);
        Harness.waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error message"));
        // After the failure toast, no wake lock taken for the download is still held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void removalWaitsForTheStatesItChecksAndForcedRemovalForThePermission() throws Exception {
        main = Harness.startLoggedIn("OP1", "acqua1");
        list = download(main);
        row(0).findViewById(R.id.girimain_item_rimuovigiro).performClick();
        assertEquals("E' necessario sincronizzare il giro letture prima di poterlo rimuovere", ShadowToast.getTextOfLatestToast());
        popup(0, R.id.menudot_popup_rimuovi);
        assertEquals("Terminare il giro letture e sincronizzare le foto prima di rimuovere", ShadowToast.getTextOfLatestToast());

        // setStatoGiro takes the giro number as an int, unlike getGiro's string.
        new InnerDb(main).setStatoGiro(102, "oversynchronized");
        ((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 2, 2);
        // Reassigned after reopening the screen, since the list view may be a new one.
        list = main.findViewById(R.id.giriletture_main_listview);
        row(1).findViewById(R.id.girimain_item_rimuovigiro).performClick();
        Harness.waitForToast("Rimozione del giro 102 eseguita con successo");
        assertNull(new InnerDb(main).getGiro("102", "OP1"));

        // Giro 102 is gone, so row 0 is still giro 101.
        popup(0, R.id.menudot_popup_rimozioneforzata);
        Harness.waitForToast("Rimozione forzata del giro 101 eseguita con successo");
        assertNull(new InnerDb(main).getGiro("101", "OP1"));
        // list is the view found after reopening; forced removal leaves its adapter empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void forcedRemovalIsRefusedWithoutThePermission() {
        // OP2 lacks the forced-removal permission, so its giro 201 is still stored afterwards.
        main = Harness.startLoggedIn("OP2", "acqua2");
        list = download(main);
        popup(0, R.id.menudot_popup_rimozioneforzata);
        Harness.waitForToast("Permesso negato per la rimozione forzata");
        assertTrue(new InnerDb(main).getGiro("201", "OP2") != null);
    }

    @Test
    public void csvExportStoresOneLinePerUtenzaOnTheFtpServer() throws Exception {
        main = Harness.startLoggedIn("OP1", "acqua1");
        list = download(main);
        InnerDb db = new InnerDb(main);
        Giro giro = db.getGiro("101", "OP1");
        // An earlier attempt on the first utenza, without a reading; the row holds the latest attempt.
        db.addTentativoLettura(new TentativoLettura(db.getListaUtenze(giro).get(0).getIdUtenzaInnerDb(), 0, "M1001", "101", "",
                "done", "09-12-2026 09:00:00", "05", "Assente", "", null));
        savedWithPhoto(db);
        // The last utenza has no previous reading.
        db.addTentativoLettura(new TentativoLettura(db.getListaUtenze(giro).get(3).getIdUtenzaInnerDb(), 0, "M1004", "101", "30",
                "done", "10-12-2026 11:00:00", "", "", "", null));
        popup(0, R.id.menudot_popup_csvfile);
        Harness.waitFor("CSV", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Creazione e trasferimento del file"));

        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", harness.ftp.port());
        assertTrue(ftp.login("<FTP_USER>", "<FTP_PASSWORD>"));
        FTPFile[] files = ftp.listFiles();
        assertEquals(1, files.length);
        // Exactly one file, named with the giro number and a 12-digit block.
        assertTrue(files[0].getName().matches("Letture GIRO101 \\d{12}-mobility\\.csv"));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile(files[0].getName(), csv));
        ftp.disconnect();
        // Split on "\n": header plus one line per utenza of giro 101 gives 5.
        String[] lines = csv.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals(5, lines.length);
        assertTrue(lines[0].startsWith("PROGRESSIVO;CODICE UTENTE;"));
        // The utenza saved with photo: reading 150, its previous reading 30, time, "SI" and the
        // photo file name, then operator code and name.
        assertTrue(lines[1], lines[1].contains(";150;30;10-12-2026 10:00:00;;;SI;IMG_1001.jpg;OP1;Mario Rossi;"));
        assertTrue(lines[2].startsWith("2;1002;Carla Gialli;Via Roma 3;3;11;;;M1002;5;Non Accessibile;"));
        // The last utenza has no previous reading, so the column after its reading 30 holds 0.
        assertTrue(lines[4], lines[4].contains(";30;0;10-12-2026 11:00:00;"));
        for (String line : lines)
            assertEquals(line, lines[0].split(";", -1).length, line.split(";", -1).length);

        // Without the FTP server the user is told, and the file stays on the device.
        harness.ftp.stop();
        popup(0, R.id.menudot_popup_csvfile);
        // Waits for the toast ending in " non riuscito".
        Harness.waitFor("CSV failure", () -> ShadowToast.getTextOfLatestToast().endsWith(" non riuscito"));
        String failed = ShadowToast.getTextOfLatestToast();
        // The path between the toast's fixed prefix and suffix must still exist on the device.
        assertTrue(new File(failed.substring("Trasferimento del file ".length(), failed.length() - " non riuscito".length())).exists());
    }

    /** The first utenza of giro 101 saved with a reading of 150 and its photo, as ManageGiroFragment leaves it. */
    private UtenzaGiro savedWithPhoto(InnerDb db) throws Exception {
        // Marks the utenza done, writes a 3-byte photo into external files and adds an attempt
        // with reading 150 pointing at it.
        UtenzaGiro utenza = db.getListaUtenze(db.getGiro("101", "OP1")).get(0);
        utenza.setStato("done");
        db.updateUtenzaGiro(utenza);
        File photo = new File(main.getExternalFilesDir(null), "IMG_1001.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        db.addTentativoLettura(new TentativoLettura(utenza.getIdUtenzaInnerDb(), 0, "M1001", "101", "150", "done",
                "10-12-2026 10:00:00", "", "", photo.getPath(), null));
        return utenza;
    }

    @Test
    public void photoSyncSendsThePhotosAndMovesTheStates() throws Exception {
        main = Harness.startLoggedIn("OP1", "acqua1");
        list = download(main);
        InnerDb db = new InnerDb(main);
        UtenzaGiro utenza = savedWithPhoto(db);
        // Giro 101 is set to oversynchronized before the photo sync is offered.
        db.setStatoGiro(101, "oversynchronized");
        ((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 2, 2);
        list = main.findViewById(R.id.giriletture_main_listview);

        popup(0, R.id.menudot_popup_syncfoto);
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(UploadFotoService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadFotoService.class, service).create().startCommand(0, 1);
        // The row's status label is the sign that the service finished.
        Harness.waitFor("photo sync", () -> "Stato: Terminato con foto".equals(text(row(0), R.id.girimain_item_status)));

        // The photo reaches the FTP home, and both the attempt and the utenza move to photodone.
        assertTrue(new File(harness.ftp.home(), "IMG_1001.jpg").exists());
        assertEquals("photodone", db.getListaTentativiLettura(db.getUtenzaGiro(utenza.getIdUtenzaInnerDb())).get(0).getStato());
        assertEquals("photodone", db.getUtenzaGiro(utenza.getIdUtenzaInnerDb()).getStato());
    }
}
