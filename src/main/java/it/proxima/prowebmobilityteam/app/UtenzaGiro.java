/*
 * Mutable holder filled from one stored row by a 36-argument positional constructor. Most values
 * are read-only after that. Setters exist for the progressive, access, the two notes, stato,
 * ripasso and its date, sentSms, and the in-memory toAssignDate flag. Setters change only this
 * object; UploadFotoService shows the pattern, calling innerDb.updateUtenzaGiro after setStato so
 * that the change is kept.
 */
package it.proxima.prowebmobilityteam.app;

/**
 * Data holder for one utenza of a giro, a row of the utenzegiro table in InnerDb. ripasso is 0 (none),
 * 1 (mandatory ripasso pending) or 2 (ripasso planned); sentSms is 0 (not sent), 1 (sent) or 2 (error).
 * toAssignDate marks the rows selected in InaccDialog and is not stored.
 */
public class UtenzaGiro {
	private int idUtenzaInnerDb;
	private int idGiroInnerDb;
	private String tmpLetIdPro;
	private String ltUtPosiz;
	private String ltNumGiro;
	private String ltProGiro;
	private String ltUtUtent;
	private String ltStDescr;
	private String ltUtMatCo;
	private String ltNumSfere;
	private String ltCnCalib;
	private String ltAccess;
	private String ltLetMinPre;
	private String ltLetMaxPre;
	private String ltUltLet;
	private String ltDataUltLet;
	private String ltNumPresa;
	private String ltDiaPresa;
	private String ltNumDiram;
	private String ltLatitudine;
	private String ltLongitudine;
	private String ltNotaUbi;
	private String ltNotaLet;
	private String ltCodOpe;
	private String ltUtSitCivico;
	private String ltUtNumSms;
	private String stato;
	private String photo;
	/**
	 * Held as an int code and read through isRipasso despite the is prefix; setRipasso takes any
	 * int without a range check.
	 */
	private int ripasso;
	/**
	 * Kept as text next to ripasso, and nothing here ties the two together, so setting ripasso
	 * back to 0 leaves this date as it was.
	 */
	private String dataOraRipasso;
	private int ltStatoLetPre;
	private String ltcncodpr;
	private String ltNotaLetPr;
	private String ltNotaUbiPr;
	private String ltIuteid;
	/**
	 * Uses the same int-behind-is pattern as ripasso; setSentSms does not check that the value is
	 * 0, 1 or 2.
	 */
	private int sentSms;
	/**
	 * Starts false in every new object and is not a constructor argument, so building the object
	 * again from its row clears the selection.
	 */
	private boolean toAssignDate = false;

	/**
	 * Arguments follow the order in which the fields are declared. With 31 String parameters a
	 * swapped pair still compiles, so the position of each argument matters more than its type.
	 */
	public UtenzaGiro(int idUtenzaInnerDb, int idGiroInnerDb, String tmpLetIdPro, String ltUtPosiz,
			String ltNumGiro, String ltProGiro, String ltUtUtent, String ltStDescr, String ltUtMatCo,
			String ltNumSfere, String ltCnCalib, String ltAccess, String ltLetMinPre, String ltLetMaxPre,
			String ltUltLet, String ltDataUltLet, String ltNumPresa, String ltDiaPresa, String ltNumDiram,
			String ltLatitudine, String ltLongitudine, String ltNotaUbi, String ltNotaLet, String ltCodOpe,
			String ltUtSitCivico, String ltUtNumSms, String stato, String photo, int ripasso,
			String dataOraRipasso, int ltStatoLetPre, String ltcncodpr, String ltNotaLetPr,
			String ltNotaUbiPr, String ltIuteid, int sentSms) {
		this.idUtenzaInnerDb = idUtenzaInnerDb;
		this.idGiroInnerDb = idGiroInnerDb;
		this.tmpLetIdPro = tmpLetIdPro;
		this.ltUtPosiz = ltUtPosiz;
		this.ltNumGiro = ltNumGiro;
		this.ltProGiro = ltProGiro;
		this.ltUtUtent = ltUtUtent;
		this.ltStDescr = ltStDescr;
		this.ltUtMatCo = ltUtMatCo;
		this.ltNumSfere = ltNumSfere;
		this.ltCnCalib = ltCnCalib;
		this.ltAccess = ltAccess;
		this.ltLetMinPre = ltLetMinPre;
		this.ltLetMaxPre = ltLetMaxPre;
		this.ltUltLet = ltUltLet;
		this.ltDataUltLet = ltDataUltLet;
		this.ltNumPresa = ltNumPresa;
		this.ltDiaPresa = ltDiaPresa;
		this.ltNumDiram = ltNumDiram;
		this.ltLatitudine = ltLatitudine;
		this.ltLongitudine = ltLongitudine;
		this.ltNotaUbi = ltNotaUbi;
		this.ltNotaLet = ltNotaLet;
		this.ltCodOpe = ltCodOpe;
		this.ltUtSitCivico = ltUtSitCivico;
		this.ltUtNumSms = ltUtNumSms;
		this.stato = stato;
		this.photo = photo;
		this.ripasso = ripasso;
		this.dataOraRipasso = dataOraRipasso;
		this.ltStatoLetPre = ltStatoLetPre;
		this.ltcncodpr = ltcncodpr;
		this.ltNotaLetPr = ltNotaLetPr;
		this.ltNotaUbiPr = ltNotaUbiPr;
		this.ltIuteid = ltIuteid;
		this.sentSms = sentSms;
	}

