package ml.branham.bss;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * One language's sermon database: the file that MainActivity unpacks into Values.basepath and
 * fills with downloaded sermons. Lists carry _id for the cursor adapters; a date longer than 8
 * characters marks a duplicate, which the lists leave out unless dubl is true.
 */
public class DB {

    /** The tables of bss_main_<lang>.sqlite, as the bundled files hold them. */
    static final String[] SCHEMA = {
            "create table quotes (date text, name text, translator text, pdf text, mp3 text, length text, place text, uid integer)",
            "create virtual table paragraphs using fts4 (date, id, text)"};

    private static final String LIST = "select rowid as _id, date, name, translator, length from quotes";
    private static final String SINGLE = " length(date) < 9";

    private SQLiteDatabase mDB;
    private String lang;

    public DB(Context ctx) {
    }

    /**
     * Opens the language's file. Where it is missing, false is returned and an empty database of
     * the same tables stands in, so that a caller that goes on shows empty lists.
     */
    public boolean open(String lang) {
        close();
        this.lang = lang;
        File file = new File(Values.basepath + "bss_main_" + lang + ".sqlite");
        if (!file.exists()) {
            mDB = SQLiteDatabase.create(null);
            for (String sql : SCHEMA) {
                mDB.execSQL(sql);
            }
            return false;
        }
        mDB = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        return true;
    }

    public void close() {
        if (mDB != null) {
            mDB.close();
        }
    }

    /** Opens the same language again after close(), for a screen that closes it on pause. */
    public void reopen() {
        if (mDB != null && !mDB.isOpen()) {
            open(lang);
        }
    }

    public Cursor search(String sql, String[] args) {
        return mDB.rawQuery(sql, args);
    }

    /** Column "year", e.g. "1947" for the date "47-0412". */
    public Cursor getDateList() {
        return search("select distinct '19' || substr(date, 1, 2) as year from quotes order by year", null);
    }

    public Cursor getYear(String year, Boolean dubl) {
        return search(LIST + " where substr(date, 1, 2) = ?" + (dubl ? "" : " and" + SINGLE) + " order by date",
                new String[]{year.substring(2)});
    }

    public Cursor getAllYear() {
        return getAllYear(true);
    }

    public Cursor getAllYear(Boolean dubl) {
        return search(LIST + (dubl ? "" : " where" + SINGLE) + " order by date", null);
    }

    /** Column "alp": the first letters of the names. */
    public Cursor getAlpList() {
        return search("select distinct substr(name, 1, 1) as alp from quotes order by alp", null);
    }

    public Cursor getAlp(String letter, Boolean dubl) {
        return search(LIST + " where substr(name, 1, 1) = ?" + (dubl ? "" : " and" + SINGLE) + " order by name",
                new String[]{letter});
    }

    public Cursor getAllData() {
        return getAllData(true);
    }

    public Cursor getAllData(Boolean dubl) {
        return search(LIST + (dubl ? "" : " where" + SINGLE) + " order by name", null);
    }

    /** The sermon's paragraphs in stored order, from rowidstart, the rowid of its first one. */
    public Cursor getSermData(String date, int rowidstart) {
        return search("select rowid as _id, id, text from paragraphs where date = ? and rowid >= cast(? as integer) order by rowid",
                new String[]{date, String.valueOf(rowidstart)});
    }
}
