/*
 * Receives the outcome of an SMS send and records it on the UtenzaGiro row whose inner-database id
 * comes in the intent extra. A success result stores sentSms 1; the four listed SmsManager errors
 * store 2. Any other code leaves the row unchanged.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

public class SMSSentReceiver extends BroadcastReceiver{



    private InnerDb innerDb;
    private Pref pref;

    /**
     * A public no-argument constructor lets the framework create the receiver from its class name.
     */
    public SMSSentReceiver(){
        super();
    }


    @Override
    public void onReceive(Context context, Intent intent){
        UtenzaGiro ute;
        // The database and preference helpers are rebuilt from the delivered context on every
        // broadcast.
        innerDb = new InnerDb(context);
        pref = new Pref(context);
        // A missing extra gives id 0, which is then looked up like any other id.
        int idUtenza = intent.getIntExtra("idutenzainnerdb", 0);
        ute = innerDb.getUtenzaGiro(idUtenza);
        // The result code is the one set for the broadcast, for example by SmsManager when it
        // reports the send outcome.
        switch(getResultCode()){
            case Activity.RESULT_OK:
                Log.d("SMSSentReceiver", "Sms successfully sent: " + ute.getLtUtUtent());
                ute.setSentSms(1);
                innerDb.updateUtenzaGiro(ute);
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Log.d("SMSSentReceiver", "Sms generic error failure: " + idUtenza);
                ute.setSentSms(2);
                innerDb.updateUtenzaGiro(ute);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Log.d("SMSSentReceiver", "Sms radio off error: " + idUtenza);
                ute.setSentSms(2);
                innerDb.updateUtenzaGiro(ute);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Log.d("SMSSentReceiver", "Sms null pdu error: " + idUtenza);
                ute.setSentSms(2);
                innerDb.updateUtenzaGiro(ute);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Log.d("SMSSentReceiver", "Sms no service error: " + idUtenza);
                ute.setSentSms(2);
                innerDb.updateUtenzaGiro(ute);
                break;
            // Any other code, including cancellation, writes nothing back.
            default:
                break;
        }
    }


}
