/*
 * Plain mutable holder for one censimento: the constructor sets all five fields and each has a
 * getter and setter, with no checks or derived values.
 */
package it.proxima.prowebmobilityteam.app;

/**
 * CLASSE RIFERITA AL SINGOLO CENSIMENTO
 */
public class Censimento {

    private int idCensimentoInnerDb;
    /**
     * statoCensimento, giroCensimento, ultimaPresa and ultimoProgressivo are all Strings; nothing
     * here parses them, so null or non-numeric values are stored as given.
     */
    private String statoCensimento;
    private String giroCensimento;
    private String ultimaPresa;
    private String ultimoProgressivo;

    /**
     * Four String parameters follow the int id in a fixed order; passing ultimaPresa and
     * ultimoProgressivo swapped compiles and stores each in the other field.
     */
    public Censimento(int idCensimentoInnerDb, String statoCensimento, String giroCensimento, String ultimaPresa, String ultimoProgressivo) {
        this.idCensimentoInnerDb = idCensimentoInnerDb;
        this.statoCensimento = statoCensimento;
        this.giroCensimento = giroCensimento;
        this.ultimaPresa = ultimaPresa;
        this.ultimoProgressivo = ultimoProgressivo;
    }

    public int getIdCensimentoInnerDb() {
        return idCensimentoInnerDb;
    }

    public void setIdCensimentoInnerDb(int idCensimentoInnerDb) {
        this.idCensimentoInnerDb = idCensimentoInnerDb;
    }

    public String getStatoCensimento() {
        return statoCensimento;
    }

    public void setStatoCensimento(String statoCensimento) {
        this.statoCensimento = statoCensimento;
    }

    public String getGiroCensimento() {
        return giroCensimento;
    }

    public void setGiroCensimento(String giroCensimento) {
        this.giroCensimento = giroCensimento;
    }

    public String getUltimaPresa() {
        return ultimaPresa;
    }

    public void setUltimaPresa(String ultimaPresa) {
        this.ultimaPresa = ultimaPresa;
    }

    public String getUltimoProgressivo() {
        return ultimoProgressivo;
    }

    public void setUltimoProgressivo(String ultimoProgressivo) {
        this.ultimoProgressivo = ultimoProgressivo;
    }
}
