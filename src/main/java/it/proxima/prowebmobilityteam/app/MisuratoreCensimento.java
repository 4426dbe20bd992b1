/*
 * Holds one meter record of a census list as eight strings, filled by the constructor and changed
 * through plain getters and setters. MisuratoriCensimentoAdapter reads these to fill a list row,
 * and its numeroPresa value decides whether the row offers assigning or removing.
 */
package it.proxima.prowebmobilityteam.app;

public class MisuratoreCensimento {

    /**
     * Meter serial. The adapter sends it as the only extra of both its assign and remove
     * broadcasts.
     */
    private String matricolaMisuratore;
    private String numeroGiro;
    private String progressivo;
    private String utUtent;
    private String utPosiz;
    /**
     * Can hold the text "null" or twelve zeros, which the adapter shows as "da assegnare".
     */
    private String numeroPresa;
    private String stato;
    private String indirizzo;

    /**
     * All eight parameters are Strings taken by position, so swapping two of them still compiles.
     * The order here is the only thing that maps each argument to its field.
     */
    public MisuratoreCensimento(String matricolaMisuratore, String numerogiro, String progressivo,
                                String utUtent, String utPosiz, String numeroPresa, String stato, String indirizzo) {
        this.matricolaMisuratore = matricolaMisuratore;
        this.numeroGiro = numerogiro;
        this.progressivo = progressivo;
        this.utUtent = utUtent;
        this.utPosiz = utPosiz;
        this.numeroPresa = numeroPresa;
        this.stato = stato;
        this.indirizzo = indirizzo;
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

    public String getProgressivo() {
        return progressivo;
    }

    public void setProgressivo(String progressivo) {
        this.progressivo = progressivo;
    }

    public String getUtUtent() {
        return utUtent;
    }

    public void setUtUtent(String utUtent) {
        this.utUtent = utUtent;
    }

    public String getUtPosiz() {
        return utPosiz;
    }

    public void setUtPosiz(String utPosiz) {
        this.utPosiz = utPosiz;
    }

    public String getNumeroPresa() {
        return numeroPresa;
    }

    public void setNumeroPresa(String numeroPresa) {
        this.numeroPresa = numeroPresa;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }
}
