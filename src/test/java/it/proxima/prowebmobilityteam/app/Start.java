package it.proxima.prowebmobilityteam.app;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host here: the server and FTP stand-ins run on this machine, the launcher
 * intent starts SplashScreenActivity with the permissions granted, and the screen it reaches is
 * printed. With -Dcodice and -Dpassword the login is made and the main screen printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void start() {
        Harness.grantPermissions();
        Activity screen = Harness.launch();
        print(screen);
        if (System.getProperty("codice") != null)
            print(Harness.login(screen, System.getProperty("codice"), System.getProperty("password", "")));
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Harness.texts(screen.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
