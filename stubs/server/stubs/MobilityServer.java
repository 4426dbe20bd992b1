/*
 * Stand-in for the company server behind MobilityControl.php, which is not part of this project.
 * It keeps its data in memory, seeded from stubs/server/seed.json, answers each action that the
 * app posts from that data and changes the data with what the app sends. It also serves the
 * package named by the update check.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilityServer {
    /** Where Helper.getDbLink() puts MobilityControl.php and the packages. */
    public static final String PATH = "/mobilityteam/";
    private static final Path SEED = Paths.get("stubs", "server", "seed.json");

    private final HttpServer http;
    private final JSONObject data;

    public MobilityServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    /** The address that the app's "prowebmobility.server" setting takes. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public JSONObject data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if (path.endsWith("/MobilityControl.php")) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject reply;
                synchronized (data) {
                    reply = answer(new JSONObject(request));
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                Path file = SEED.resolveSibling(path.substring(path.lastIndexOf('/') + 1));
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JSONObject answer(JSONObject req) throws JSONException {
        String action = req.optString("action");
        JSONObject op = find(data.getJSONArray("operatori"), "codiceoperatore", req.optString("codiceoperatore"));
        switch (action) {
            case "loginOperatore":
                if (op == null)
                    return result("notfound");
                if (!op.getString("password").equals(req.optString("password")))
                    return result("wrongpassword");
                op.put("connesso", true);
                return result("success").put("codiceoperatore", op.getString("codiceoperatore"))
                        .put("descrizione", op.getString("descrizione")).put("password", op.getString("password"))
                        .put("letturista", op.getInt("letturista")).put("operatore", op.getInt("operatore"));
            case "logoutOperatore":
                if (op == null)
                    return result("notfound");
                op.put("connesso", false);
                return result("success");
            case "updateOpIdGoogle":
                if (op == null)
                    return result("notfound");
                op.put("opidgoogle", req.optString("opidgoogle"));
                return result("success");
            case "reportError":
                if (!req.has("report"))
                    return error(action, "report mancante");
                data.getJSONArray("segnalazioni").put(new JSONObject().put("codiceoperatore", req.optString("codiceoperatore"))
                        .put("descrioperatore", req.optString("descrioperatore")).put("report", req.getString("report")));
                return result("success");
            case "checkAggiornamenti": {
                JSONObject versione = data.getJSONObject("versione");
                return result("success").put("versione", versione.getInt("versione"))
                        .put("url", address().replaceAll("/$", "") + PATH + versione.getString("apk"));
            }
            case "checkSituazioneGiri":
                return situazioneGiri(req);
            case "aggiornaStatoGiriLetture":
                for (int d = 0; d < Integer.parseInt(req.optString("giricount", "0")); d++) {
                    JSONObject giro = find(data.getJSONArray("giri"), "numerogiro", req.optString("giro" + d));
                    if (giro != null && giro.getString("codiceoperatore").equals(req.optString("codiceoperatore")))
                        giro.put("preso", true);
                }
                return result("success");
            case "rimozioneForzata":
                return result(op != null && op.getBoolean("permessi") ? "canremove" : "cannotremove");
            case "synchronizeGiroLetture":
                return synchronizeGiro(req);
            case "resetSincronizzazioneLetture": {
                if (op == null || !op.getBoolean("permessi"))
                    return result("cannotreset");
                JSONObject giro = find(data.getJSONArray("giri"), "numerogiro", req.optString("numerogiro"));
                if (giro == null)
                    return result("notfound");
                giro.remove("letture");
                giro.put("stato", "aperto");
                return result("success");
            }
            case "finishGiroLetture": {
                JSONObject giro = find(data.getJSONArray("giri"), "numerogiro", req.optString("numerogiro"));
                if (giro == null)
                    return result("notfound");
                giro.put("stato", "terminato");
                return result("success");
            }
            case "checkStatoCensimento":
            case "prepareNuovoCensimento":
                return censimento(action, req);
            case "synchronizeCensimento":
                return synchronizeCensimento(req);
            case "finishCensimento": {
                JSONObject censimento = find(data.getJSONArray("censimenti"), "numerogiro", req.optString("numerogiro"));
                if (censimento == null)
                    return result("notfound");
                censimento.put("stato", "terminato").put("operatore", JSONObject.NULL);
                return result("success");
            }
            default:
                return error(action, "azione sconosciuta");
        }
    }

    private JSONObject situazioneGiri(JSONObject req) throws JSONException {
        JSONArray giri = new JSONArray();
        JSONArray all = data.getJSONArray("giri");
        for (int i = 0; i < all.length(); i++) {
            JSONObject giro = all.getJSONObject(i);
            if (giro.getString("codiceoperatore").equals(req.optString("codiceoperatore")) && !giro.getBoolean("preso")) {
                giri.put(new JSONObject().put("numerogiro", giro.getString("numerogiro"))
                        .put("iniziogiro", giro.getString("iniziogiro")).put("finegiro", giro.getString("finegiro"))
                        .put("codiceoperatore", giro.getString("codiceoperatore")).put("utenze", giro.getJSONArray("utenze")));
            }
        }
        JSONObject reply = result(giri.length() == 0 ? "nogiri" : "success");
        JSONObject azienda = data.getJSONObject("azienda");
        for (Iterator<String> keys = azienda.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, azienda.get(key));
        }
        if (giri.length() > 0) {
            reply.put("giri", giri).put("causali", data.getJSONArray("causali"))
                    .put("tipimisuratore", data.getJSONArray("tipimisuratore"));
        }
        return reply;
    }

    private JSONObject synchronizeGiro(JSONObject req) throws JSONException {
        JSONObject giro = find(data.getJSONArray("giri"), "numerogiro", req.optString("numerogiro"));
        if (giro == null)
            return result("notfound");
        JSONObject letture = giro.optJSONObject("letture");
        if (letture == null) {
            letture = new JSONObject();
            giro.put("letture", letture);
        }
        int utenze = Integer.parseInt(req.optString("utenzecount", "0"));
        for (int d = 0; d < utenze; d++) {
            JSONObject utenza = new JSONObject();
            JSONArray tentativi = new JSONArray();
            for (Iterator<String> keys = req.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.matches("tent[a-z]+(0[12])?" + d + "-\\d+")) {
                    int f = Integer.parseInt(key.substring(key.indexOf('-') + 1));
                    while (tentativi.length() <= f)
                        tentativi.put(new JSONObject());
                    tentativi.getJSONObject(f).put(key.substring(0, key.length() - (d + "-" + f).length()), req.get(key));
                } else if (key.matches("[a-z]+" + d)) {
                    utenza.put(key.substring(0, key.length() - String.valueOf(d).length()), req.get(key));
                }
            }
            JSONObject stored = letture.optJSONObject(utenza.optString("utposiz"));
            if (stored != null) {
                JSONArray old = stored.getJSONArray("tentativi");
                for (int i = 0; i < tentativi.length(); i++)
                    old.put(tentativi.get(i));
                tentativi = old;
            }
            letture.put(utenza.optString("utposiz"), utenza.put("tentativi", tentativi));
        }
        giro.put("stato", "sincronizzato");
        return result("success");
    }

    private JSONObject censimento(String action, JSONObject req) throws JSONException {
        JSONObject censimento = find(data.getJSONArray("censimenti"), "numerogiro", req.optString("numerogiro"));
        String codice = req.optString("codiceoperatore");
        if (censimento != null && !censimento.isNull("operatore") && !censimento.getString("operatore").equals(codice)) {
            JSONObject holder = find(data.getJSONArray("operatori"), "codiceoperatore", censimento.getString("operatore"));
            return result("busy").put("codiceoperatore", censimento.getString("operatore"))
                    .put("descrizione", holder == null ? "" : holder.getString("descrizione"));
        }
        if (action.equals("checkStatoCensimento"))
            return result(censimento == null ? "notfound" : "free");
        if (censimento == null) {
            censimento = new JSONObject().put("numerogiro", req.optString("numerogiro")).put("prese", new JSONArray())
                    .put("utenti", new JSONArray());
            data.getJSONArray("censimenti").put(censimento);
        }
        censimento.put("operatore", codice).put("stato", "in corso");
        JSONArray prese = censimento.getJSONArray("prese");
        return result("success").put("utenti", censimento.getJSONArray("utenti"))
                .put("statusprese", prese.length() == 0 ? "noprese" : "prese").put("prese", prese);
    }

    private JSONObject synchronizeCensimento(JSONObject req) throws JSONException {
        JSONObject censimento = find(data.getJSONArray("censimenti"), "numerogiro", req.optString("numerogiro"));
        if (censimento == null)
            return result("notfound");
        JSONArray prese = censimento.getJSONArray("prese");
        for (int d = 0; d < Integer.parseInt(req.optString("presecount", "0")); d++) {
            JSONObject presa = find(prese, "cnpresanew", req.optString("presa" + d));
            if (presa == null) {
                presa = new JSONObject().put("cnpresanew", req.optString("presa" + d));
                prese.put(presa);
            }
            presa.put("diametropresa", req.optString("diametro" + d)).put("diramazioni", req.optString("diramazioni" + d))
                    .put("latitudine", req.optString("latitudine" + d)).put("longitudine", req.optString("longitudine" + d));
        }
        JSONArray utenti = censimento.getJSONArray("utenti");
        for (int p = 0; p < Integer.parseInt(req.optString("misuratoricount", "0")); p++) {
            JSONObject misuratore = find(utenti, "matricolamisuratore", req.optString("misuratore" + p));
            if (misuratore != null)
                misuratore.put("numeropresa", req.optString("presamisuratore" + p));
        }
        return result("success");
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (!item.isNull(key) && item.getString(key).equals(value))
                return item;
        }
        return null;
    }

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private static JSONObject error(String method, String message) throws JSONException {
        return result("error").put("method", method).put("message", message);
    }
}
