/*
 * Assigns a day and a time range to inaccessible utenze of the first giro through its popup
 * dialog, then sends each an SMS. setUp registers a proxied SMS service and logs in, and the test
 * downloads the giri before opening the dialog. The assign button refuses in order: a missing
 * date, then a missing time range, then no selected utenza. Confirming sends the SMS; the test
 * then reports a sent failure through the SMS sent intents and reopens the dialog to read the
 * stored result.
 */
package it.proxima.prowebmobilityteam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.os.Binder;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Inaccessible customers get a day and a time range, and an SMS whose result is stored. */
@RunWith(RobolectricTestRunner.class)
public class InaccTest {
    @Rule
    public final Harness harness = new Harness();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The radio's SMS service, which SmsManager asks for the subscription: every answer is the default.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> {
                    // Each call answers with the zero value of its return type: false, 0 or 0L,
                    // and null for all other types.
                    Class<?> type = method.getReturnType();
                    // asBinder alone returns an object, a fresh Binder, since the service is
                    // registered as a binder.
                    if (method.getName().equals("asBinder"))
                        return new Binder();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        // Login comes after the registration, so the app sees the service from its start.
        main = Harness.startLoggedIn("OP1", "acqua1");
    }

    /**
     * Needs the giri already downloaded; the idle lets the fragment transaction run before the
     * dialog is looked up by its "inaccdialog" tag.
     */
    private DialogFragment openInacc() {
        ListView giri = main.findViewById(R.id.giriletture_main_listview);
        giri.getAdapter().getView(0, null, giri).findViewById(R.id.girimain_item_menu_imagebutton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.menudot_popup_inacc, 0);
        Harness.idle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("inaccdialog");
    }

    /**
     * Clicks a dialog button, idles so the picker fragment is shown, and returns the decor view of
     * the fragment under that tag.
     */
    private View pick(DialogFragment dialog, int button, String tag) {
        dialog.getDialog().findViewById(button).performClick();
        Harness.idle();
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void assignedUtenzeGetTheirSmsAndTheSentResultIsStored() {
        GiriTest.download(main);
        DialogFragment inacc = openInacc();
        ListView utenze = inacc.getDialog().findViewById(R.id.dateinacc_dialog_utenze_listview);
        // Giro 101 lists two utenze here.
        assertEquals(2, utenze.getAdapter().getCount());
        assertEquals("Utente: Carla Gialli", rowText(utenze, 0, R.id.inacc_item_utente_textview));

        View assegna = inacc.getDialog().findViewById(R.id.dateinacc_dialog_assegna_button);
        assegna.performClick();
        assertEquals("Si prega di selezionare una data", ShadowToast.getTextOfLatestToast());

        View date = pick(inacc, R.id.dateinacc_dialog_data_button, "datedialog");
        ((DatePicker) date.findViewById(R.id.datepicker)).updateDate(2026, 11, 21);
        // updateDate's month is zero-based, so 11 shows as 12 in "21-12-2026" below.
        date.findViewById(R.id.datepicker_confirm_button).performClick();
        Harness.idle();
        assegna.performClick();
        assertEquals("Si prega di selezionare un range di orari", ShadowToast.getTextOfLatestToast());

        // Both pickers get minute 30, so the hours 9 and 11 give the range 09:30 to 11:30.
        String[][] times = {{"orafrom", "9"}, {"orato", "11"}};
        for (String[] time : times) {
            // Both time buttons open a fragment under the same "timedialog" tag.
            View picker = pick(inacc, time[0].equals("orafrom") ? R.id.dateinacc_dialog_orafrom_button : R.id.dateinacc_dialog_orato_button, "timedialog");
            ((TimePicker) picker.findViewById(R.id.timepicker)).setHour(Integer.parseInt(time[1]));
            ((TimePicker) picker.findViewById(R.id.timepicker)).setMinute(30);
            picker.findViewById(R.id.timepicker_confirm_button).performClick();
            Harness.idle();
        }
        assegna.performClick();
        assertEquals("Si prega di selezionare almeno un utenza a cui assegnare data e ora per la rilevazione", ShadowToast.getTextOfLatestToast());

        // Selecting row 1 and assigning writes the chosen date and range into that row.
        utenze.performItemClick(null, 1, 1);
        assegna.performClick();
        assertEquals("Data: 21-12-2026 tra le 09:30 e le 11:30", rowText(utenze, 1, R.id.inacc_item_dataeora_textview));
        // A row without a date, shown in a view that held another row, shows no date.
        View recycled = utenze.getAdapter().getView(1, null, utenze);
        // Row 1's view reused for row 0, which has no date, must show an empty date text.
        assertEquals("", ((TextView) utenze.getAdapter().getView(0, recycled, utenze).findViewById(R.id.inacc_item_dataeora_textview)).getText().toString());
        // Row 0 is selected and assigned as well before confirming.
        utenze.performItemClick(null, 0, 0);
        assegna.performClick();

        inacc.getDialog().findViewById(R.id.dateinacc_dialog_confirm).performClick();
        // Confirming opens a confirmation dialog, whose confirm button sends the SMS.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_confirm_textview).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams last = sms.getLastSentMultipartTextMessageParams();
        assertEquals("3473334444", last.getDestinationAddress());
        // The parts are joined back to compare the whole message.
        String text = String.join("", last.getParts());
        assertTrue(text, text.startsWith("Acque del Borgo S.p.A.\nGentile utente, il giorno 21-12-2026 tra le 09:30 e le 11:30"));
        assertTrue(text.contains("risulta parzialmente accessibile"));
        for (PendingIntent sent : last.getSentIntents()) {
            try {
                // Each sent intent gets RESULT_ERROR_NO_SERVICE, as the radio reports a failed
                // send.
                sent.send(main, SmsManager.RESULT_ERROR_NO_SERVICE, null);
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        }
        // The idle delivers those results to the app before the dialog is reopened.
        Harness.idle();
        inacc.dismiss();
        // A reopened dialog shows the stored SMS result, not the old views.
        utenze = openInacc().getDialog().findViewById(R.id.dateinacc_dialog_utenze_listview);
        assertEquals("SMS: errore invio", rowText(utenze, 1, R.id.inacc_item_sentsms_textview));
    }
}
