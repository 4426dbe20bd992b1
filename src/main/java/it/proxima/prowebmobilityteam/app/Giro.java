/*
 * Holds one Giro record: its integer id, number, state, start and end, last user, operator and
 * filter text, plus a list of UtenzaGiro entries. The constructor sets every field except the
 * list, which stays null until setUtenze is called. Getters and setters read and write the fields
 * directly, with no checks.
 */
package it.proxima.prowebmobilityteam.app;

import java.util.ArrayList;

public class Giro {
	/**
	 * Null until setUtenze is called; the caller's list is stored by reference, so later changes
	 * to it show here.
	 */
	private ArrayList<UtenzaGiro> utenze;

	private int idGiroInnerDb;
	private String numeroGiro;
	private String stato;
	private String inizioGiro;
	private String fineGiro;
	private String ultimoUtente;
	private String operatore;
	/**
	 * Exposed through getFiltro and setFiltro rather than getFilter and setFilter.
	 */
	private String filter;

	public Giro(int idGiroInnerDb, String numeroGiro, String stato, String inizioGiro, String fineGiro,
			String ultimoUtente,String operatore, String filter) {
		this.idGiroInnerDb = idGiroInnerDb;
		this.numeroGiro = numeroGiro;
		this.stato = stato;
		this.inizioGiro = inizioGiro;
		this.fineGiro = fineGiro;
		this.ultimoUtente = ultimoUtente;
		this.operatore = operatore;
		this.filter = filter;
	}

	public ArrayList<UtenzaGiro> getUtenze() {
		return utenze;
	}

	public void setUtenze(ArrayList<UtenzaGiro> utenze) {
		this.utenze = utenze;
	}

	public int getIdGiroInnerDb() {
		return idGiroInnerDb;
	}

	public void setIdGiroInnerDb(int idGiroInnerDb) {
		this.idGiroInnerDb = idGiroInnerDb;
	}

	public String getNumeroGiro() {
		return numeroGiro;
	}

	public void setNumeroGiro(String numeroGiro) {
		this.numeroGiro = numeroGiro;
	}

	public String getStato() {
		return stato;
	}

	public void setStato(String stato) {
		this.stato = stato;
	}

	public String getInizioGiro() {
		return inizioGiro;
	}

	public void setInizioGiro(String inizioGiro) {
		this.inizioGiro = inizioGiro;
	}

	public String getFineGiro() {
		return fineGiro;
	}

	public void setFineGiro(String fineGiro) {
		this.fineGiro = fineGiro;
	}

	public String getUltimoUtente() {
		return ultimoUtente;
	}

	public void setUltimoUtente(String ultimoUtente) {
		this.ultimoUtente = ultimoUtente;
	}

	public String getOperatore() {
		return this.operatore;
	}

	public void setOperatore(String operatore) {
		this.operatore = operatore;
	}

	public String getFiltro() {
		return filter;
	}

	public void setFiltro(String filter) {
		this.filter = filter;
	}

}
