/*
 * Keeps the app's local SQLite store for meter-reading rounds: operators, giri, the utenze read on
 * each giro, reading attempts, causali, censimenti with their prese and misuratori, and small
 * lookup tables. Each data method opens the database with getWritableDatabase, runs one statement
 * or query, maps rows to or from model objects by column name, and in most cases closes the handle
 * before returning. Rows are linked only by stored values: giri.id kept in idgiroinnerdb,
 * utenzegiro.id kept in idutenzainnerdb, and giro numbers that fix numeric ranges of prese. No
 * foreign keys are declared. Caught database errors, and many plain status messages, are sent
 * through throwError as a local broadcast plus a debug log instead of being thrown. Lookups that
 * find nothing return null, or a list holding a single null or placeholder element.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * As an SQLiteOpenHelper, the framework calls onCreate the first time the file named DATABASE_NAME
 * is opened, and onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 * Nothing is opened in the constructor; the first getWritableDatabase call in any method below
 * triggers those callbacks. onUpgrade has an empty body, so raising DATABASE_VERSION alone leaves
 * the tables of an existing file as they are.
 */
public class InnerDb extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    /**
     * Held only so that throwError can get the LocalBroadcastManager instance. The Context the
     * caller passes in is kept for as long as this helper lives.
     */
    private Context context;

    /**
     * Name of the single database file. clearDb and the refresh methods rebuild tables inside this
     * file rather than deleting the file itself.
     */
    private static final String DATABASE_NAME = "mobilityteam";

    public InnerDb(Context context) {
        // The null argument selects the default cursor factory. Opening and schema creation are
        // deferred until the first getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // operatori: isactive is written as 0 or 1 by addOperatore, activateOperatore and
        // deactivateOperatore, and getActiveOperatore treats any value above 0 as active. codice
        // has no UNIQUE constraint, so the table itself accepts two operatori with the same code.
        String CREATE_STORE_TABLE = "CREATE TABLE operatori ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codice TEXT, " +
                "descrizione TEXT, " +
                "password TEXT, " +
                "letturista INTEGER, " +
                "operatore INTEGER, " +
                "isactive INTEGER)";
        db.execSQL(CREATE_STORE_TABLE);

        // giri: stato holds the text states the queries below test, namely 'going', 'paused' and
        // 'archived'. The AUTOINCREMENT id is the value utenti and utenzegiro store in
        // idgiroinnerdb. numerogiro is TEXT and not unique, so the same number can exist both as
        // an archived row and as a live row.
        CREATE_STORE_TABLE = "CREATE TABLE giri ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "numerogiro TEXT, " +
                "stato TEXT, " +
                "operatore TEXT, " +
                "iniziogiro TEXT, " +
                "finegiro TEXT, " +
                "filter TEXT, " +
                "ultimoutente TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // utenti: each row belongs to a giro through idgiroinnerdb, which holds giri.id, and
        // getUtentiList selects on that column alone. All reading values are TEXT, so numeric
        // comparisons of letturamin, letturamax or nuovalettura cannot be done in SQL as stored
        // and have to happen after they are read.
        CREATE_STORE_TABLE = "CREATE TABLE utenti ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "utgiro TEXT, " +
                "idgiroinnerdb INTEGER, " +
                "utprog TEXT, " +
                "stato TEXT, " +
                "utposiz TEXT, " +
                "ututent TEXT, " +
                "utindirizzo TEXT, " +
                "utmatco TEXT, " +
                "cncalib TEXT, " +
                "cnsfere TEXT, " +
                "cncodpr TEXT, " +
                "cnpresa TEXT, " +
                "cncodcau TEXT, " +
                "cnpresanew TEXT, " +
                "ultimalettura TEXT, " +
                "nuovalettura TEXT, " +
                "letturamin TEXT, " +
                "letturamax TEXT, " +
                "dataoralettura TEXT, " +
                "photo TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // censimenti: giro holds the giro number as text and is the value that updateCensimento,
        // removeCensimento and all three getCensimento variants match on. The id column is read
        // back into Censimento but no method here selects a row by it.
        CREATE_STORE_TABLE = "CREATE TABLE censimenti ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "giro TEXT, " +
                "stato TEXT, " +
                "ultimapresa TEXT, " +
                "ultimoprogressivo TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // prese: numeropresa is INTEGER so that getPreseList and removeCensimento can select a
        // giro's prese by a numeric range from giro × 10000 to (giro + 1) × 10000. cnpresanew is
        // the text key that getPresa and updatePresa match on.
        CREATE_STORE_TABLE = "CREATE TABLE prese ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cnpresanew TEXT, " +
                "numeropresa INTEGER, " +
                "stato TEXT, " +
                "diametropresa TEXT, " +
                "diramazioni TEXT, " +
                "latitudine TEXT, " +
                "longitudine TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // misuratoricensimento: rows are grouped by numerogiro for getMisuratoriCensimentoList and
        // removeCensimento, and picked out by matricolamisuratore for the single get and update.
        // numeropresa is TEXT here, unlike the INTEGER column of the same name in prese.
        CREATE_STORE_TABLE = "CREATE TABLE misuratoricensimento ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "matricolamisuratore TEXT, " +
                "numerogiro TEXT, " +
                "progressivo TEXT, " +
                "ututent TEXT, " +
                "utposiz TEXT, " +
                "numeropresa TEXT, " +
                "stato TEXT, " +
                "indirizzo TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // tentativiletture: one row per reading attempt. idutenzainnerdb holds the utenzegiro id
        // that getListaTentativiLettura and getListaFoto filter on. stampatacartolina is not
        // written by addTentativoLettura, so it stays NULL until updateTentativoLettura sets it.
        CREATE_STORE_TABLE = "CREATE TABLE tentativiletture ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "matricolamisuratore TEXT, " +
                "numerogiro TEXT, " +
                "lettura TEXT, " +
                "stato TEXT, " +
                "datalettura TEXT, " +
                "codicecausale TEXT, " +
                "photo TEXT, " +
                "stampatacartolina TEXT, " +
                "idutenzainnerdb INTEGER, " +
                "descrizionecausale TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // tipimisuratore: lookup table filled through addTipoMisuratore. refreshTipiMisuratore
        // recreates it with the same three columns.
        CREATE_STORE_TABLE = "CREATE TABLE tipimisuratore ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codice TEXT, " +
                "descrizione TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // causali: lookup table matched by cncodcau in getCausale. refreshCausali drops this table
        // and recreates it with its own column list.
        CREATE_STORE_TABLE = "CREATE TABLE causali ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cncodcau TEXT, " +
                "cndescau TEXT, " +
                "cnevento01 INTEGER, " +
                "cnevento02 INTEGER, " +
                "cnscrivicm TEXT, " +
                "cncauterm TEXT, " +
                "cnscartale TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        // utenzegiro: the widest table, one row per utenza to read on a giro, linked to giri.id
        // through idgiroinnerdb. Most lt columns have a matching UtenzaGiro getter that is used by
        // addUtenzaGiro and updateUtenzaGiro. ripasso, sentsms and ltstatoletpre are INTEGER,
        // while ltaccess, which getListaUtenzeInacc compares with 1, is TEXT.
        CREATE_STORE_TABLE = "CREATE TABLE utenzegiro ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "idgiroinnerdb INTEGER, " +
                "tmpletidpro TEXT, " +
                "ltutposiz TEXT, " +
                "ltnumgiro TEXT, " +
                "ltprogiro TEXT, " +
                "ltututent TEXT, " +
                "ltstdescr TEXT, " +
                "ltutmatco TEXT, " +
                "ltnumsfere TEXT, " +
                "ltcncalib TEXT, " +
                "ltaccess TEXT, " +
                "ltletminpre TEXT, " +
                "ltletmaxpre TEXT, " +
                "ltultlet TEXT, " +
                "ltdataultlet TEXT, " +
                "ltnumpresa TEXT, " +
                "ltdiapresa TEXT, " +
                "ltnumdiram TEXT, " +
                "ltlatitudine TEXT, " +
                "ltlongitudine TEXT, " +
                "ltnotaubi TEXT, " +
                "ltnotaubipr TEXT, " +
                "ltnotaletpr TEXT, " +
                "ltnotalet TEXT, " +
                "ltiuteid TEXT, " +
                "ltcodope TEXT, " +
                "ltcncodpr TEXT, " +
                "ltutsitcivico TEXT, " +
                "stato TEXT, " +
                "ltutnumsms TEXT, " +
                "ripasso INTEGER, " +
                "sentsms INTEGER, " +
                "dataoraripasso TEXT, " +
                "ltstatoletpre INTEGER, " +
                "photo TEXT)";
        db.execSQL(CREATE_STORE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }

    /*
     *
     *  PUBLIC GENERAL METHODS
     *
     */

    public void clearDb() {
        // Wipes every local record. Each DROP uses IF EXISTS, so a table already missing from the
        // file does not stop the sequence. onCreate then rebuilds the full empty schema on the
        // same handle.
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS operatori");
        db.execSQL("DROP TABLE IF EXISTS utenti");
        db.execSQL("DROP TABLE IF EXISTS giri");
        db.execSQL("DROP TABLE IF EXISTS censimenti");
        db.execSQL("DROP TABLE IF EXISTS prese");
        db.execSQL("DROP TABLE IF EXISTS misuratoricensimento");
        db.execSQL("DROP TABLE IF EXISTS tentativiletture");
        db.execSQL("DROP TABLE IF EXISTS causali");
        db.execSQL("DROP TABLE IF EXISTS tipimisuratore");
        db.execSQL("DROP TABLE IF EXISTS utenzegiro");
        // Must run after all the drops. The CREATE TABLE statements in onCreate have no IF NOT
        // EXISTS, so any table still present would make it throw. A table added to onCreate
        // therefore also needs its own DROP line above.
        onCreate(db);

        // Receivers of the error broadcast get this message even though nothing failed, because
        // the same channel carries status messages as well as errors.
        throwError("InnerDb", "Database cleared");
    }

    /**
     * Empties the tipimisuratore lookup table by dropping and recreating it, so that the next
     * addTipoMisuratore calls start from an empty table. No other table is touched.
     */
    public void refreshTipiMisuratore() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS tipimisuratore");

        String CREATE_STORE_TABLE = "CREATE TABLE tipimisuratore ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codice TEXT, " +
                "descrizione TEXT)";
        db.execSQL(CREATE_STORE_TABLE);
        db.close();
    }

    /**
     * Uses the same drop-and-recreate pattern for causali. The column list here includes
     * cnutilizzo, the column that addCausale writes, getCausale reads and getListaCausali sorts
     * by.
     */
    public void refreshCausali() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS causali");

        String CREATE_STORE_TABLE = "CREATE TABLE causali ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cncodcau TEXT, " +
                "cndescau TEXT, " +
                "cnevento01 INTEGER, " +
                "cnevento02 INTEGER, " +
                "cnscrivicm TEXT, " +
                "cnutilizzo INTEGER, " +
                "cnscartale TEXT)";
        db.execSQL(CREATE_STORE_TABLE);
        db.close();
    }

    /*
     *
     *  OPERATORI TABLE METHODS
     *
     */

    public void addOperatore(String codice, String descrizione, String password, int letturista, int operatore) {
        // Every new operatore starts inactive with isactive 0; only activateOperatore turns one
        // on. The table does not reject a duplicate codice, so a caller that needs unique codes
        // can check operatoreExist first.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("codice", codice);
        values.put("descrizione", descrizione);
        values.put("password", password);
        values.put("letturista", letturista);
        values.put("operatore", operatore);
        values.put("isactive", 0);
        try {
            // insertOrThrow, unlike insert, raises SQLException on failure, which is what lets the
            // catch broadcast the reason. The method returns normally in both cases, so the caller
            // cannot tell from it whether the row was added.
            db.insertOrThrow("operatori", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addOperatore() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addOperatore() -> Success");
    }

    public void activateOperatore(String codice) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("isactive", 1);
        // This first step sets isactive to 1 on the rows with this codice. If it updates fewer
        // than one row, the codice is not stored; the method still goes on to the second update,
        // so an unknown codice ends with no operatore active. Both steps pass codice through
        // String.valueOf, so a null codice is matched as the text "null".
        if(db.update("operatori", newValues, "codice=?", new String[]{String.valueOf(codice)}) < 1) {
            throwError("InnerDb", "activateOperatore() -> Error: cannot activate operatore " + codice);
        }

        newValues = new ContentValues();
        newValues.put("isactive", 0);
        // This second step sets isactive to 0 on all other rows. Because its set of rows does not
        // overlap the first one, swapping the two steps would give the same final state. The
        // condition codice != ? also skips rows whose codice is NULL, since a comparison with NULL
        // is never true in SQL, so those rows keep their old isactive. With only one operatore
        // stored, this update matches nothing, and the warning is expected.
        if(db.update("operatori", newValues, "codice !=?", new String[]{String.valueOf(codice)}) < 1) {
            throwError("InnerDb", "activateOperatore() -> Warning: cannot deactivate other operatori in database or only one operatore is present");
        }
        db.close();
    }

    /**
     * Returns the first row with isactive above 0, or null when none is active. After
     * activateOperatore, only rows sharing one codice can match. The query has no ORDER BY, so
     * which of several matching rows comes first follows SQLite's scan order.
     */
    public Operatore getActiveOperatore() {
        SQLiteDatabase db = this.getWritableDatabase();
        Operatore operatore = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM operatori WHERE isactive > 0" , null);

            if (cursore.getCount() < 1) {
                operatore = null;
                throwError("InnerDb", "getActiveOperatore() -> no active operatore found");
            } else {
                cursore.moveToFirst();
                // The Operatore constructor takes password before descrizione, the reverse of
                // addOperatore's parameter order. isactive is turned into a boolean by the > 0
                // test.
                operatore = new Operatore(
                        cursore.getString(cursore.getColumnIndex("codice")),
                        cursore.getString(cursore.getColumnIndex("password")),
                        cursore.getString(cursore.getColumnIndex("descrizione")),
                        cursore.getInt(cursore.getColumnIndex("letturista")),
                        cursore.getInt(cursore.getColumnIndex("operatore")),
                        cursore.getInt(cursore.getColumnIndex("isactive")) > 0
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getActiveUser() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return operatore;
    }

    /**
     * Looks up an operatore by exact codice through a bound parameter. When several rows share the
     * codice, only the first one read is returned; null comes back when there is none.
     */
    public Operatore getOperatore(String codice) {
        SQLiteDatabase db = this.getWritableDatabase();
        Operatore operatore = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM operatori WHERE codice=?" , new String[]{String.valueOf(codice)});

            if (cursore.getCount() < 1) {
                operatore = null;
                throwError("InnerDb", "getOperatore() -> Operatore not found");
            } else {
                cursore.moveToFirst();
                operatore = new Operatore(
                        cursore.getString(cursore.getColumnIndex("codice")),
                        cursore.getString(cursore.getColumnIndex("password")),
                        cursore.getString(cursore.getColumnIndex("descrizione")),
                        cursore.getInt(cursore.getColumnIndex("letturista")),
                        cursore.getInt(cursore.getColumnIndex("operatore")),
                        cursore.getInt(cursore.getColumnIndex("isactive")) > 0
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getOperatore() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return operatore;
    }

    /**
     * Deletes every row with this codice, not just one. The error broadcast covers only the case
     * where nothing matched.
     */
    public void removeOperatore(String codice) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.delete("operatori", "codice=?", new String[]{String.valueOf(codice)}) < 1) {
            throwError("InnerDb", "removeOperatore() -> Error: cannot remove operatore " + codice);
        }
        db.close();
    }

    /**
     * On the normal path the returned list is never empty. When the table has no rows, it holds
     * one placeholder Operatore whose codice, password and descrizione are all "nouser", with zero
     * flags and inactive, so callers have to test for that value rather than for size 0.
     */
    public ArrayList<Operatore> getListaOperatori() {
        SQLiteDatabase db = this.getWritableDatabase();
        Operatore operatore;
        ArrayList<Operatore> operatori = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM operatori", null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaOperatori() -> no operatori found");
                operatore = new Operatore("nouser", "nouser", "nouser", 0 , 0, false);
                operatori.add(operatore);
            } else {
                cursore.moveToFirst();
                // moveToFirst before the do-while is valid because the count check above
                // guarantees at least one row. The loop then visits each row once in cursor order.
                do {
                    operatore = new Operatore(
                            cursore.getString(cursore.getColumnIndex("codice")),
                            cursore.getString(cursore.getColumnIndex("password")),
                            cursore.getString(cursore.getColumnIndex("descrizione")),
                            cursore.getInt(cursore.getColumnIndex("letturista")),
                            cursore.getInt(cursore.getColumnIndex("operatore")),
                            cursore.getInt(cursore.getColumnIndex("isactive")) > 0
                    );
                    operatori.add(operatore);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaOperatori() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        // Reads element 0 only for the log message, which relies on the list being non-empty. When
        // the query succeeds, either the real rows or the "nouser" placeholder provide that
        // element.
        throwError("Operatori found", "" + operatori.get(0).getDescrizione());
        return operatori;
    }

    /**
     * True when at least one row has this codice. If the query raises SQLiteException, exist keeps
     * its initial false, so an error is indistinguishable from "not found".
     */
    public boolean operatoreExist(String codice) {
        boolean exist = false;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM operatori WHERE codice=?", new String[]{String.valueOf(codice)});
            if (cursore.getCount() < 1) {
                exist = false;
            } else {
                exist = true;
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb operatoreExist()", "Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return exist;
    }

    /**
     * Both updates write 0, one to the rows with this codice and one to all the others. Whatever
     * codice is passed, no operatore with a non-null codice stays active, and getActiveOperatore
     * returns null afterwards unless a NULL-codice row was active.
     */
    public void deactivateOperatore(String codice) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("isactive", 0);
        if(db.update("operatori", newValues, "codice=?", new String[]{String.valueOf(codice)}) < 1) {
            throwError("InnerDb", "activateOperatore() -> Error: cannot activate operatore " + codice);
        }

        newValues = new ContentValues();
        newValues.put("isactive", 0);
        int r = db.update("operatori", newValues, "codice !=?", new String[]{String.valueOf(codice)});
        if(r < 1) {
            throwError("InnerDb", "activateOperatore() -> Warning: cannot deactivate other operatori in database or only one operatore is present");
        }
        db.close();
    }

    /*
     *
     *  GIRO TABLE METHODS
     *
     */

    public void addGiro(Giro giro) {
        // Inserts a new giri row, which is where the AUTOINCREMENT id that later links utenze to
        // this giro is assigned. The Giro passed in is not given that id here; getGiro,
        // getGoingGiro or the list methods return it.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("numerogiro", giro.getNumeroGiro());
        values.put("stato", giro.getStato());
        values.put("operatore", giro.getOperatore());
        values.put("iniziogiro", giro.getInizioGiro());
        values.put("finegiro", giro.getFineGiro());
        values.put("ultimoutente", giro.getUltimoUtente());
        values.put("filter", giro.getFiltro());
        try {
            db.insertOrThrow("giri", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addGiro() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addGiro() -> Success");
    }

    /**
     * Overwrites every mapped column of the row whose id equals giro.getIdGiroInnerDb(). The id is
     * inlined as a quoted literal, and SQLite converts '7' to the integer 7 when comparing it with
     * the INTEGER primary key, so it matches row 7. A Giro that does not carry a stored id updates
     * nothing and triggers the error broadcast.
     */
    public void updateGiro(Giro giro) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("numerogiro", giro.getNumeroGiro());
        newValues.put("stato", giro.getStato());
        newValues.put("operatore", giro.getOperatore());
        newValues.put("iniziogiro", giro.getInizioGiro());
        newValues.put("finegiro", giro.getFineGiro());
        newValues.put("ultimoutente", giro.getUltimoUtente());
        newValues.put("filter", giro.getFiltro());
        if(db.update("giri", newValues, "id='" + giro.getIdGiroInnerDb() + "'", null) < 1) {
            throwError("InnerDb", "updateGiro() -> Error: cannot update giro " + giro.getNumeroGiro());
        } else {
            throwError("InnerDb", "updateGiro() -> Success: successfully updated giro " + giro.getNumeroGiro());
        }
    }

    /**
     * Changes stato on every non-archived row with this numero. Archived rows are excluded, so
     * this method cannot bring an archived giro back. numeroGiro is an int written inside quotes,
     * so giro 31 matches the text '31' but not '031'.
     */
    public void setStatoGiro(int numeroGiro, String stato) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("stato", stato);
        if(db.update("giri", newValues, "numerogiro='" + numeroGiro + "' AND stato !='archived'", null) < 1) {
            throwError("InnerDb", "setStatoGiro() -> Error: cannot set " + stato + " on giro: " + numeroGiro);
        }
        // This success broadcast sits outside the if, so it goes out on every call, right after
        // the error broadcast when no row matched; receivers then see both messages.
        throwError("InnerDb", "setStatoGiro() -> Success: giro " + numeroGiro + " set to " + stato);
        db.close();
    }

    /**
     * Finds the live, non-archived giro for a numero and operatore pair, or returns null. Both
     * values go through String.valueOf, so a null operatore is matched as the text "null" rather
     * than as SQL NULL.
     */
    public Giro getGiro(String numeroGiro, String operatore) {
        SQLiteDatabase db = this.getWritableDatabase();
        Giro giro = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM giri WHERE numerogiro=? AND operatore=? AND stato !='archived'",
                    new String[]{String.valueOf(numeroGiro), String.valueOf(operatore)});

            if (cursore.getCount() < 1) {
                giro = null;
                throwError("InnerDb", "getGiro() -> Giro not found");
            } else {
                cursore.moveToFirst();
                // The Giro constructor order is id, numerogiro, stato, iniziogiro, finegiro,
                // ultimoutente, operatore, filter, which differs from the column order of the
                // table. The same argument list is repeated in getGoingGiro, getPendingGiri and
                // getGiri.
                giro = new Giro(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("numerogiro")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("iniziogiro")),
                        cursore.getString(cursore.getColumnIndex("finegiro")),
                        cursore.getString(cursore.getColumnIndex("ultimoutente")),
                        cursore.getString(cursore.getColumnIndex("operatore")),
                        cursore.getString(cursore.getColumnIndex("filter"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getGiro() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return giro;
    }

    /**
     * Marks every non-archived row with this numero as 'archived'. That hides the rows from
     * getGiro, getGiri, setStatoGiro and setOperatoreGiro, and makes them the only rows
     * removeArchivedGiro deletes.
     */
    public void archiviateGiro(int numeroGiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("stato", "archived");
        if(db.update("giri", newValues, "numerogiro='" + numeroGiro + "' AND stato !='archived'", null) < 1) {
            throwError("InnerDb", "archiviateGiro() -> Error: cannot archiviate giro: " + numeroGiro);
        }
        throwError("InnerDb", "archiviateGiro() -> Success: giro " + numeroGiro + " archived");
        db.close();
    }

    /**
     * Deletes one giro by its local id only. Rows in utenzegiro and utenti whose idgiroinnerdb
     * holds this id are not touched here and stay in their tables.
     */
    public void removeGiro(int idgiroinnerdb) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.delete("giri", "id=" + idgiroinnerdb, null) < 1) {
            throwError("InnerDb", "removeGiro() -> Error: cannot remove giro " + idgiroinnerdb);
        }
        db.close();
    }

    /**
     * Deletes only the archived rows of this numero, so a live giro with the same number survives
     * the call.
     */
    public void removeArchivedGiro(int numeroGiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.delete("giri", "numerogiro='" + numeroGiro + "' AND stato='archived'", null) < 1) {
            throwError("InnerDb", "removeArchivedGiro() -> Error: cannot remove archived giro " + numeroGiro);
        }
        db.close();
    }

    /**
     * Returns the first row in stato 'going' whatever its operatore, or null. Nothing in this
     * class limits how many rows are 'going' at once; when there are several, the one returned
     * follows SQLite's scan order.
     */
    public Giro getGoingGiro() {
        SQLiteDatabase db = this.getWritableDatabase();
        Giro giro = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM giri WHERE stato='going'", null);

            if (cursore.getCount() < 1) {
                giro = null;
                throwError("InnerDb", "getGoingGiro() -> Not going giro found");
            } else {
                cursore.moveToFirst();
                giro = new Giro(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("numerogiro")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("iniziogiro")),
                        cursore.getString(cursore.getColumnIndex("finegiro")),
                        cursore.getString(cursore.getColumnIndex("ultimoutente")),
                        cursore.getString(cursore.getColumnIndex("operatore")),
                        cursore.getString(cursore.getColumnIndex("filter"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getGoingGiro() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return giro;
    }

    /**
     * Returns the paused giri of all operatori. An empty result comes back as a list holding one
     * null rather than as an empty list, so size() is 1 in that case and callers must null-check
     * element 0.
     */
    public ArrayList<Giro> getPendingGiri() {
        SQLiteDatabase db = this.getWritableDatabase();
        Giro giro;
        ArrayList<Giro> pendingGiri = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM giri WHERE stato='paused'", null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getPendingGiri() -> no pending giri found");
                giro = null;
                pendingGiri.add(giro);
            } else {
                cursore.moveToFirst();
                do {
                    giro = new Giro(
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("numerogiro")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("iniziogiro")),
                            cursore.getString(cursore.getColumnIndex("finegiro")),
                            cursore.getString(cursore.getColumnIndex("ultimoutente")),
                            cursore.getString(cursore.getColumnIndex("operatore")),
                            cursore.getString(cursore.getColumnIndex("filter"))
                    );
                    pendingGiri.add(giro);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getPendingGiri() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return pendingGiri;
    }

    /**
     * Returns one operatore's live giri ordered by id, which with AUTOINCREMENT is the order they
     * were inserted. An empty result follows the same single-null convention as getPendingGiri.
     */
    public ArrayList<Giro> getGiri(String operatore) {
        SQLiteDatabase db = this.getWritableDatabase();
        Giro giro;
        ArrayList<Giro> giri = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM giri WHERE stato!='archived' AND operatore=? ORDER BY id ASC", new String[]{String.valueOf(operatore)});

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getGiri() -> no giri found");
                giro = null;
                giri.add(giro);
            } else {
                cursore.moveToFirst();
                do {
                    giro = new Giro(
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("numerogiro")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("iniziogiro")),
                            cursore.getString(cursore.getColumnIndex("finegiro")),
                            cursore.getString(cursore.getColumnIndex("ultimoutente")),
                            cursore.getString(cursore.getColumnIndex("operatore")),
                            cursore.getString(cursore.getColumnIndex("filter"))
                    );
                    giri.add(giro);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getGiri() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return giri;
    }

    /**
     * Reassigns every live row with this numero to the given operatore code. As in setStatoGiro,
     * the success message is broadcast even when no row changed.
     */
    public void setOperatoreGiro(int numeroGiro, String codiceOperatore) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("operatore", codiceOperatore);
        if(db.update("giri", newValues, "numerogiro='" + numeroGiro + "' AND stato !='archived'", null) < 1) {
            throwError("InnerDb", "setOperatoreGiro() -> Error: cannot set operatore " + codiceOperatore + " on giro: " + numeroGiro);
        }
        throwError("InnerDb", "setOperatoreGiro() -> Success: operatore " + codiceOperatore + " set on giro " + numeroGiro);
        db.close();
    }

    /*
     *
     *  GIRO UTENTE TABLE METHODS
     *
     */

    public void addUtenzaGiro(UtenzaGiro utenza) {
        // Copies the UtenzaGiro getters into the matching utenzegiro columns. sentsms and photo
        // are not among them, so a new row stores NULL there. updateUtenzaGiro later writes
        // sentsms, but it does not write photo either.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tmpletidpro", utenza.getTmpLetIdPro());
        values.put("idgiroinnerdb",  utenza.getIdGiroInnerDb());
        values.put("ltutposiz", utenza.getLtUtPosiz());
        values.put("ltnumgiro", utenza.getLtNumGiro());
        values.put("ltprogiro", utenza.getLtProGiro());
        values.put("ltiuteid", utenza.getLtIuteid());
        values.put("ltututent", utenza.getLtUtUtent());
        values.put("ltstdescr", utenza.getLtStDescr());
        values.put("ltutmatco", utenza.getLtUtMatCo());
        values.put("ltnumsfere", utenza.getLtNumSfere());
        values.put("ltcncalib", utenza.getLtCnCalib());
        values.put("ltaccess", utenza.getLtAccess());
        values.put("ltletminpre", utenza.getLtLetMinPre());
        values.put("ltletmaxpre", utenza.getLtLetMaxPre());
        values.put("ltultlet", utenza.getLtUltLet());
        values.put("ltdataultlet", utenza.getLtDataUltLet());
        values.put("ltnumpresa", utenza.getLtNumPresa());
        values.put("ltdiapresa", utenza.getLtDiaPresa());
        values.put("ltnumdiram", utenza.getLtNumDiram());
        values.put("ltlatitudine", utenza.getLtLatitudine());
        values.put("ltlongitudine", utenza.getLtLongitudine());
        values.put("ltnotaubipr", utenza.getLtNotaUbiPr());
        values.put("ltnotaubi", utenza.getLtNotaUbi());
        values.put("ltnotaletpr", utenza.getLtNotaLetPr());
        values.put("ltnotalet", utenza.getLtNotaLet());
        values.put("ltcodope", utenza.getLtCodOpe());
        values.put("ltutsitcivico", utenza.getLtUtSitCivico());
        values.put("ltutnumsms", utenza.getLtUtNumSms());
        values.put("stato", utenza.getStato());
        values.put("ripasso", utenza.isRipasso());
        values.put("dataoraripasso", utenza.getDataOraRipasso());
        values.put("ltstatoletpre", utenza.getLtStatoLetPre());
        values.put("ltcncodpr", utenza.getLtcncodpr());
        try {
            // The row id returned by this insert is not kept. getListaUtenze is the way to get the
            // stored ids back, and updateUtenzaGiro and removeUtenzaGiro need those ids.
            db.insertOrThrow("utenzegiro", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addUtenzaGiro() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addUtenzaGiro() -> Success");
    }

    /**
     * Fetches one utenza by its local id, inlined as a number, and returns null when no row has
     * it.
     */
    public UtenzaGiro getUtenzaGiro(int idutenzainnerdb) {
        SQLiteDatabase db = this.getWritableDatabase();
        UtenzaGiro utenzaGiro = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenzegiro WHERE id=" + idutenzainnerdb, null);
            if (cursore.getCount() < 1) {
                utenzaGiro = null;
                throwError("InnerDb", "getUtenzaGiro() -> Giro not found");
            } else {
                cursore.moveToFirst();

                // The UtenzaGiro constructor takes 36 values in its own order, not the table's.
                // For example, ltnotalet comes before ltcodope, while ltnotaletpr, ltnotaubipr and
                // ltiuteid sit near the end. getListaUtenze and getListaUtenzeInacc repeat this
                // argument list, so any change to the constructor has to be made in all three
                // places.
                utenzaGiro = new UtenzaGiro(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getInt(cursore.getColumnIndex("idgiroinnerdb")),
                        cursore.getString(cursore.getColumnIndex("tmpletidpro")),
                        cursore.getString(cursore.getColumnIndex("ltutposiz")),
                        cursore.getString(cursore.getColumnIndex("ltnumgiro")),
                        cursore.getString(cursore.getColumnIndex("ltprogiro")),
                        cursore.getString(cursore.getColumnIndex("ltututent")),
                        cursore.getString(cursore.getColumnIndex("ltstdescr")),
                        cursore.getString(cursore.getColumnIndex("ltutmatco")),
                        cursore.getString(cursore.getColumnIndex("ltnumsfere")),
                        cursore.getString(cursore.getColumnIndex("ltcncalib")),
                        cursore.getString(cursore.getColumnIndex("ltaccess")),
                        cursore.getString(cursore.getColumnIndex("ltletminpre")),
                        cursore.getString(cursore.getColumnIndex("ltletmaxpre")),
                        cursore.getString(cursore.getColumnIndex("ltultlet")),
                        cursore.getString(cursore.getColumnIndex("ltdataultlet")),
                        cursore.getString(cursore.getColumnIndex("ltnumpresa")),
                        cursore.getString(cursore.getColumnIndex("ltdiapresa")),
                        cursore.getString(cursore.getColumnIndex("ltnumdiram")),
                        cursore.getString(cursore.getColumnIndex("ltlatitudine")),
                        cursore.getString(cursore.getColumnIndex("ltlongitudine")),
                        cursore.getString(cursore.getColumnIndex("ltnotaubi")),
                        cursore.getString(cursore.getColumnIndex("ltnotalet")),
                        cursore.getString(cursore.getColumnIndex("ltcodope")),
                        cursore.getString(cursore.getColumnIndex("ltutsitcivico")),
                        cursore.getString(cursore.getColumnIndex("ltutnumsms")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("photo")),
                        cursore.getInt(cursore.getColumnIndex("ripasso")),
                        cursore.getString(cursore.getColumnIndex("dataoraripasso")),
                        cursore.getInt(cursore.getColumnIndex("ltstatoletpre")),
                        cursore.getString(cursore.getColumnIndex("ltcncodpr")),
                        cursore.getString(cursore.getColumnIndex("ltnotaletpr")),
                        cursore.getString(cursore.getColumnIndex("ltnotaubipr")),
                        cursore.getString(cursore.getColumnIndex("ltiuteid")),
                        cursore.getInt(cursore.getColumnIndex("sentsms"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getUtenzaGiro() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return utenzaGiro;
    }

    /**
     * Rewrites every mapped column of the row whose id is utenza.getIdUtenzaInnerDb(), including
     * sentsms, which addUtenzaGiro leaves unset. photo is not among the columns written.
     */
    public void updateUtenzaGiro(UtenzaGiro utenza) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tmpletidpro", utenza.getTmpLetIdPro());
        values.put("idgiroinnerdb",  utenza.getIdGiroInnerDb());
        values.put("ltutposiz", utenza.getLtUtPosiz());
        values.put("ltnumgiro", utenza.getLtNumGiro());
        values.put("ltprogiro", utenza.getLtProGiro());
        values.put("ltututent", utenza.getLtUtUtent());
        values.put("ltstdescr", utenza.getLtStDescr());
        values.put("ltutmatco", utenza.getLtUtMatCo());
        values.put("ltnumsfere", utenza.getLtNumSfere());
        values.put("ltcncalib", utenza.getLtCnCalib());
        values.put("ltaccess", utenza.getLtAccess());
        values.put("ltletminpre", utenza.getLtLetMinPre());
        values.put("ltletmaxpre", utenza.getLtLetMaxPre());
        values.put("ltiuteid", utenza.getLtIuteid());
        values.put("ltultlet", utenza.getLtUltLet());
        values.put("ltdataultlet", utenza.getLtDataUltLet());
        values.put("ltnumpresa", utenza.getLtNumPresa());
        values.put("ltdiapresa", utenza.getLtDiaPresa());
        values.put("ltnumdiram", utenza.getLtNumDiram());
        values.put("ltlatitudine", utenza.getLtLatitudine());
        values.put("ltlongitudine", utenza.getLtLongitudine());
        values.put("ltnotaubi", utenza.getLtNotaUbi());
        values.put("ltnotaubipr", utenza.getLtNotaUbiPr());
        values.put("ltnotalet", utenza.getLtNotaLet());
        values.put("ltnotaletpr", utenza.getLtNotaLetPr());
        values.put("ltcodope", utenza.getLtCodOpe());
        values.put("ltutsitcivico", utenza.getLtUtSitCivico());
        values.put("ltutnumsms", utenza.getLtUtNumSms());
        values.put("stato", utenza.getStato());
        values.put("sentsms", utenza.isSentSms());
        values.put("ripasso", utenza.isRipasso());
        values.put("dataoraripasso", utenza.getDataOraRipasso());
        values.put("ltstatoletpre", utenza.getLtStatoLetPre());
        values.put("ltcncodpr", utenza.getLtcncodpr());
        // A result below 1 means no row has that id, for example a UtenzaGiro that was never read
        // back from the table. The message identifies the utenza by ltutposiz, not by id.
        if(db.update("utenzegiro", values, "id=" + utenza.getIdUtenzaInnerDb(), null) < 1) {
            throwError("InnerDb", "updateUtenzaGiro() -> Error: cannot update utenza " + utenza.getLtUtPosiz());
        } else {
            throwError("InnerDb", "updateUtenzaGiro() -> Success: successfully updated utenza " + utenza.getLtUtPosiz());
        }
    }

    /**
     * Deletes only the utenza row. Its tentativiletture rows, linked through idutenzainnerdb,
     * remain in that table.
     */
    public void removeUtenzaGiro(int idutenzainnerdb) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.delete("utenzegiro", "id=" + idutenzainnerdb, null) < 1) {
            throwError("InnerDb", "removeUtenzaGiro() -> Error: cannot remove utenza " + idutenzainnerdb);
        }
        db.close();
    }

    /**
     * True when a tentativiletture row has the local id the object carries. A query error is
     * broadcast and yields false, the same as an absent row.
     */
    public boolean existTentativo(TentativoLettura tentativo) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean exist = false;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM tentativiletture WHERE id=" + tentativo.getIdTentativoInnerDb(), null);
            if (cursore.getCount() > 0) {
                exist = true;
            } else {
                exist = false;
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "existTentativo() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return exist;
    }

    /**
     * Returns all utenze of a giro, selected by the giro's local id rather than its numero. A Giro
     * whose getIdGiroInnerDb() is not a stored giri id gets the single-null list, like an empty
     * giro.
     */
    public ArrayList<UtenzaGiro> getListaUtenze(Giro giro) {
        SQLiteDatabase db = this.getWritableDatabase();
        UtenzaGiro utenza;
        ArrayList<UtenzaGiro> utenze = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenzegiro WHERE idgiroinnerdb=" + giro.getIdGiroInnerDb(), null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaUtenze() -> no utenze found");
                utenza = null;
                utenze.add(utenza);
            } else {
                cursore.moveToFirst();
                do {
                    utenza = new UtenzaGiro(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getInt(cursore.getColumnIndex("idgiroinnerdb")),
                        cursore.getString(cursore.getColumnIndex("tmpletidpro")),
                        cursore.getString(cursore.getColumnIndex("ltutposiz")),
                        cursore.getString(cursore.getColumnIndex("ltnumgiro")),
                        cursore.getString(cursore.getColumnIndex("ltprogiro")),
                        cursore.getString(cursore.getColumnIndex("ltututent")),
                        cursore.getString(cursore.getColumnIndex("ltstdescr")),
                        cursore.getString(cursore.getColumnIndex("ltutmatco")),
                        cursore.getString(cursore.getColumnIndex("ltnumsfere")),
                        cursore.getString(cursore.getColumnIndex("ltcncalib")),
                        cursore.getString(cursore.getColumnIndex("ltaccess")),
                        cursore.getString(cursore.getColumnIndex("ltletminpre")),
                        cursore.getString(cursore.getColumnIndex("ltletmaxpre")),
                        cursore.getString(cursore.getColumnIndex("ltultlet")),
                        cursore.getString(cursore.getColumnIndex("ltdataultlet")),
                        cursore.getString(cursore.getColumnIndex("ltnumpresa")),
                        cursore.getString(cursore.getColumnIndex("ltdiapresa")),
                        cursore.getString(cursore.getColumnIndex("ltnumdiram")),
                        cursore.getString(cursore.getColumnIndex("ltlatitudine")),
                        cursore.getString(cursore.getColumnIndex("ltlongitudine")),
                        cursore.getString(cursore.getColumnIndex("ltnotaubi")),
                        cursore.getString(cursore.getColumnIndex("ltnotalet")),
                        cursore.getString(cursore.getColumnIndex("ltcodope")),
                        cursore.getString(cursore.getColumnIndex("ltutsitcivico")),
                        cursore.getString(cursore.getColumnIndex("ltutnumsms")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("photo")),
                        cursore.getInt(cursore.getColumnIndex("ripasso")),
                        cursore.getString(cursore.getColumnIndex("dataoraripasso")),
                        cursore.getInt(cursore.getColumnIndex("ltstatoletpre")),
                        cursore.getString(cursore.getColumnIndex("ltcncodpr")),
                        cursore.getString(cursore.getColumnIndex("ltnotaletpr")),
                        cursore.getString(cursore.getColumnIndex("ltnotaubipr")),
                        cursore.getString(cursore.getColumnIndex("ltiuteid")),
                        cursore.getInt(cursore.getColumnIndex("sentsms"))
                    );
                    utenze.add(utenza);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaUtenze() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        // size() is 1 both for one real utenza and for the null placeholder, so this log line
        // cannot tell the two apart.
        throwError("InnerDb", "getListaUtenze() -> Found: " + utenze.size());
        return utenze;
    }

    /**
     * Returns the utenze of the giro that have a non-empty ltutnumsms and an ltaccess other than
     * 1. ltaccess is TEXT, so SQLite compares it with the text '1'. Rows whose ltaccess is NULL
     * are also left out, because NULL != 1 is not true. Example: ltaccess '0' with a non-empty
     * ltutnumsms is returned, while ltaccess '1', or an empty or NULL ltutnumsms, is not.
     */
    public ArrayList<UtenzaGiro> getListaUtenzeInacc(Giro giro) {
        SQLiteDatabase db = this.getWritableDatabase();
        UtenzaGiro utenza;
        ArrayList<UtenzaGiro> utenze = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenzegiro WHERE idgiroinnerdb=" + giro.getIdGiroInnerDb() + " AND ltaccess!=1 AND ltutnumsms IS NOT NULL AND ltutnumsms!=''", null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaUtenzeInacc() -> no utenze found");
                utenza = null;
                utenze.add(utenza);
            } else {
                cursore.moveToFirst();
                do {
                    utenza = new UtenzaGiro(
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getInt(cursore.getColumnIndex("idgiroinnerdb")),
                            cursore.getString(cursore.getColumnIndex("tmpletidpro")),
                            cursore.getString(cursore.getColumnIndex("ltutposiz")),
                            cursore.getString(cursore.getColumnIndex("ltnumgiro")),
                            cursore.getString(cursore.getColumnIndex("ltprogiro")),
                            cursore.getString(cursore.getColumnIndex("ltututent")),
                            cursore.getString(cursore.getColumnIndex("ltstdescr")),
                            cursore.getString(cursore.getColumnIndex("ltutmatco")),
                            cursore.getString(cursore.getColumnIndex("ltnumsfere")),
                            cursore.getString(cursore.getColumnIndex("ltcncalib")),
                            cursore.getString(cursore.getColumnIndex("ltaccess")),
                            cursore.getString(cursore.getColumnIndex("ltletminpre")),
                            cursore.getString(cursore.getColumnIndex("ltletmaxpre")),
                            cursore.getString(cursore.getColumnIndex("ltultlet")),
                            cursore.getString(cursore.getColumnIndex("ltdataultlet")),
                            cursore.getString(cursore.getColumnIndex("ltnumpresa")),
                            cursore.getString(cursore.getColumnIndex("ltdiapresa")),
                            cursore.getString(cursore.getColumnIndex("ltnumdiram")),
                            cursore.getString(cursore.getColumnIndex("ltlatitudine")),
                            cursore.getString(cursore.getColumnIndex("ltlongitudine")),
                            cursore.getString(cursore.getColumnIndex("ltnotaubi")),
                            cursore.getString(cursore.getColumnIndex("ltnotalet")),
                            cursore.getString(cursore.getColumnIndex("ltcodope")),
                            cursore.getString(cursore.getColumnIndex("ltutsitcivico")),
                            cursore.getString(cursore.getColumnIndex("ltutnumsms")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("photo")),
                            cursore.getInt(cursore.getColumnIndex("ripasso")),
                            cursore.getString(cursore.getColumnIndex("dataoraripasso")),
                            cursore.getInt(cursore.getColumnIndex("ltstatoletpre")),
                            cursore.getString(cursore.getColumnIndex("ltcncodpr")),
                            cursore.getString(cursore.getColumnIndex("ltnotaletpr")),
                            cursore.getString(cursore.getColumnIndex("ltnotaubipr")),
                            cursore.getString(cursore.getColumnIndex("ltiuteid")),
                            cursore.getInt(cursore.getColumnIndex("sentsms"))
                    );
                    utenze.add(utenza);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaUtenzeInacc() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("InnerDb", "getListaUtenzeInacc() -> Found: " + utenze.size());
        return utenze;
    }

    /*
     *
     *  TENTATIVI LETTURE TABLE METHODS
     *
     */

    public ArrayList<TentativoLettura> testnow() {
        // Returns every attempt stored with numerogiro 31. The literal is compared as text with
        // the TEXT column. It uses the same row mapping and single-null convention as
        // getListaTentativiLettura, and its messages use that method's name.
        SQLiteDatabase db = this.getWritableDatabase();
        TentativoLettura tentativo;
        ArrayList<TentativoLettura> tentativi = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM tentativiletture WHERE numerogiro=31", null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaTentativiLettura() -> no tentativi found");
                tentativo = null;
                tentativi.add(tentativo);
            } else {
                cursore.moveToFirst();
                do {
                    // The TentativoLettura constructor takes idutenzainnerdb before the attempt's
                    // own id, then the text fields, with stampatacartolina last. The same argument
                    // list is repeated in getListaTentativiLettura, getListaFoto and
                    // getTentativoLettura.
                    tentativo = new TentativoLettura(
                            cursore.getInt(cursore.getColumnIndex("idutenzainnerdb")),
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("matricolamisuratore")),
                            cursore.getString(cursore.getColumnIndex("numerogiro")),
                            cursore.getString(cursore.getColumnIndex("lettura")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("datalettura")),
                            cursore.getString(cursore.getColumnIndex("codicecausale")),
                            cursore.getString(cursore.getColumnIndex("descrizionecausale")),
                            cursore.getString(cursore.getColumnIndex("photo")),
                            cursore.getString(cursore.getColumnIndex("stampatacartolina"))
                    );
                    tentativi.add(tentativo);
                } while(cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaTentativiLettura() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("InnerDb", "getListaTentativiLettura() -> Found: " + tentativi.size());
        return tentativi;
    }

    /**
     * Returns the new row id from insertOrThrow, which a caller can keep as the attempt's local
     * id. When the insert throws, the initial 0 is returned; AUTOINCREMENT ids start at 1, so 0
     * never names a stored row.
     */
    public long addTentativoLettura(TentativoLettura tentativo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = 0;
        values.put("matricolamisuratore", tentativo.getMatricolaMisuratore());
        values.put("numerogiro", tentativo.getNumeroGiro());
        values.put("lettura", tentativo.getLettura());
        values.put("stato", tentativo.getStato());
        values.put("datalettura", tentativo.getDataLettura());
        values.put("codicecausale",tentativo.getCodiceCausale());
        values.put("idutenzainnerdb", tentativo.getIdutenzainnerdb());
        values.put("descrizionecausale", tentativo.getDescrizioneCausale());
        values.put("photo", tentativo.getPhoto());
        try {
            id = db.insertOrThrow("tentativiletture", null, values);
            db.close();
        } catch (SQLException e) {
            throwError("InnerDb", "addTentativoLettura() -> Error: " + e.getMessage());
            db.close();
        }
        Log.d("InnerDb", "addTentativoLettura() -> Success");
        return id;
    }

    /**
     * Matches the row by local id and writes every field, including stampatacartolina, which only
     * this method sets. An object carrying id 0, the value addTentativoLettura returns after a
     * failed insert, matches no row and triggers the error broadcast.
     */
    public void updateTentativoLettura(TentativoLettura tentativo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("matricolamisuratore", tentativo.getMatricolaMisuratore());
        values.put("numerogiro", tentativo.getNumeroGiro());
        values.put("lettura", tentativo.getLettura());
        values.put("stato", tentativo.getStato());
        values.put("datalettura", tentativo.getDataLettura());
        values.put("codicecausale",tentativo.getCodiceCausale());
        values.put("idutenzainnerdb", tentativo.getIdutenzainnerdb());
        values.put("descrizionecausale", tentativo.getDescrizioneCausale());
        values.put("stampatacartolina", tentativo.getStampataCartolina());
        values.put("photo", tentativo.getPhoto());
        if(db.update("tentativiletture", values, "id=" + tentativo.getIdTentativoInnerDb(), null) < 1) {
            throwError("InnerDb", "updateTentativoLettura() -> Error: cannot update tentativo " + tentativo.getIdTentativoInnerDb());
        } else {
            throwError("InnerDb", "updateTentativoLettura() -> Success: successfully updated tentativo " + tentativo.getIdTentativoInnerDb());
        }
    }

    /**
     * Deletes one attempt by local id. The error broadcast fires when no row had that id.
     */
    public void removeTentativoLettura(int idtentativoinnerdb) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.delete("tentativiletture", "id=" + idtentativoinnerdb, null) < 1) {
            throwError("InnerDb", "removeTentativoLettura() -> Error: cannot remove tentativo " + idtentativoinnerdb);
        }
        db.close();
    }

    /**
     * Returns the attempts of one utenza, selected by the utenza's local id, with no ORDER BY, so
     * their order follows SQLite's scan. An empty result gives the single-null list.
     */
    public ArrayList<TentativoLettura> getListaTentativiLettura(UtenzaGiro utenza) {
        SQLiteDatabase db = this.getWritableDatabase();
        TentativoLettura tentativo;
        ArrayList<TentativoLettura> tentativi = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM tentativiletture WHERE idutenzainnerdb=" + utenza.getIdUtenzaInnerDb(), null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaTentativiLettura() -> no tentativi found");
                tentativo = null;
                tentativi.add(tentativo);
            } else {
                cursore.moveToFirst();
                do {
                    // Logs codicecausale and its column index for each row. It only reads the
                    // cursor and does not change the result.
                    Log.d("ListaTentativi" , "codicecausale: " + cursore.getString(cursore.getColumnIndex("codicecausale")) + " column: "  + cursore.getColumnIndex("codicecausale"));
                    tentativo = new TentativoLettura(
                            cursore.getInt(cursore.getColumnIndex("idutenzainnerdb")),
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("matricolamisuratore")),
                            cursore.getString(cursore.getColumnIndex("numerogiro")),
                            cursore.getString(cursore.getColumnIndex("lettura")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("datalettura")),
                            cursore.getString(cursore.getColumnIndex("codicecausale")),
                            cursore.getString(cursore.getColumnIndex("descrizionecausale")),
                            cursore.getString(cursore.getColumnIndex("photo")),
                            cursore.getString(cursore.getColumnIndex("stampatacartolina"))
                    );
                    tentativi.add(tentativo);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaTentativiLettura() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("InnerDb", "getListaTentativiLettura() -> Found: " + tentativi.size());
        return tentativi;
    }

    /**
     * Runs the same query and mapping as getListaTentativiLettura, with no condition on photo. It
     * returns every attempt of the utenza with its photo field and logs under that method's name.
     */
    public ArrayList<TentativoLettura> getListaFoto(UtenzaGiro utenza) {
        SQLiteDatabase db = this.getWritableDatabase();
        TentativoLettura tentativo;
        ArrayList<TentativoLettura> tentativi = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM tentativiletture WHERE idutenzainnerdb=" + utenza.getIdUtenzaInnerDb(), null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaTentativiLettura() -> no tentativi found");
                tentativo = null;
                tentativi.add(tentativo);
            } else {
                cursore.moveToFirst();
                do {
                    Log.d("ListaTentativi" , "codicecausale: " + cursore.getString(cursore.getColumnIndex("codicecausale")) + " column: "  + cursore.getColumnIndex("codicecausale"));
                    tentativo = new TentativoLettura(
                            cursore.getInt(cursore.getColumnIndex("idutenzainnerdb")),
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("matricolamisuratore")),
                            cursore.getString(cursore.getColumnIndex("numerogiro")),
                            cursore.getString(cursore.getColumnIndex("lettura")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("datalettura")),
                            cursore.getString(cursore.getColumnIndex("codicecausale")),
                            cursore.getString(cursore.getColumnIndex("descrizionecausale")),
                            cursore.getString(cursore.getColumnIndex("photo")),
                            cursore.getString(cursore.getColumnIndex("stampatacartolina"))
                    );
                    tentativi.add(tentativo);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaTentativiLettura() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("InnerDb", "getListaTentativiLettura() -> Found: " + tentativi.size());
        return tentativi;
    }

    /**
     * Returns one attempt by its local id, inlined as a number, or null when absent or when the
     * query fails.
     */
    public TentativoLettura getTentativoLettura(int idtentativoinnerdb) {
        SQLiteDatabase db = this.getWritableDatabase();
        TentativoLettura tentativoLettura = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM tentativiletture WHERE id=" + idtentativoinnerdb, null);
            if (cursore.getCount() < 1) {
                tentativoLettura = null;
                throwError("InnerDb", "getTentativoLettura() -> Tentativo not found");
            } else {
                cursore.moveToFirst();

                tentativoLettura = new TentativoLettura(
                        cursore.getInt(cursore.getColumnIndex("idutenzainnerdb")),
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("matricolamisuratore")),
                        cursore.getString(cursore.getColumnIndex("numerogiro")),
                        cursore.getString(cursore.getColumnIndex("lettura")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("datalettura")),
                        cursore.getString(cursore.getColumnIndex("codicecausale")),
                        cursore.getString(cursore.getColumnIndex("descrizionecausale")),
                        cursore.getString(cursore.getColumnIndex("photo")),
                        cursore.getString(cursore.getColumnIndex("stampatacartolina"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getTentativoLettura() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return tentativoLettura;
    }

    /*
     *
     *  TIPI MISURATORE TABLE METHODS
     *
     */

    public void addTipoMisuratore(String codice, String descrizione) {
        // Appends a lookup row. The table has no unique key besides id, so calling this twice with
        // the same codice stores two rows.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("codice", codice);
        values.put("descrizione", descrizione);
        try {
            db.insertOrThrow("tipimisuratore", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addTipoMisuratore() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addTipoMisuratore() -> Success");
    }

    /*
     *
     *  CAUSALE TABLE METHODS
     *
     */

    public void addCausale(String cnCodCau, String cnDesCau, int cnEvento01, int cnEvento02, String cnScriviCm, String cnScartaLe, int cnUtilizzo) {
        // Inserts one causale together with its usage count cnutilizzo, the value getListaCausali
        // sorts on. The parameter order puts cnScartaLe before cnUtilizzo. Insert errors are
        // broadcast rather than thrown.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cncodcau", cnCodCau);
        values.put("cndescau", cnDesCau);
        values.put("cnevento01", cnEvento01);
        values.put("cnevento02", cnEvento02);
        values.put("cnscrivicm", cnScriviCm);
        values.put("cnscartale", cnScartaLe);
        values.put("cnutilizzo", cnUtilizzo);
        try {
            db.insertOrThrow("causali", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addCausale() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addCausale() -> Success");
    }

    /**
     * Looks up a causale by cncodcau through a bound parameter and returns the first matching row,
     * or null.
     */
    public Causale getCausale(String codiceCausale) {
        SQLiteDatabase db = this.getWritableDatabase();
        Causale causale = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM causali WHERE cncodcau=?", new String[]{String.valueOf(codiceCausale)});
            if (cursore.getCount() < 1) {
                causale = null;
                throwError("InnerDb", "getCausale() -> Causale not found");
            } else {
                cursore.moveToFirst();

                // The Causale constructor expects id, cncodcau, cndescau, the two event ints,
                // cnscrivicm, cnscartale, and finally cnutilizzo.
                causale = new Causale(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("cncodcau")),
                        cursore.getString(cursore.getColumnIndex("cndescau")),
                        cursore.getInt(cursore.getColumnIndex("cnevento01")),
                        cursore.getInt(cursore.getColumnIndex("cnevento02")),
                        cursore.getString(cursore.getColumnIndex("cnscrivicm")),
                        cursore.getString(cursore.getColumnIndex("cnscartale")),
                        cursore.getInt(cursore.getColumnIndex("cnutilizzo"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getCausale() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return causale;
    }

    /**
     * Returns all causali with the highest cnutilizzo first; rows with equal counts have no
     * defined order between them. An empty table yields the single-null list.
     */
    public ArrayList<Causale> getListaCausali() {
        SQLiteDatabase db = this.getWritableDatabase();
        Causale causale;
        ArrayList<Causale> causali = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM causali ORDER BY cnutilizzo DESC", null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getListaCausali() -> no causali found");
                causale = null;
                causali.add(causale);
            } else {
                cursore.moveToFirst();
                do {
                    causale = new Causale(
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("cncodcau")),
                            cursore.getString(cursore.getColumnIndex("cndescau")),
                            cursore.getInt(cursore.getColumnIndex("cnevento01")),
                            cursore.getInt(cursore.getColumnIndex("cnevento02")),
                            cursore.getString(cursore.getColumnIndex("cnscrivicm")),
                            cursore.getString(cursore.getColumnIndex("cnscartale")),
                            cursore.getInt(cursore.getColumnIndex("cnutilizzo"))
                    );
                    causali.add(causale);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getListaCausali() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("InnerDb", "getListaCausali() -> Found: " + causali.size());
        return causali;
    }

    /*
     *
     *  UTENTE TABLE METHODS
     *
     */

    public void addUtente(Utente utente) {
        // Stores one utente together with the giri.id it belongs to in idgiroinnerdb. The
        // generated id is not returned, so updateUtente can only target rows that were read back
        // through getUtentiList.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("utgiro", utente.getUtGiro());
        values.put("idgiroinnerdb", utente.getIdGiroInnerDb());
        values.put("utprog", utente.getUtProg());
        values.put("stato", utente.getStato());
        values.put("utposiz", utente.getUtPosiz());
        values.put("ututent", utente.getUtUtent());
        values.put("utindirizzo", utente.getUtIndirizzo());
        values.put("utmatco", utente.getUtMatCo());
        values.put("cncalib", utente.getCnCalib());
        values.put("cnsfere", utente.getCnSfere());
        values.put("cncodpr", utente.getCnCodPr());
        values.put("cnpresa", utente.getCnPresa());
        values.put("cncodcau", utente.getCnCodCau());
        values.put("cnpresanew", utente.getCnPresaNew());
        values.put("ultimalettura", utente.getUltimalettura());
        values.put("nuovalettura", utente.getNuovaLettura());
        values.put("letturamin", utente.getLetturaMinima());
        values.put("letturamax", utente.getLetturaMassima());
        values.put("dataoralettura", utente.getDataoralettura());
        values.put("photo", utente.getPhoto());
        try {
            db.insertOrThrow("utenti", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addUtente() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addUtente() -> Success");
    }

    /**
     * Returns the utenti of a giro, selected by the giro's local id. An empty result gives the
     * single-null list, which the log line below allows for.
     */
    public ArrayList<Utente> getUtentiList(Giro giro) {
        SQLiteDatabase db = this.getWritableDatabase();
        Utente utente;
        ArrayList<Utente> utenti = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenti WHERE idgiroinnerdb=" + giro.getIdGiroInnerDb(), null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getUtentiList() -> no utenti found");
                utente = null;
                utenti.add(utente);
            } else {
                cursore.moveToFirst();
                do {
                    // The Utente constructor takes idgiroinnerdb before the utente's own id, the
                    // reverse of the column order.
                    utente = new Utente(
                            cursore.getInt(cursore.getColumnIndex("idgiroinnerdb")),
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("utgiro")),
                            cursore.getString(cursore.getColumnIndex("utprog")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("utposiz")),
                            cursore.getString(cursore.getColumnIndex("ututent")),
                            cursore.getString(cursore.getColumnIndex("utindirizzo")),
                            cursore.getString(cursore.getColumnIndex("utmatco")),
                            cursore.getString(cursore.getColumnIndex("cncalib")),
                            cursore.getString(cursore.getColumnIndex("cnsfere")),
                            cursore.getString(cursore.getColumnIndex("cncodpr")),
                            cursore.getString(cursore.getColumnIndex("cnpresa")),
                            cursore.getString(cursore.getColumnIndex("cncodcau")),
                            cursore.getString(cursore.getColumnIndex("cnpresanew")),
                            cursore.getString(cursore.getColumnIndex("ultimalettura")),
                            cursore.getString(cursore.getColumnIndex("nuovalettura")),
                            cursore.getString(cursore.getColumnIndex("letturamin")),
                            cursore.getString(cursore.getColumnIndex("letturamax")),
                            cursore.getString(cursore.getColumnIndex("dataoralettura")),
                            cursore.getString(cursore.getColumnIndex("photo"))
                    );
                    utenti.add(utente);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getUserList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        // the list holds a single null entry when no utenti were found
        throwError("Utenti found", "" + (utenti.get(0) != null ? utenti.get(0).getUtUtent() : null));
        return utenti;
    }

    /**
     * Matches on id through a quoted literal, which SQLite converts to the integer key as in
     * updateGiro. It rewrites all mapped columns, and its messages are labelled synchronizeUser.
     */
    public void updateUtente(Utente utente) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("utgiro", utente.getUtGiro());
        newValues.put("idgiroinnerdb", utente.getIdGiroInnerDb());
        newValues.put("utprog", utente.getUtProg());
        newValues.put("stato", utente.getStato());
        newValues.put("utposiz", utente.getUtPosiz());
        newValues.put("ututent", utente.getUtUtent());
        newValues.put("utindirizzo", utente.getUtIndirizzo());
        newValues.put("utmatco", utente.getUtMatCo());
        newValues.put("cncalib", utente.getCnCalib());
        newValues.put("cnsfere", utente.getCnSfere());
        newValues.put("cncodpr", utente.getCnCodPr());
        newValues.put("cnpresa", utente.getCnPresa());
        newValues.put("cncodcau", utente.getCnCodCau());
        newValues.put("cnpresanew", utente.getCnPresaNew());
        newValues.put("ultimalettura", utente.getUltimalettura());
        newValues.put("nuovalettura", utente.getNuovaLettura());
        newValues.put("letturamin", utente.getLetturaMinima());
        newValues.put("letturamax", utente.getLetturaMassima());
        newValues.put("dataoralettura", utente.getDataoralettura());
        newValues.put("photo", utente.getPhoto());
        if(db.update("utenti", newValues, "id='" + utente.getIdUtenteInnerDb() + "'", null) < 1) {
            throwError("InnerDb", "synchronizeUser() -> Error: cannot synchronize utente " + utente.getUtUtent());
        } else {
            throwError("InnerDb", "synchronizeUser() -> Success: successfully synchronized utente " + utente.getUtUtent());
        }
    }

    /*
     *
     *  CENSIMENTO TABLE METHODS
     *
     */

    public void addCensimento(Censimento censimento) {
        // Adds a censimento row. The table allows several rows for one giro, and updateCensimento
        // and removeCensimento would then act on all of them together.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("giro", censimento.getGiroCensimento());
        values.put("stato", censimento.getStatoCensimento());
        values.put("ultimapresa", censimento.getUltimaPresa());
        values.put("ultimoprogressivo", censimento.getUltimoProgressivo());
        try {
            db.insertOrThrow("censimenti", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addCensimento() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addCensimento() -> Success");
    }

    /**
     * Returns the first censimento of this giro whose stato is 'going', or null.
     */
    public Censimento getGoingCensimento(String numeroGiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        Censimento censimento = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM censimenti WHERE stato='going' AND giro=?", new String[]{String.valueOf(numeroGiro)});
            if (cursore.getCount() < 1) {
                censimento = null;
                throwError("InnerDb", "getGoingCensimento() -> Not going censimento found");
            } else {
                cursore.moveToFirst();

                // The Censimento constructor takes stato before giro, the reverse of the column
                // order. The three other Censimento readers repeat this argument list.
                censimento = new Censimento(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("giro")),
                        cursore.getString(cursore.getColumnIndex("ultimapresa")),
                        cursore.getString(cursore.getColumnIndex("ultimoprogressivo"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getGoingCensimento() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return censimento;
    }

    /**
     * Performs the same lookup as getGoingCensimento but without the stato condition, so it
     * returns a censimento in any state.
     */
    public Censimento getCensimento(String numerogiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        Censimento censimento = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM censimenti WHERE giro=?", new String[]{String.valueOf(numerogiro)});
            if (cursore.getCount() < 1) {
                censimento = null;
                throwError("InnerDb", "getCensimento() -> No censimento found");
            } else {
                cursore.moveToFirst();

                censimento = new Censimento(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("giro")),
                        cursore.getString(cursore.getColumnIndex("ultimapresa")),
                        cursore.getString(cursore.getColumnIndex("ultimoprogressivo"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getCensimento() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return censimento;
    }

    /**
     * Converts numeroGiro with Integer.valueOf and inlines it unquoted. SQLite compares that
     * number with the TEXT giro column as text, so "031" becomes 31 and matches a stored "31" but
     * not "031". A non-numeric argument raises NumberFormatException, which the catch for
     * SQLiteException does not handle, so it reaches the caller.
     */
    public Censimento getCensimentoByGiro(String numeroGiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        Censimento censimento = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM censimenti WHERE giro=" + Integer.valueOf(numeroGiro), null);
            if (cursore.getCount() < 1) {
                censimento = null;
                throwError("InnerDb", "getCensimento() -> No censimento found");
            } else {
                cursore.moveToFirst();

                censimento = new Censimento(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("giro")),
                        cursore.getString(cursore.getColumnIndex("ultimapresa")),
                        cursore.getString(cursore.getColumnIndex("ultimoprogressivo"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getCensimento() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return censimento;
    }

    /**
     * Returns all censimenti. An empty table yields one placeholder with id 0 and every text field
     * "not found", instead of the null used by the giro and utenza lists.
     */
    public ArrayList<Censimento> getCensimentiList() {
        SQLiteDatabase db = this.getWritableDatabase();
        Censimento censimento;
        ArrayList<Censimento> censimenti = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM censimenti", null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getCensimentiList() -> no censimenti found");
                censimento = new Censimento(0, "not found", "not found", "not found", "not found");
                censimenti.add(censimento);
            } else {
                cursore.moveToFirst();
                do {
                    censimento = new Censimento(
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("giro")),
                            cursore.getString(cursore.getColumnIndex("ultimapresa")),
                            cursore.getString(cursore.getColumnIndex("ultimoprogressivo"))
                    );
                    censimenti.add(censimento);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getCensimentiList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("Censimenti found", "" + censimenti.get(0).getGiroCensimento());
        return censimenti;
    }

    /**
     * Matches on giro, not on id, so every row with that giro number receives the same four
     * values.
     */
    public void updateCensimento(Censimento censimento) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("giro", censimento.getGiroCensimento());
        newValues.put("stato", censimento.getStatoCensimento());
        newValues.put("ultimapresa", censimento.getUltimaPresa());
        newValues.put("ultimoprogressivo", censimento.getUltimoProgressivo());
        if(db.update("censimenti", newValues, "giro=?", new String[]{String.valueOf(censimento.getGiroCensimento())}) < 1) {
            throwError("InnerDb", "updateCensimento() -> Error: cannot update censimento " + censimento.getGiroCensimento());
        } else {
            throwError("InnerDb", "updateCensimento() -> Success: successfully updated censimento " + censimento.getGiroCensimento());
        }
    }

    /**
     * Deletes a censimento together with its misuratori and prese, in that order, on one open
     * handle. The three deletes are separate statements outside any transaction, so a failure
     * partway through leaves the earlier deletes applied.
     */
    public void removeCensimento(Censimento censimento) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.delete("misuratoricensimento", "numerogiro=?", new String[]{String.valueOf(censimento.getGiroCensimento())}) < 1) {
            throwError("InnerDb", "removeCensimento() -> Error: cannot remove misuratori for censimento " + censimento.getGiroCensimento());
        }
        // A non-numeric giro throws NumberFormatException here, after the misuratori delete has
        // already run.
        int gir = Integer.parseInt(censimento.getGiroCensimento());
        // Prese belong to a giro by number range. Giro 31 gives minPresa 310000 and maxPresa
        // 320000, and the strict comparisons below delete numeropresa 310001 to 319999, leaving
        // 310000 itself. For giro 214748 or higher, maxPresa overflows int; for 214749 or higher,
        // minPresa overflows as well.
        int minPresa = gir * 10000;
        int maxPresa = (gir + 1 ) * 10000;
        if(db.delete("prese", "numeropresa > " + minPresa + " AND numeropresa < " + maxPresa, null) < 1) {
            throwError("InnerDb", "removeCensimento() -> Error: cannot remove prese for censimento " + censimento.getGiroCensimento());
        }
        if(db.delete("censimenti", "giro=?", new String[]{String.valueOf(censimento.getGiroCensimento())}) < 1) {
            throwError("InnerDb", "removeCensimento() -> Error: cannot remove censimento " + censimento.getGiroCensimento());
        }
        db.close();
    }

    /*
     *
     *  PRESA TABLE METHODS
     *
     */

    public void addPresa(Presa presa) {
        // Writes numeropresa as given. getPreseList reaches a presa only if its number falls
        // strictly inside a giro's range, as described in removeCensimento.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cnpresanew", presa.getCnPresaNew());
        values.put("numeropresa", presa.getNumeroPresa());
        values.put("stato", presa.getStato());
        values.put("diametropresa", presa.getDiametroPresa());
        values.put("diramazioni", presa.getDiramazioni());
        values.put("latitudine", presa.getLatitudine());
        values.put("longitudine", presa.getLongitudine());
        try {
            db.insertOrThrow("prese", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addPresa() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addPresa() -> Success");
    }

    /**
     * Looks up a presa by cnpresanew through a bound parameter and returns the first match, or
     * null.
     */
    public Presa getPresa(String cnPresaNew) {
        SQLiteDatabase db = this.getWritableDatabase();
        Presa presa = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM prese WHERE cnpresanew=?", new String[]{String.valueOf(cnPresaNew)});
            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getPresa() -> No presa found");
            } else {
                cursore.moveToFirst();
                // The Presa constructor takes stato before numeropresa, and numeropresa is read as
                // a String even though its column is INTEGER.
                presa = new Presa(
                        cursore.getInt(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("cnpresanew")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("numeropresa")),
                        cursore.getString(cursore.getColumnIndex("diametropresa")),
                        cursore.getString(cursore.getColumnIndex("diramazioni")),
                        cursore.getString(cursore.getColumnIndex("latitudine")),
                        cursore.getString(cursore.getColumnIndex("longitudine"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getPresa() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return presa;
    }

    /**
     * Matches on cnpresanew, so all prese sharing that value are overwritten together, including
     * their numeropresa.
     */
    public void updatePresa(Presa presa) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("cnpresanew", presa.getCnPresaNew());
        newValues.put("numeropresa", presa.getNumeroPresa());
        newValues.put("stato", presa.getStato());
        newValues.put("diametropresa", presa.getDiametroPresa());
        newValues.put("diramazioni", presa.getDiramazioni());
        newValues.put("latitudine", presa.getLatitudine());
        newValues.put("longitudine", presa.getLongitudine());
        if(db.update("prese", newValues, "cnpresanew=?", new String[]{String.valueOf(presa.getCnPresaNew())}) < 1) {
            throwError("InnerDb", "updatePresa() -> Error: cannot update presa " + presa.getCnPresaNew());
        } else {
            throwError("InnerDb", "updatePresa() -> Success: successfully updated presa " + presa.getCnPresaNew());
        }
    }

    public ArrayList<Presa> getPreseList(String numerogiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        Presa presa;
        // Applies the same range rule as removeCensimento: numerogiro "31" selects numeropresa
        // 310001 to 319999. Both parseInt calls sit outside the try, so a non-numeric numerogiro
        // throws NumberFormatException before any query runs.
        int minPresa = Integer.parseInt(numerogiro) * 10000;
        int maxPresa = (Integer.parseInt(numerogiro) + 1 ) * 10000;
        ArrayList<Presa> prese = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM prese WHERE numeropresa>" + minPresa + " AND numeropresa <" + maxPresa, null);

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getPreseList() -> no prese found");
                // When the range holds no rows, the list gets this placeholder with id 0 and every
                // text field "not found" rather than a null.
                presa = new Presa(0, "not found", "not found", "not found", "not found", "not found", "not found", "not found");
                prese.add(presa);
            } else {
                cursore.moveToFirst();
                do {
                    presa = new Presa(
                            cursore.getInt(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("cnpresanew")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("numeropresa")),
                            cursore.getString(cursore.getColumnIndex("diametropresa")),
                            cursore.getString(cursore.getColumnIndex("diramazioni")),
                            cursore.getString(cursore.getColumnIndex("latitudine")),
                            cursore.getString(cursore.getColumnIndex("longitudine"))
                    );
                    prese.add(presa);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getPreseList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        // Logs element 0's cnpresanew, which is "not found" when the range was empty.
        throwError("Censimenti found", "" + prese.get(0).getCnPresaNew());
        return prese;
    }

    /*
     *
     *  MISURATORI CENSIMENTO METHODS
     *
     */

    public void addMisuratoreCensimento(MisuratoreCensimento misuratore) {
        // Stores one misuratore of a censimento, identified afterwards by matricolamisuratore and
        // grouped by numerogiro.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("matricolamisuratore", misuratore.getMatricolaMisuratore());
        values.put("numerogiro", misuratore.getNumeroGiro());
        values.put("progressivo", misuratore.getProgressivo());
        values.put("ututent", misuratore.getUtUtent());
        values.put("utposiz", misuratore.getUtPosiz());
        values.put("numeropresa", misuratore.getNumeroPresa());
        values.put("stato", misuratore.getStato());
        values.put("indirizzo", misuratore.getIndirizzo());
        try {
            db.insertOrThrow("misuratoricensimento", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addMisuratoreCensimento() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addMisuratoreCensimento() -> Success");
    }

    /**
     * Returns the first row with this matricola across all giri, or null.
     */
    public MisuratoreCensimento getMisuratoreCensimento(String matricolamisuratore) {
        SQLiteDatabase db = this.getWritableDatabase();
        MisuratoreCensimento misuratore = null;
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM misuratoricensimento WHERE matricolamisuratore=?", new String[]{String.valueOf(matricolamisuratore)});
            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getMisuratoreCensimento() -> No misuratorecensimento found");
            } else {
                cursore.moveToFirst();
                misuratore = new MisuratoreCensimento(
                        cursore.getString(cursore.getColumnIndex("matricolamisuratore")),
                        cursore.getString(cursore.getColumnIndex("numerogiro")),
                        cursore.getString(cursore.getColumnIndex("progressivo")),
                        cursore.getString(cursore.getColumnIndex("ututent")),
                        cursore.getString(cursore.getColumnIndex("utposiz")),
                        cursore.getString(cursore.getColumnIndex("numeropresa")),
                        cursore.getString(cursore.getColumnIndex("stato")),
                        cursore.getString(cursore.getColumnIndex("indirizzo"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getMisuratoreCensimento() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return misuratore;
    }

    /**
     * Keyed on matricolamisuratore, so every row with that matricola in any giro is overwritten,
     * numerogiro included.
     */
    public void updateMisuratoreCensimento(MisuratoreCensimento misuratore) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("matricolamisuratore", misuratore.getMatricolaMisuratore());
        newValues.put("numerogiro", misuratore.getNumeroGiro());
        newValues.put("progressivo", misuratore.getProgressivo());
        newValues.put("ututent", misuratore.getUtUtent());
        newValues.put("utposiz", misuratore.getUtPosiz());
        newValues.put("numeropresa", misuratore.getNumeroPresa());
        newValues.put("stato", misuratore.getStato());
        newValues.put("indirizzo", misuratore.getIndirizzo());

        if(db.update("misuratoricensimento", newValues, "matricolamisuratore=?", new String[]{String.valueOf(misuratore.getMatricolaMisuratore())}) < 1) {
            throwError("InnerDb", "updateMisuratoreCensimento() -> Error: cannot update misuratorecensimento " + misuratore.getMatricolaMisuratore());
        } else {
            throwError("InnerDb", "updateMisuratoreCensimento() -> Success: successfully updated misuratorecensimento " + misuratore.getMatricolaMisuratore());
        }
    }

    /**
     * Returns the misuratori of one giro. An empty result yields one placeholder with all eight
     * fields "not found", which is also what the log line below prints in that case.
     */
    public ArrayList<MisuratoreCensimento> getMisuratoriCensimentoList(String numerogiro) {
        SQLiteDatabase db = this.getWritableDatabase();
        MisuratoreCensimento misuratore;
        ArrayList<MisuratoreCensimento> misuratori = new ArrayList<>();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM misuratoricensimento WHERE numerogiro=?", new String[]{String.valueOf(numerogiro)});

            if (cursore.getCount() < 1) {
                throwError("InnerDb", "getMisuratoriCensimentoList() -> no prese found");
                misuratore = new MisuratoreCensimento("not found", "not found", "not found", "not found", "not found", "not found", "not found", "not found");
                misuratori.add(misuratore);
            } else {
                cursore.moveToFirst();
                do {
                    misuratore = new MisuratoreCensimento(
                            cursore.getString(cursore.getColumnIndex("matricolamisuratore")),
                            cursore.getString(cursore.getColumnIndex("numerogiro")),
                            cursore.getString(cursore.getColumnIndex("progressivo")),
                            cursore.getString(cursore.getColumnIndex("ututent")),
                            cursore.getString(cursore.getColumnIndex("utposiz")),
                            cursore.getString(cursore.getColumnIndex("numeropresa")),
                            cursore.getString(cursore.getColumnIndex("stato")),
                            cursore.getString(cursore.getColumnIndex("indirizzo"))
                    );
                    misuratori.add(misuratore);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getMisuratoriCensimentoList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("Misuratori found", "" + misuratori.get(0).getMatricolaMisuratore());
        return misuratori;
    }

    /*
     *     USER METHODS
     */

    public boolean userExist(String playerId) {
        // Returns true when the users table has a row for playerId. Any SQLiteException is
        // broadcast and leaves exist false.
        boolean exist = false;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM users WHERE playerid=?", new String[]{String.valueOf(playerId)});
            if (cursore.getCount() < 1) {
                exist = false;
            } else {
                exist = true;
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb userExist()", "Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return exist;
    }

    /*
     *     Error Methods
     */

    //Throw Error
    private void throwError(String tag, String message) {
        // Every status and error message in this class passes through here. It sends a broadcast
        // whose action is this string, carrying the tag and message extras, and then writes a
        // debug log. Nothing is thrown, so the calling method always carries on after reporting.
        Intent errorIntent = new Intent("it.proxima.prowebmobilityteam.innerdb.error");
        errorIntent.putExtra("tag", tag);
        errorIntent.putExtra("message", message);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        // sendBroadcast queues the intent and returns without waiting for those receivers to run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
        Log.d(tag, message);
    }


}
