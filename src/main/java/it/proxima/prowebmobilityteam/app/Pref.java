/*
 * Wraps one private SharedPreferences file, mobilityteamsession, holding session values as
 * strings. These are the last operator's code, description and Google id, the last data source,
 * company contact details, the last coordinates, and one stored presa per giro. Each setter opens
 * an editor, writes one key and commits synchronously, so the value is on disk when the call
 * returns. Each getter reads its key back, with a fallback string when the key is absent.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Pref
{
	SharedPreferences sharedpreferences;
	Context con;
	
	public Pref(Context con)
	{
		this.con = con;
		// MODE_PRIVATE keeps the file to this app. Every Pref built from any of the app's contexts
		// opens the same named file, so a value written through one instance is read by the
		// others.
		sharedpreferences = this.con.getSharedPreferences("mobilityteamsession", Context.MODE_PRIVATE);		
	}
	
	public void setLastOperatore(String codiceOperatore)
	{
		 Editor editor = sharedpreferences.edit();
		 editor.putString("lastoperatore", codiceOperatore);
         // commit blocks until the write finishes, unlike apply. Its boolean result is not used,
         // so callers get no signal either way.
         editor.commit();
	}
	
	public String getLastOperatore()
	{
		 // Returns the text not found, with a space, when no operator has been stored.
		 // lastOperatoreExist tests for the key itself instead of this text.
		 return sharedpreferences.getString("lastoperatore", "not found");
	}
	
	public void setDescrizioneLastOperatore(String descrizione)
	{
		 Editor editor = sharedpreferences.edit();
		 editor.putString("descrizionelastoperatore", descrizione);
         editor.commit();
	}
	
	public String getDescrizioneLastOperatore()
	{
		 return sharedpreferences.getString("descrizionelastoperatore", "not found");
	}
	
	public boolean lastOperatoreExist()
	{
		// Checks only that the key is present, so it is true even when the stored code is empty.
		return sharedpreferences.contains("lastoperatore");
	}
	
	public void storeLastOpIdGoogle(String opIdGoogle)
	{
		 Editor editor = sharedpreferences.edit();
		 editor.putString("lastopidgoogle", opIdGoogle);
         editor.commit();
	}
	
	public String getLastOpIdGoogle()
	{
		return sharedpreferences.getString("lastopidgoogle", "not found");
	}
	
	public void setLastDataSource(String dataSource)
	{
		 Editor editor = sharedpreferences.edit();
		 editor.putString("lastdatasource", dataSource);
         editor.commit();
	}
	
	public String getLastDataSource()
	{
		return sharedpreferences.getString("lastdatasource", "not found");
	}
	
	/**
	 * The giro string itself is the key, so each giro holds one presa and a later call for the
	 * same giro replaces it. For example, setLastPresaForGiro("12", "G1") makes
	 * getLastPresaForGiro("G1") return "12".
	 */
	public void setLastPresaForGiro(String presa, String giro)
	{
		 Editor editor = sharedpreferences.edit();
		 editor.putString(giro, presa);
         editor.commit();
	}
	
	public String getLastPresaForGiro(String giro)
	{
		// The fallback here is notfound without a space, unlike every other getter, so callers
		// must compare against this exact text. After removePresaForGiro("G1"), a read for G1
		// returns it.
		return sharedpreferences.getString(giro, "notfound");
	}
	
	public void removePresaForGiro(String giro)
	{
		Editor editor = sharedpreferences.edit();
		// Removes only the entry for this giro, and the other keys in the file stay as they are.
		editor.remove(giro);
        editor.commit();
	}
	
	public void setSMSAzienda(String numeroSMS)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("smsazienda", numeroSMS);
        editor.commit();
	}
	
	public String getSMSAzienda()
	{
		return sharedpreferences.getString("smsazienda", "not found");
	}
	 
	public void setEmailAzienda(String emailAzienda)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("emailazienda", emailAzienda);
        editor.commit();
	} 
	
	public String getEmailAzienda()
	{
		return sharedpreferences.getString("emailazienda", "not found");
	}
	
	public void setFaxAzienda(String faxAzienda)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("faxazienda", faxAzienda);
        editor.commit();
	}
	
	public String getFaxAzienda()
	{
		return sharedpreferences.getString("faxazienda", "not found");
	}
	
	public void setSitoAzienda(String sitoAzienda)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("sitoazienda", sitoAzienda);
        editor.commit();
	}
	
	public String getSitoAzienda()
	{
		return sharedpreferences.getString("sitoazienda", "not found");
	}
	
	public void setRagioneAzienda(String ragioneAzienda)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("ragioneazienda", ragioneAzienda);
        editor.commit();
	}
	
	public String getRagioneAzienda()
	{
		return sharedpreferences.getString("ragioneazienda", "not found");
	}
	
	public void setFtpCSVAzienda(String ftpCSVAzienda)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("ftpcsvazienda", ftpCSVAzienda);
        editor.commit();
	}
	
	public String getFtpCSVAzienda()
	{
		return sharedpreferences.getString("ftpcsvazienda", "not found");
	}
	
	/**
	 * Coordinates are kept as text and not parsed here, so any string the caller passes is stored
	 * unchanged.
	 */
	public void setLastLatitude(String lastLatitude)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("lastlatitude", lastLatitude);
        editor.commit();
	}
	
	public String getLastLatitude()
	{
		return sharedpreferences.getString("lastlatitude", "not found");
	}
	
	public void setLastLongitude(String lastLongitude)
	{
		Editor editor = sharedpreferences.edit();
		editor.putString("lastlongitude", lastLongitude);
        editor.commit();
	}
	
	public String getLastLongitude()
	{
		return sharedpreferences.getString("lastlongitude", "not found");
	}
}
