package it.proxima.prowebmobilityteam.app;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * Event published on the EventBus when a Volley response arrives,
 * carrying the request parameters, the response and the original action.
 */

public class ConnectionEvent {

    public final HashMap<String, String> params;  // The request parameters
    public final JSONObject response; // The JSON response from the server
    public final String action;       // The original action to deliver forward
    public ConnectionEvent(HashMap<String, String> params, JSONObject response, String action) {
        this.params = params;
        this.response = response;
        this.action = action;
    }

}
