/*
 * Plain mutable holder for one causale record: the constructor takes all eight values and each
 * field has a matching getter and setter, with no validation, defaults or derived values.
 */
package it.proxima.prowebmobilityteam.app;

/**
 * CLASE PER L'UTILIZZO DELLE CAUSALI DI CM/LETTURA
 * INSERITE NEL DATABASE
 */
public class Causale {

    private int idCausaleInnerDb;
    private String cnCodCau;
    private String cnDesCau;
    private int cnEvento01;
    private int cnEvento02;
    /**
     * cnScriviCm and cnScartaLe are Strings, unlike the int event and usage fields; null is stored
     * as given and returned unchanged by the getters.
     */
    private String cnScriviCm;
    private String cnScartaLe;
    private int cnUtilizzo;

    /**
     * Arguments are positional and several share a type, so swapping cnScriviCm with cnScartaLe,
     * or cnEvento01 with cnEvento02, compiles and silently stores each value in the other field.
     */
    public Causale(int idCausaleInnerDb, String cnCodCau, String cnDesCau, int cnEvento01, int cnEvento02, String cnScriviCm, String cnScartaLe, int cnUtilizzo) {
        this.idCausaleInnerDb = idCausaleInnerDb;
        this.cnCodCau = cnCodCau;
        this.cnDesCau = cnDesCau;
        this.cnEvento01 = cnEvento01;
        this.cnEvento02 = cnEvento02;
        this.cnScriviCm = cnScriviCm;
        this.cnScartaLe = cnScartaLe;
        this.cnUtilizzo = cnUtilizzo;
    }

    public int getIdCausaleInnerDb() {
        return idCausaleInnerDb;
    }

    /**
     * Setters change the object in place, so every holder of the same Causale sees the new value.
     */
    public void setIdCausaleInnerDb(int idCausaleInnerDb) {
        this.idCausaleInnerDb = idCausaleInnerDb;
    }

    public String getCnCodCau() {
        return cnCodCau;
    }

    public void setCnCodCau(String cnCodCau) {
        this.cnCodCau = cnCodCau;
    }

    public String getCnDesCau() {
        return cnDesCau;
    }

    public void setCnDesCau(String cnDesCau) {
        this.cnDesCau = cnDesCau;
    }

    public int getCnEvento01() {
        return cnEvento01;
    }

    public void setCnEvento01(int cnEvento01) {
        this.cnEvento01 = cnEvento01;
    }

    public int getCnEvento02() {
        return cnEvento02;
    }

    public void setCnEvento02(int cnEvento02) {
        this.cnEvento02 = cnEvento02;
    }

    public String getCnScriviCm() {
        return cnScriviCm;
    }

    public void setCnScriviCm(String cnScriviCm) {
        this.cnScriviCm = cnScriviCm;
    }

    public String getCnScartaLe() {
        return cnScartaLe;
    }

    public void setCnScartaLe(String cnScartaLe) {
        this.cnScartaLe = cnScartaLe;
    }

    public int getCnUtilizzo() {
        return cnUtilizzo;
    }

    public void setCnUtilizzo(int cnUtilizzo) {
        this.cnUtilizzo = cnUtilizzo;
    }
}
