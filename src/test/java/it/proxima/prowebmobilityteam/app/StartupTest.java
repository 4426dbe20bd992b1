/*
 * Starts the app from its launch screen and checks where it goes. With no active operator in the
 * local database it opens the login. With an active operator it opens the main screen showing that
 * operator's name. When a permission is refused it shows a closing message.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start routes by permissions and by the active operator. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void withoutActiveOperatorTheStartOpensTheLogin() {
        Harness.grantPermissions();
        Activity next = Harness.launch();
        assertTrue(next instanceof LoginActivity);
        assertTrue(Harness.texts(next.getWindow().getDecorView()).contains("Accedi"));
    }

    @Test
    public void withActiveOperatorTheStartOpensTheMainScreen() {
        // The operator is stored and activated in the app's own database before the launch, so the
        // start finds it without any login.
        InnerDb db = new InnerDb(org.robolectric.RuntimeEnvironment.getApplication());
        db.addOperatore("OP1", "Mario Rossi", "acqua1", 1, 1);
        db.activateOperatore("OP1");
        Harness.grantPermissions();
        Activity next = Harness.launch();
        assertTrue(next instanceof MainActivity);
        // The drawer header shows the active operator's description after "Operatore: ".
        assertEquals("Operatore: Mario Rossi", ((TextView) next.findViewById(R.id.draw_text_top_opname)).getText().toString());
    }

    @Test
    public void aRefusedPermissionClosesTheStartWithItsMessage() {
        // setup() creates, starts and resumes the splash screen without the test granting any
        // permission.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // An interrupted request gives no results; the start asks again when it resumes.
        splash.onRequestPermissionsResult(2003, new String[0], new int[0]);
        // An empty result must leave the screen open.
        assertTrue(!splash.isFinishing());
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the fifth
        // permission is refused.
        int[] results = new int[Harness.PERMISSIONS.length];
        results[4] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(2003, Harness.PERMISSIONS, results);
        assertEquals(splash.getString(R.string.splash_nopermission), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Any intent the start issued must have no component, which shows it opened neither the
        // login nor the main screen.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; )
            assertEquals(null, started.getComponent());
    }
}
