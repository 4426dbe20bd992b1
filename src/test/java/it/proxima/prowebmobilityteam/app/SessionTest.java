/*
 * Drives the login screen, the main screen's drawer and menu, and the app's uncaught-exception
 * handler, then checks both the app's local database and the in-memory data of the server that the
 * harness rule holds. JUnit makes a new instance for each test, so each test gets its own Harness
 * rule. Assertions on the server read its JSON objects directly, so they see the changes that the
 * app's requests made.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, logout, the update check and the error report, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void loginRefusesMissingAndWrongCredentialsThenOpensTheMainScreen() throws Exception {
        // Each click fills only what the toast before it asked for, so the checks are reached one
        // at a time: empty code, then empty password, then a code expected to be unknown, then a
        // known code with a wrong password.
        Harness.grantPermissions();
        Activity login = Harness.launch();
        Harness.click(login, R.id.login_activity_loginbutton_textview);
        Harness.waitForToast("Inserire il codice operatore");
        Harness.type(login, R.id.login_activity_codop_edittext, "OP9");
        Harness.click(login, R.id.login_activity_loginbutton_textview);
        Harness.waitForToast("Inserire la password");
        Harness.type(login, R.id.login_activity_password_edittext, "acqua1");
        Harness.click(login, R.id.login_activity_loginbutton_textview);
        Harness.waitForToast("Codice operatore inesistente");
        Harness.type(login, R.id.login_activity_codop_edittext, "OP1");
        Harness.type(login, R.id.login_activity_password_edittext, "sbagliata");
        Harness.click(login, R.id.login_activity_loginbutton_textview);
        Harness.waitForToast("Password errata");

        // A successful login must do two things: mark OP1 active in the local database, and set
        // the connesso flag that the server's loginOperatore action writes.
        MainActivity main = Harness.login(login, "OP1", "acqua1");
        assertEquals("OP1", new InnerDb(main).getActiveOperatore().getCodice());
        // Index 0 of the server's operator list is read as OP1's record.
        assertTrue(harness.server.data().getJSONArray("operatori").getJSONObject(0).getBoolean("connesso"));
    }

    @Test
    public void logoutDeactivatesTheOperatorAndReturnsToTheLogin() throws Exception {
        MainActivity main = Harness.startLoggedIn("OP1", "acqua1");
        ListView drawer = main.findViewById(R.id.left_drawer_list);
        // Position 5 and id 5 select the sixth drawer entry, which this test expects to log out.
        drawer.performItemClick(null, 5, 5);
        Harness.waitFor("logout", main::isFinishing);
        assertNull(new InnerDb(main).getActiveOperatore());
        assertFalse(harness.server.data().getJSONArray("operatori").getJSONObject(0).getBoolean("connesso"));
        // The main screen hands over to the splash screen, which opens the login because no
        // operator is active any more.
        Activity splash = Harness.follow(main);
        assertTrue(Harness.follow(splash) instanceof LoginActivity);
    }

    @Test
    public void updateCheckSaysUpToDateThenHandsTheNewerPackageToTheInstaller() throws Exception {
        MainActivity main = Harness.startLoggedIn("OP1", "acqua1");
        // The empty loop drains the activities that the login already started, so the polling
        // below sees only the intent that the update check starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        shadowOf(main).clickMenuItem(R.id.aggiornamenti);
        // The seeded version is expected not to exceed the build's, so the first check only
        // reports that the app is current.
        Harness.waitForToast("ProWeb Mobility è aggiornato all'ultima versione");

        // The server's checkAggiornamenti reply reads this object, so raising the number above
        // VERSION_CODE makes the second check find a newer package; for VERSION_CODE 7 the server
        // now answers 8.
        harness.server.data().getJSONObject("versione").put("versione", BuildConfig.VERSION_CODE + 1);
        shadowOf(main).clickMenuItem(R.id.aggiornamenti);
        Intent[] install = new Intent[1];
        // A one-element array lets the lambda keep the intent it polls for, since a captured local
        // must be effectively final.
        Harness.waitFor("installer", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is reached through the app's content provider, whose authority is the
        // application id plus ".provider".
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", install[0].getData().getAuthority());
        // Reading the file back through the content resolver checks that the bytes the server
        // served were stored and can be opened.
        try (InputStream in = main.getContentResolver().openInputStream(install[0].getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Placeholder package"));
        }
    }

    @Test
    public void anUncaughtExceptionOpensTheReportThatReachesTheServer() throws Exception {
        MainActivity main = Harness.startLoggedIn("OP1", "acqua1");
        // The app's handler is taken from the harness; the next line fails the test early if it is
        // not an ExceptionHandler.
        Thread.UncaughtExceptionHandler handler = Harness.appHandler;
        assertTrue(handler instanceof ExceptionHandler);
        // checkPermission is left empty so every other operation still runs, while checkExit
        // throws. The handler's System.exit thus becomes a SecurityException the test can catch,
        // instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The test later searches the server's stored report for this message.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("guasto di prova"));
        } catch (SecurityException expected) {
            // the handler ends the process once the report screen is started
        } finally {
            // Clearing the manager in finally keeps it out of later tests, whatever the handler
            // throws.
            System.setSecurityManager(null);
        }
        // The handler started the report screen from the main screen, so following main reaches
        // it.
        Activity report = Harness.follow(main);
        assertTrue(report instanceof ErrorReportActivity);
        Harness.click(report, R.id.error_activity_reporterror_textview);
        Harness.waitForToast("Segnalazione errori inviata con successo");
        // Index 0 is the first report that the server's reportError action appended, so the list
        // is expected to start empty.
        assertTrue(harness.server.data().getJSONArray("segnalazioni").getJSONObject(0).getString("report")
                .contains("guasto di prova"));
        Harness.click(report, R.id.error_activity_restartproweb_textview);
        // The restart button must start the splash screen, named explicitly by its class.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }
}
