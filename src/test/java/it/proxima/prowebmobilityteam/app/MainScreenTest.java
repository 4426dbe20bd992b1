/*
 * Drives MainActivity under Robolectric for operator OP1 and checks what the user can reach from
 * it. The first test moves between sections through the drawer list, the home grid, the back key
 * and the drawer itself. After each step it reads the fragment in content_frame through shown(),
 * and it also checks the start-up intent and the operator record the harness server ends up with.
 * The second test goes through the password dialog that empties the local InnerDb, and checks that
 * the operator survives a wrong password and is gone after the right one.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the database reset. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final Harness harness = new Harness();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own activity, returned by the harness for operator OP1 with password
        // acqua1.
        main = Harness.startLoggedIn("OP1", "acqua1");
    }

    /**
     * Looks the fragment up each time, so every navigation check sees what content_frame holds now
     * rather than a kept reference.
     */
    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerAndHomeGridOpenTheirSections() throws Exception {
        assertEquals("Codice Operatore: OP1", ((TextView) main.findViewById(R.id.draw_text_top_opcode)).getText().toString());
        // The first activity started by the screen asks to change the default SMS app; the wait
        // then lets the Google id update reach the server, whose first operatori record ends up
        // holding "not found".
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, sms.getAction());
        Harness.waitFor("Google id update", () -> !Helper.needGoogleIdUpdate());
        assertEquals("not found", harness.server.data().getJSONArray("operatori").getJSONObject(0).getString("opidgoogle"));

        assertTrue(shown() instanceof HomeFragment);
        ListView drawer = main.findViewById(R.id.left_drawer_list);
        // With a null view, position and id are the same number; rows 1 and 2 replace the
        // fragment, while rows 3 and 4 only show a toast and leave it as it was.
        drawer.performItemClick(null, 1, 1);
        assertTrue(shown() instanceof MainCensimentiFragment);
        drawer.performItemClick(null, 2, 2);
        assertTrue(shown() instanceof MainGiriFragment);
        drawer.performItemClick(null, 3, 3);
        assertEquals("Sezione disabilitata", ShadowToast.getTextOfLatestToast());
        // Clearing the toast shows that row 4 gives its own message rather than the one row 3 left
        // behind.
        ShadowToast.reset();
        drawer.performItemClick(null, 4, 4);
        assertEquals("Sezione disabilitata", ShadowToast.getTextOfLatestToast());
        drawer.performItemClick(null, 0, 0);
        assertTrue(shown() instanceof HomeFragment);

        GridView grid = main.findViewById(R.id.home_gridView);
        grid.performItemClick(null, 1, 1);
        assertTrue(shown() instanceof MainGiriFragment);
        main.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
        // The grid is looked up again after the back key, so the click goes to the grid now on
        // screen.
        grid = main.findViewById(R.id.home_gridView);
        grid.performItemClick(null, 0, 0);
        assertTrue(shown() instanceof MainCensimentiFragment);

        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer counts as open at once.
        layout.openDrawer(main.findViewById(R.id.left_drawer), false);
        assertTrue(layout.isDrawerOpen(main.findViewById(R.id.left_drawer)));
        main.onBackPressed(); // closes the drawer, and only that
        assertTrue(shown() instanceof MainCensimentiFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void databaseResetNeedsThePasswordTheCodeNames() {
        main.findViewById(R.id.photo_left_drawer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pass = dialog.findViewById(R.id.dialog_davvero_edittext);
        TextView confirm = dialog.findViewById(R.id.dialog_davvero_confirm);
        // Three tries in order: an empty field, a wrong password, then the right one; only the
        // last empties the database and closes the dialog.
        confirm.performClick();
        assertEquals("Inserisci password", ShadowToast.getTextOfLatestToast());
        pass.setText("sbagliata");
        confirm.performClick();
        assertEquals("Password errata", ShadowToast.getTextOfLatestToast());
        assertTrue(new InnerDb(main).operatoreExist("OP1"));
        pass.setText("DB_RESET_PASSWORD");
        confirm.performClick();
        assertEquals("Eseguito", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertFalse(new InnerDb(main).operatoreExist("OP1"));
        assertNull(new InnerDb(main).getActiveOperatore());
    }
}
