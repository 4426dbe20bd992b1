/*
 * Runs an update check in two stages. checkForUpdates registers a one-shot local receiver on
 * CHECK_UPDATE, then sends the checkAggiornamenti request through Connection, whose answer comes
 * back as a broadcast with that action. The receiver compares the server's versione with this
 * build's version code and either starts DownloadUpdate or shows a toast. DownloadUpdate copies
 * the package off the main thread and, once back on the main thread, launches the installer.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest version of the app. When it is newer than this one, the package
 * that the server names is fetched into the app's files and handed to the installer through
 * GenericFileProvider; otherwise a toast says that the app is up to date.
 */
public class UpdateManager {
	/**
	 * The same action is used by the receiver's filter and by the Connection request, so the
	 * answer is routed back to this receiver.
	 */
	private static String CHECK_UPDATE = "it.proxima.prowebmobilityteam.checkupdate.response";

	private Activity ac;
	private BroadcastReceiver updateBR;

	public UpdateManager(Activity ac) {
		this.ac = ac;
	}

	public void checkForUpdates() {
		updateBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering first makes the receiver fire once per check, whatever the answer
				// is.
				LocalBroadcastManager.getInstance(ac).unregisterReceiver(updateBR);
				// Any result other than success is only logged, and the user sees no toast for it.
				if (!intent.getStringExtra("result").matches("success")) {
					Log.d("UpdateManager", "Verifica aggiornamenti: " + intent.getStringExtra("result"));
					return;
				}
				try {
					JSONObject response = new JSONObject(intent.getStringExtra("response"));
					// Example: a server versione of 42 against a version code of 41 starts the
					// download, while a versione of 41 or lower shows the up-to-date toast.
					if (response.getInt("versione") > Helper.getPrivateVersion())
						new DownloadUpdate().execute(response.getString("url"));
					else
						Toast.makeText(ac, "ProWeb Mobility è aggiornato all'ultima versione", Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					Log.e("UpdateManager", "Risposta non valida", e);
				}
			}
		};
		// The receiver is registered before the request goes out, so an answer that arrives
		// quickly is not missed.
		LocalBroadcastManager.getInstance(ac).registerReceiver(updateBR, new IntentFilter(CHECK_UPDATE));

		HashMap<String, String> hm = new HashMap<>();
		hm.put("action", "checkAggiornamenti");
		hm.put("versione", String.valueOf(Helper.getPrivateVersion()));
		Connection db = new Connection(hm, "MobilityControl.php", ac, CHECK_UPDATE, true);
		db.setDialogString("Verifica aggiornamenti in corso...");
		db.go();
	}

	private class DownloadUpdate extends AsyncTask<String, Integer, File> {
		@Override
		protected File doInBackground(String... url) {
			// Every download uses the same file name, so FileOutputStream overwrites the package
			// from the previous download.
			File apk = new File(ac.getFilesDir(), "aggiornamento.apk");
			try (InputStream in = new URL(url[0]).openStream(); OutputStream out = new FileOutputStream(apk)) {
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, and the loop also stops on a read of
				// 0.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				return apk;
			} catch (IOException e) {
				Log.e("UpdateManager", "Download non riuscito", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(File apk) {
			if (apk == null) {
				Toast.makeText(ac, "Download dell'aggiornamento non riuscito", Toast.LENGTH_LONG).show();
				return;
			}
			// The authority must match a FileProvider declared for this app whose paths cover
			// getFilesDir; otherwise getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(ac, BuildConfig.APPLICATION_ID + ".provider", apk);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(uri, "application/vnd.android.package-archive");
			// The read grant lets the installer open the content URI, and NEW_TASK starts it in
			// its own task.
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			ac.startActivity(install);
		}
	}
}
