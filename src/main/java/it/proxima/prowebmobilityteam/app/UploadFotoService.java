/*
 * onStartCommand gives the giro number to one UploadFoto task for each start id. The task loads
 * that giro for the last operator and logs in through MainGiriFragment.connectFtp. It then walks
 * the giro's utenze and their photos, sending each photo and writing the new states back to
 * InnerDb. onPostExecute broadcasts the list reload and calls stopSelf with its own start id,
 * which leaves the service running if a later start has already arrived.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Sends the photos of the tentativi of one giro ("numerogiro") to the FTP server of the CSV export,
 * each under its file name. Sent tentativi and utenze move from done to photodone and from
 * synchronized to photosynchronized; once every photo is sent the giro becomes photosynchronized,
 * or overphotosynchronized when it was oversynchronized. The giri list is then told to reload.
 */
public class UploadFotoService extends Service {
	private static String AGGIORNA_LISTA_GIRI = "it.proxima.prowebmobilityteam.aggiornalistagiri";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new UploadFoto(startId).execute(intent.getStringExtra("numerogiro"));
		// With NOT_STICKY, a process killed during an upload is not restarted with this intent;
		// photos not yet sent keep their old state, so a later start can send them.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Maps done to photodone and synchronized to photosynchronized; every other state is returned
	 * unchanged. matches is a full-string regex, so a state such as photodone or undone stays as
	 * it is.
	 */
	private static String photoState(String stato) {
		if (stato.matches("done"))
			return "photodone";
		if (stato.matches("synchronized"))
			return "photosynchronized";
		return stato;
	}

	private class UploadFoto extends AsyncTask<String, Integer, Void> {
		private final int startId;

		UploadFoto(int startId) {
			this.startId = startId;
		}

		@Override
		protected Void doInBackground(String... numerogiro) {
			InnerDb innerDb = new InnerDb(UploadFotoService.this);
			Giro giro = innerDb.getGiro(numerogiro[0], new Pref(UploadFotoService.this).getLastOperatore());
			FTPClient fClient = new FTPClient();
			boolean logged = MainGiriFragment.connectFtp(fClient, false);
			// Without a giro or a login nothing is changed, but the broadcast still goes out and
			// the service still stops.
			if (giro != null && logged) {
				boolean allSent = true;
				for (UtenzaGiro utenza : innerDb.getListaUtenze(giro)) {
					if (utenza == null)
						continue;
					boolean utenzaSent = true;
					for (TentativoLettura tentativo : innerDb.getListaFoto(utenza)) {
						// Rows with no photo and rows already in a photo state are skipped, so a
						// rerun sends only the photos that failed before.
						if (tentativo == null || tentativo.getPhoto() == null || tentativo.getPhoto().matches("")
								|| tentativo.getStato().startsWith("photo"))
							continue;
						if (storeFoto(fClient, tentativo.getPhoto())) {
							tentativo.setStato(photoState(tentativo.getStato()));
							innerDb.updateTentativoLettura(tentativo);
						} else
							utenzaSent = false;
					}
					// An utenza moves on only when all of its photos were sent. One failure keeps
					// the utenza, and through allSent the giro, in its old state for the next run.
					if (utenzaSent) {
						utenza.setStato(photoState(utenza.getStato()));
						innerDb.updateUtenzaGiro(utenza);
					}
					allSent &= utenzaSent;
				}
				if (allSent) {
					// Example: oversynchronized becomes overphotosynchronized,
					// overphotosynchronized stays as it is, and any other state becomes
					// photosynchronized.
					if (giro.getStato().matches("oversynchronized"))
						giro.setStato("overphotosynchronized");
					else if (!giro.getStato().matches("overphotosynchronized"))
						giro.setStato("photosynchronized");
					innerDb.updateGiro(giro);
				}
			}
			// This runs even when the login failed; logged passes on whether it succeeded.
			MainGiriFragment.disconnectFtp(fClient, logged);
			return null;
		}

		private boolean storeFoto(FTPClient fClient, String path) {
			File foto = new File(path);
			try (InputStream in = new FileInputStream(foto)) {
				// The photo is stored under its bare file name, in whatever directory the FTP
				// session is in after login.
				return fClient.storeFile(foto.getName(), in);
			} catch (IOException e) {
				Log.e("UploadFotoService", "Invio foto non riuscito: " + path, e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			LocalBroadcastManager.getInstance(UploadFotoService.this).sendBroadcast(new Intent(AGGIORNA_LISTA_GIRI));
			stopSelf(startId);
		}
	}
}
