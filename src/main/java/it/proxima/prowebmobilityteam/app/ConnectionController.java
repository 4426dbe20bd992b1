/*
 * Application subclass that stores itself in a static field when the process starts and builds one
 * Volley queue on first use. Requests get a tag on the way in, so every pending request with that
 * tag can later be cancelled in one call.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: it holds the one Volley request queue that every Connection uses.
 */
public class ConnectionController extends Application {
	private static ConnectionController instance;
	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this has run, so it can only be used after the process
		// has created the Application.
		instance = this;
	}

	public static synchronized ConnectionController getInstance() {
		return instance;
	}

	private RequestQueue getRequestQueue() {
		// Built on first use with the application context, so the queue is not tied to any
		// Activity.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		request.setTag(tag);
		getRequestQueue().add(request);
	}

	public void cancelPendingRequests(Object tag) {
		// Before the first request there is no queue and nothing to cancel; this check also keeps
		// cancelling from creating one.
		if (requestQueue != null)
			requestQueue.cancelAll(tag);
	}
}