	public int getIdUtenzaInnerDb() {
		return idUtenzaInnerDb;
	}

	public int getIdGiroInnerDb() {
		return idGiroInnerDb;
	}

	public String getTmpLetIdPro() {
		return tmpLetIdPro;
	}

	public String getLtUtPosiz() {
		return ltUtPosiz;
	}

	public String getLtNumGiro() {
		return ltNumGiro;
	}

	public String getLtProGiro() {
		return ltProGiro;
	}

	public void setLtProGiro(String ltProGiro) {
		this.ltProGiro = ltProGiro;
	}

	public String getLtUtUtent() {
		return ltUtUtent;
	}

	public String getLtStDescr() {
		return ltStDescr;
	}

	public String getLtUtMatCo() {
		return ltUtMatCo;
	}

	public String getLtNumSfere() {
		return ltNumSfere;
	}

	public String getLtCnCalib() {
		return ltCnCalib;
	}

	public String getLtAccess() {
		return ltAccess;
	}

	public void setLtAccess(String ltAccess) {
		this.ltAccess = ltAccess;
	}

	public String getLtLetMinPre() {
		return ltLetMinPre;
	}

	public String getLtLetMaxPre() {
		return ltLetMaxPre;
	}

	public String getLtUltLet() {
		return ltUltLet;
	}

	public String getLtDataUltLet() {
		return ltDataUltLet;
	}

	public String getLtNumPresa() {
		return ltNumPresa;
	}

	public String getLtDiaPresa() {
		return ltDiaPresa;
	}

	public String getLtNumDiram() {
		return ltNumDiram;
	}

	public String getLtLatitudine() {
		return ltLatitudine;
	}

	public String getLtLongitudine() {
		return ltLongitudine;
	}

	public String getLtNotaUbi() {
		return ltNotaUbi;
	}

	public void setLtNotaUbi(String ltNotaUbi) {
		this.ltNotaUbi = ltNotaUbi;
	}

	public String getLtNotaLet() {
		return ltNotaLet;
	}

	public void setLtNotaLet(String ltNotaLet) {
		this.ltNotaLet = ltNotaLet;
	}

	public String getLtCodOpe() {
		return ltCodOpe;
	}

	public String getLtUtSitCivico() {
		return ltUtSitCivico;
	}

	public String getLtUtNumSms() {
		return ltUtNumSms;
	}

	public String getStato() {
		return stato;
	}

	/**
	 * Any string is accepted. UploadFotoService compares this value with done, synchronized and
	 * values that start with photo, so a new state should not start with photo unless its photos
	 * have all been sent.
	 */
	public void setStato(String stato) {
		this.stato = stato;
	}

	public String getPhoto() {
		return photo;
	}

	/**
	 * Returns the int code itself, so a test must compare it with a value, for example isRipasso()
	 * == 1 for a mandatory ripasso that is still pending.
	 */
	public int isRipasso() {
		return ripasso;
	}

	public void setRipasso(int ripasso) {
		this.ripasso = ripasso;
	}

	public String getDataOraRipasso() {
		return dataOraRipasso;
	}

	public void setDataOraRipasso(String dataOraRipasso) {
		this.dataOraRipasso = dataOraRipasso;
	}

	public int getLtStatoLetPre() {
		return ltStatoLetPre;
	}

	public String getLtcncodpr() {
		return ltcncodpr;
	}

	public String getLtNotaLetPr() {
		return ltNotaLetPr;
	}

	public String getLtNotaUbiPr() {
		return ltNotaUbiPr;
	}

	public String getLtIuteid() {
		return ltIuteid;
	}

	/**
	 * Like isRipasso, this returns the int code: isSentSms() == 2 is the error case, not a true.
	 */
	public int isSentSms() {
		return sentSms;
	}

	public void setSentSms(int sentSms) {
		this.sentSms = sentSms;
	}

	public boolean isToAssignDate() {
		return toAssignDate;
	}

	public void setToAssignDate(boolean toAssignDate) {
		this.toAssignDate = toAssignDate;
	}
}
