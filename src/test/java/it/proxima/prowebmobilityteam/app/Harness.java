package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FtpStub;
import stubs.MobilityServer;

/**
 * A test rule that runs the app as its host would: the server and FTP stand-ins on this machine, the settings
 * pointing the app at them, the launcher intent, the permissions granted as a user grants them.
 */
public class Harness extends ExternalResource {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public MobilityServer server;
    public FtpStub ftp;
    /** The handler that the app installs for uncaught exceptions; it ends the process. */
    public static Thread.UncaughtExceptionHandler appHandler;
    /** Exceptions of the app's background threads, which fail the test instead of ending the run. */
    private static final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Exception {
        crashes.clear();
        server = new MobilityServer(0);
        ftp = new FtpStub(0);
        System.setProperty("prowebmobility.server", server.address());
        System.setProperty("prowebmobility.ftp.host", "127.0.0.1");
        System.setProperty("prowebmobility.ftp.port", String.valueOf(ftp.port()));
        // A new app per test, as a new process: the static state of the last one must not reach it.
        Helper.setNeedGoogleIdUpdate(true);
        Helper.setListaPopupVisible(false);
        Helper.setSearchPopupVisible(false);
        Helper.setPresePopupVisible(false);
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(EventBus.class, "defaultInstance");
    }

    /** Points the app at an address of this machine where nothing answers, as when the server is out of reach. */
    public static void serverUnreachable() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("prowebmobility.server", "http://127.0.0.1:" + port + "/");
    }

    public void serverReachable() {
        System.setProperty("prowebmobility.server", server.address());
    }

    private static void clearStatic(Class<?> cls, String field) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Override
    protected void after() {
        server.stop();
        ftp.stop();
        checkNoCrash();
    }

    private static void checkNoCrash() {
        if (!crashes.isEmpty())
            throw new AssertionError("the app crashed", crashes.remove(0));
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Starts the launcher activity and follows it to the screen it opens. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("it.proxima.prowebmobilityteam.app", SplashScreenActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return follow(splash);
    }

    /** Opens the activity that this one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null)
            next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from.getClass().getSimpleName(), next != null);
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread run until the condition holds, while network and background work goes on. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            checkNoCrash();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in from the login screen and returns MainActivity. */
    public static MainActivity login(Activity loginActivity, String codice, String password) {
        type(loginActivity, R.id.login_activity_codop_edittext, codice);
        type(loginActivity, R.id.login_activity_password_edittext, password);
        click(loginActivity, R.id.login_activity_loginbutton_textview);
        waitFor("login", loginActivity::isFinishing);
        return (MainActivity) follow(loginActivity);
    }

    /** From the start to the main screen of the operator. */
    public static MainActivity startLoggedIn(String codice, String password) {
        grantPermissions();
        return login(launch(), codice, password);
    }

    public static void type(Activity ac, int id, String text) {
        ((EditText) ac.findViewById(id)).setText(text);
    }

    public static void click(Activity ac, int id) {
        assertTrue(ac.findViewById(id).performClick());
        idle();
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the latest confirmation dialog. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_confirm_textview).performClick();
        idle();
    }

    /** The texts and hints of the visible views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }
}
