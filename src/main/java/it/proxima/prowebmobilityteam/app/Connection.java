/*
 * Sends a parameter map as a JSON POST through Volley and hands the outcome back to the app. The
 * constructor builds the URL, adds a datetime entry to the caller's map, creates a non-cancelable
 * progress dialog and prepares an Intent whose action is the broadcast filter. go() then queues
 * the request on the shared ConnectionController under requestTag. Both success and failure fill
 * that Intent and broadcast it locally, and successful responses that carry "result" are also
 * posted as a ConnectionEvent on EventBus. Set the dialog text and the tag before go(), which
 * reads them while building and queueing the request.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {
    /**
     * Shared by every request: zero initial timeout, zero retries and backoff multiplier 1.0, so
     * Volley sends each request once and a failure goes straight to the error listener.
     */
    public static DefaultRetryPolicy rp = new DefaultRetryPolicy(0, 0, 1.0f);
    private String currentUrl;
    private boolean needProgressIndicator;
    private ProgressDialog dialog;
    private Context con;
    private String dialogString;
    private HashMap<String, String> params;
    private Intent intent;
    private final ConnectionController CC;
    private boolean internetAvailable;
    /**
     * Defaults to "GenericRequest", the only tag haltAll cancels; a request queued under a custom
     * tag is stopped only through haltByTag.
     */
    private String requestTag;

    /**
     * Leaves every field but the controller at its default; internetAvailable is false, so go() on
     * this instance takes the offline branch.
     */
    public Connection() {
        // Init the ConnectionController singleton
        CC = ConnectionController.getInstance();
    }

    public Connection(HashMap<String, String> aParams, String aCurrentUrl, Context appcon, String broadcastFilter, boolean aUseProgressIndicator) {
        // Connectivity is sampled once here, so a network change between construction and go() is
        // not seen.
        internetAvailable = Helper.isInternetAvailable(appcon);
        params = aParams;

        // Add current time
        params.put("datetime", Helper.getDate(System.currentTimeMillis(), "dd-MM-yyyy HH:mm"));

        // The path is appended to Helper.getDbLink(); go() later puts the server base in front,
        // giving base + db link + path.
        currentUrl = Helper.getDbLink() + aCurrentUrl;
        con = appcon;
        dialog = new ProgressDialog(con);
        dialog.setCancelable(false);
        needProgressIndicator = aUseProgressIndicator;

        // Init the ConnectionController singleton
        CC = ConnectionController.getInstance();
        intent = new Intent(broadcastFilter);
        requestTag = "GenericRequest";

        // Used only for the debug log; it already shows the datetime entry because aParams and
        // params are the same map.
        JSONObject testJSON = new JSONObject(aParams);
        Log.d("Connection", "Test JSON: " + testJSON);
    }

    public void setDialogString(String s) {
        dialogString = s;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * Broadcasts a fixed "connection.notavailable" action rather than the caller's filter, so a
     * receiver registered only on its own filter gets no reply.
     */
    public void notifyNoConnection() {
        Toast.makeText(con, "ProWeb Mobility è attualmente offline. Verificare la connessione internet e riprovare", Toast.LENGTH_LONG).show();
        Intent rcv = new Intent("it.proxima.prowebmobilityteam.connection.notavailable");
        LocalBroadcastManager.getInstance(con).sendBroadcast(rcv);
    }

    public void haltAll() {
        CC.cancelPendingRequests("GenericRequest");
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void haltByTag(String TAG) {
        CC.cancelPendingRequests(TAG);
    }

    public void go() {
        if (!this.internetAvailable) {
            this.notifyNoConnection();
        } else {
            if (this.needProgressIndicator) {
                dialog.setMessage(dialogString);
                dialog.show();
            }

            // The server base comes from the system property prowebmobility.server, else a
            // built-in default, and is joined to currentUrl with no separator added.
            JsonObjectRequest mainRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    System.getProperty("prowebmobility.server", "http://203.0.113.10:8090/") + currentUrl,
                    new JSONObject(params),

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Volley Response URL", currentUrl);
                            if (response != null) {
                                Log.d("Volley RAW Response", response.toString());
                            } else {
                                Log.e("Volley RAW Response", "La risposta è NULL!");
                            }
                            if (dialog.isShowing()) dialog.dismiss();

                            assert (response != null); // questo continuerà a crashare se la risposta è null

                            // Only responses with a "result" key reach listeners; without it the
                            // response is just logged, and no broadcast or event is sent.
                            if (response.has("result")) {
                                try {
                                    intent.putExtra("result", response.getString("result"));
                                } catch (JSONException e) {
                                    Log.e("Volley JSON Error", "Errore nel parsing del campo 'result'", e);
                                }
                                // intent is a field, so on a second go() with the same Connection,
                                // extras from the earlier reply stay unless overwritten here.
                                intent.putExtra("response", response.toString());
                                intent.putExtra("params", params);
                                LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                                // Carries the same data as the broadcast plus the Intent action,
                                // so subscribers can tell which request it answers.
                                EventBus.getDefault().post(new ConnectionEvent(params, response, intent.getAction()));
                                Log.d("Volley Intent Sent", "Intent inviato con risposta: " + response);
                            } else {
                                Log.w("Volley Response", "La risposta non contiene il campo 'result'.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Network failures, HTTP errors and ParseErrors from parseNetworkResponse
                        // all land here; receivers get result "volleyerror" and a message built
                        // from error.getMessage(), and no ConnectionEvent is posted.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Error ", "- " + error.getMessage());
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            intent.putExtra("result", "volleyerror");
                            intent.putExtra("message", "Error message: " + error.getMessage());
                            LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                        }
                    }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                        logLongString("VOLLEY_RAW", "Risposta grezza: " + jsonString);

                        if (dialog != null && dialog.isShowing()) dialog.dismiss();

                        // A body that is not a JSON object throws here, and the catch turns any
                        // exception into a ParseError, which Volley delivers to onErrorResponse.
                        return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

                    } catch (Exception e) {
                        Log.e("VOLLEY", "Errore nel parsing JSON: " + e.getMessage());
                        return Response.error(new ParseError(e));
                    }
                }
            };

            mainRequest.setRetryPolicy(rp);
            CC.addToRequestQueue(mainRequest, requestTag);

        }
    }


    /**
     * Logs message in 4000-character slices: a length of 9000 gives 9000/4000 = 2, so i runs 0 to
     * 2 and logs [0,4000), [4000,8000) and [8000,9000); an exact multiple such as 8000 also runs
     * to i = 2 and logs an empty last slice.
     */
    private void logLongString(String tag, String message) {
        Log.d("PRERESPONSE", "Logging long log");
        int maxLogSize = 4000; // Limite massimo per ogni log
        for (int i = 0; i <= message.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = Math.min((i + 1) * maxLogSize, message.length());
            Log.d(tag, message.substring(start, end));
        }
    }

    /**
     * Posts an empty JSON body to Helper.getRedirectLink() and, when result is "success", puts the
     * trimmed "ip" value in front of currentUrl; it queues no second request, so the new URL takes
     * effect only in a later go() on this instance.
     */
    public void goOld() {
        if (!internetAvailable) {
            notifyNoConnection();
        } else {
            if (needProgressIndicator) {
                dialog.setMessage(dialogString);
                dialog.show();
            }

            JsonObjectRequest mainRequest = new JsonObjectRequest(Request.Method.POST, Helper.getRedirectLink(), new JSONObject(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();

                            if (response != null) {
                                // Check result
                                if (response.has("result")) {
                                    try {

                                        // Parse the response
                                        if (response.getString("result").equals("success")) {
                                            currentUrl = response.getString("ip").trim() + currentUrl;
                                            Log.d("CurrentUrl", currentUrl);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("Volley Response", response.toString());
                                    // Unlike go(), this broadcast carries no params extra and
                                    // nothing is posted on EventBus; a null response, or one
                                    // without "result", sends nothing.
                                    intent.putExtra("result", response.optString("result"));
                                    intent.putExtra("response", response.toString());
                                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Log the error message
                            Log.e("Error ", "- " + error.getMessage());

                            // Close the dialog
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // Publish the error using LocalBroadcastManager
                            intent.putExtra("result", "volleyerror");
                            intent.putExtra("message", "Error message: " + error.getMessage());
                            LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                        }

                    });

            mainRequest.setRetryPolicy(rp);
            CC.addToRequestQueue(mainRequest, requestTag);
        }
    }

}
