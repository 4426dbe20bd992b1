/*
 * Holder whose values are all set once by the constructor and afterwards only read through
 * getters, since it has no setters. The two InnerDb ids are ints; every other column, readings and
 * dates included, is kept as a String.
 */
package it.proxima.prowebmobilityteam.app;

/**
 * Data holder for one row of the utenti table in InnerDb.
 */
public class Utente {
	/**
	 * Both ids are plain ints with no setter, so an Utente cannot be moved to another giro or
	 * renumbered after it is built.
	 */
	private int idGiroInnerDb;
	private int idUtenteInnerDb;
	private String utGiro;
	private String utProg;
	private String stato;
	private String utPosiz;
	private String utUtent;
	private String utIndirizzo;
	private String utMatCo;
	private String cnCalib;
	private String cnSfere;
	private String cnCodPr;
	private String cnPresa;
	private String cnCodCau;
	private String cnPresaNew;
	/**
	 * Readings and their bounds are kept as text and nothing here parses them, so comparing them
	 * as numbers needs a parse by the caller.
	 */
	private String ultimalettura;
	private String nuovaLettura;
	private String letturaMinima;
	private String letturaMassima;
	private String dataoralettura;
	/**
	 * The constructor accepts null for this and for every other String field; the class checks
	 * none of them.
	 */
	private String photo;

	/**
	 * The 21 arguments are positional and 19 of them are Strings, so a call that swaps two of them
	 * still compiles. Their order is the order in which the fields are declared above, and callers
	 * have to keep it.
	 */
	public Utente(int idGiroInnerDb, int idUtenteInnerDb, String utGiro, String utProg, String stato,
			String utPosiz, String utUtent, String utIndirizzo, String utMatCo, String cnCalib,
			String cnSfere, String cnCodPr, String cnPresa, String cnCodCau, String cnPresaNew,
			String ultimalettura, String nuovaLettura, String letturaMinima, String letturaMassima,
			String dataoralettura, String photo) {
		this.idGiroInnerDb = idGiroInnerDb;
		this.idUtenteInnerDb = idUtenteInnerDb;
		this.utGiro = utGiro;
		this.utProg = utProg;
		this.stato = stato;
		this.utPosiz = utPosiz;
		this.utUtent = utUtent;
		this.utIndirizzo = utIndirizzo;
		this.utMatCo = utMatCo;
		this.cnCalib = cnCalib;
		this.cnSfere = cnSfere;
		this.cnCodPr = cnCodPr;
		this.cnPresa = cnPresa;
		this.cnCodCau = cnCodCau;
		this.cnPresaNew = cnPresaNew;
		this.ultimalettura = ultimalettura;
		this.nuovaLettura = nuovaLettura;
		this.letturaMinima = letturaMinima;
		this.letturaMassima = letturaMassima;
		this.dataoralettura = dataoralettura;
		this.photo = photo;
	}

	public int getIdGiroInnerDb() {
		return idGiroInnerDb;
	}

	public int getIdUtenteInnerDb() {
		return idUtenteInnerDb;
	}

	public String getUtGiro() {
		return utGiro;
	}

	public String getUtProg() {
		return utProg;
	}

	public String getStato() {
		return stato;
	}

	public String getUtPosiz() {
		return utPosiz;
	}

	public String getUtUtent() {
		return utUtent;
	}

	public String getUtIndirizzo() {
		return utIndirizzo;
	}

	public String getUtMatCo() {
		return utMatCo;
	}

	public String getCnCalib() {
		return cnCalib;
	}

	public String getCnSfere() {
		return cnSfere;
	}

	public String getCnCodPr() {
		return cnCodPr;
	}

	public String getCnPresa() {
		return cnPresa;
	}

	public String getCnCodCau() {
		return cnCodCau;
	}

	public String getCnPresaNew() {
		return cnPresaNew;
	}

	public String getUltimalettura() {
		return ultimalettura;
	}

	public String getNuovaLettura() {
		return nuovaLettura;
	}

	public String getLetturaMinima() {
		return letturaMinima;
	}

	public String getLetturaMassima() {
		return letturaMassima;
	}

	public String getDataoralettura() {
		return dataoralettura;
	}

	public String getPhoto() {
		return photo;
	}
}
