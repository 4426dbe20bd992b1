/*
 * Plain holder for an operator record: a code, a password, a description, two int values and an
 * active flag, set by the constructor and changed through getters and setters.
 */
package it.proxima.prowebmobilityteam.app;

public class Operatore {
    private String codice;
    private String password;
    private String descrizione;
    /**
     * Stored as ints with no range checked here, in either this field or operatore.
     */
    private int letturista;
    private int operatore;
    private boolean isactive;


    public Operatore(String codice, String password, String descrizione, int letturista,
                     int operatore, boolean isactive){
        this.codice = codice;
        this.password = password;
        this.descrizione = descrizione;
        this.letturista = letturista;
        this.operatore = operatore;
        this.isactive = isactive;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public int getLetturista() {
        return letturista;
    }

    public void setLetturista(int letturista) {
        this.letturista = letturista;
    }

    public int getOperatore() {
        return operatore;
    }

    public void setOperatore(int operatore) {
        this.operatore = operatore;
    }

    /**
     * The getter is named isactive(), not isIsactive or getIsactive, so callers must use this
     * exact name.
     */
    public boolean isactive() {
        return isactive;
    }

    public void setIsactive(boolean isactive) {
        this.isactive = isactive;
    }
}
