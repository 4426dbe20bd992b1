/*
 * Holds one meter reading attempt as the list adapter displays it: its InnerDb ids, meter and
 * round codes, the reading text, its state, date, reason code and description, and a photo path.
 * The constructor fills every field except photoBitmap, which stays null until set.
 */
package it.proxima.prowebmobilityteam.app;

import android.graphics.Bitmap;

public class TentativoLettura {
    /**
     * Passed as idutenzainnerdb to ScattaPhotoDialog when a photo is requested.
     */
    private int idutenzainnerdb;
    /**
     * Used by the adapter only for attempts not in state "doing", to delete or reprint the stored
     * record.
     */
    private int idTentativoInnerDb;
    private String matricolaMisuratore;
    private String numeroGiro;
    /**
     * Kept as text; the adapter parses it as an integer to compute consumption, so a non-numeric
     * value there throws.
     */
    private String lettura;
    /**
     * The adapter recognises "doing", "done", "synchronized", "photodone" and "photosynchronized".
     */
    private String stato;
    private String dataLettura;
    private String codiceCausale;
    private String descrizioneCausale;
    /**
     * File path of the photo; null or empty means the attempt has none.
     */
    private String photo;
    private Bitmap photoBitmap;
    private String stampataCartolina;

    /**
     * The matricola argument fills matricolaMisuratore.
     */
    public TentativoLettura (int idutenzainnerdb, int idTentativoInnerDb, String matricola, String numeroGiro, String lettura, String stato,
                             String dataLettura, String codiceCausale, String descrizioneCausale, String photo, String stampataCartolina) {
        this.idutenzainnerdb = idutenzainnerdb;
        this.idTentativoInnerDb = idTentativoInnerDb;
        this.matricolaMisuratore = matricola;
        this.numeroGiro = numeroGiro;
        this.lettura  = lettura;
        this.stato  = stato;
        this.dataLettura = dataLettura;
        this.codiceCausale = codiceCausale;
        this.descrizioneCausale = descrizioneCausale;
        this.photo = photo;
        this.stampataCartolina = stampataCartolina;
    }

    public int getIdutenzainnerdb() {
        return idutenzainnerdb;
    }

    public void setIdutenzainnerdb(int idutenzainnerdb) {
        this.idutenzainnerdb = idutenzainnerdb;
    }

    public int getIdTentativoInnerDb() {
        return idTentativoInnerDb;
    }

    public void setIdTentativoInnerDb(int idTentativoInnerDb) {
        this.idTentativoInnerDb = idTentativoInnerDb;
    }

    public String getMatricolaMisuratore() {
        return matricolaMisuratore;
    }

    public void setMatricolaMisuratore(String matricolaMisuratore) {
        this.matricolaMisuratore = matricolaMisuratore;
    }

    public String getNumeroGiro() {
        return numeroGiro;
    }

    public void setNumeroGiro(String numeroGiro) {
        this.numeroGiro = numeroGiro;
    }

    public String getLettura() {
        return lettura;
    }

    public void setLettura(String lettura) {
        this.lettura = lettura;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getDataLettura() {
        return dataLettura;
    }

    public void setDataLettura(String dataLettura) {
        this.dataLettura = dataLettura;
    }

    public String getCodiceCausale() {
        return codiceCausale;
    }

    public void setCodiceCausale(String codiceCausale) {
        this.codiceCausale = codiceCausale;
    }

    public String getDescrizioneCausale() {
        return descrizioneCausale;
    }

    public void setDescrizioneCausale(String descrizioneCausale) {
        this.descrizioneCausale = descrizioneCausale;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public Bitmap getPhotoBitmap() {
        return photoBitmap;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        this.photoBitmap = photoBitmap;
    }

    public String getStampataCartolina() {
        return stampataCartolina;
    }

    public void setStampataCartolina(String stampataCartolina) {
        this.stampataCartolina = stampataCartolina;
    }
}
