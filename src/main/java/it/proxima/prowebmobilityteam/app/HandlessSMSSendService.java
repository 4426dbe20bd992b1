/*
 * Service with an empty constructor and no work of its own; onBind returns null, so clients cannot
 * bind to it.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HandlessSMSSendService extends Service {
	
	public HandlessSMSSendService(){
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
