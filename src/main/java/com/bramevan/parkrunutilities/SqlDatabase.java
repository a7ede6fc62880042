/*
 * Keeps scanned results in one SQLite table, one row per athlete and position pair with a note, a
 * selection flag and an insert time stamp. Callers build it with a context and call open before
 * any query or write, then close afterwards; each open makes a new helper and writable handle.
 * Athlete and position are stored as plain integers with the text prefix stripped, and the read
 * methods rebuild display strings, with 0 shown as "-". The sort column, and for returnDataTable
 * the direction, come from shared preferences.
 */
package com.bramevan.parkrunutilities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class SqlDatabase extends Activity{

    private static final String DATABASE_NAME = "parkrundb";
    private static final String DATABASE_TABLE = "scannerTable";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, losing every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String KEY_ATHLETE_ID = "athlete_id";
    /**
     * Named "_id", the key column name that Android's CursorAdapter requires.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_POSITION = "athlete_position";
    public static final String KEY_TIMESTAMP = "time_stamp";
    public static final String KEY_NOTE = "note";
    public static final String KEY_SELECTED = "selected";

    private SQLiteDatabase ourDatabase;
    private DbHelper ourHelper;
    private final Context ourContext;
    SharedPreferences prefs;

    public SqlDatabase(Context c){
        ourContext = c;
    }

    /**
     * Must be called before any other data method; on first use getWritableDatabase creates the
     * table through DbHelper.onCreate.
     */
    public SqlDatabase open() throws SQLException{
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();

        return this;
    }

    public void close(){
        // Closing the helper also closes the database handle that open obtained.
        ourHelper.close();
    }

    /**
     * Each argument is either "-" (stored as 0) or one prefix character followed by digits. For
     * example, "A1234567" is stored as 1234567 and "P0012" as 12. Any other text throws
     * NumberFormatException.
     */
    public long createEntryNew(String athlete, String position, String note, int selected) {
        // Zero doubles as "no value"; returnDataTable filters such rows and shows 0 as "-".
        int athleteNumber = 0;
        int positionNumber = 0;

        if (!athlete.equals("-")){ athleteNumber = Integer.parseInt(athlete.substring(1)); }
        if (!position.equals("-")){ positionNumber = Integer.parseInt(position.substring(1)); }

        ContentValues cv = new ContentValues();
        cv.put(KEY_ATHLETE_ID, athleteNumber);
        cv.put(KEY_POSITION, positionNumber);
        cv.put(KEY_NOTE, note);
        cv.put(KEY_SELECTED, selected);
        return ourDatabase.insert(DATABASE_TABLE, null, cv);
    }

    /**
     * Uses the same conversion as createEntryNew but also writes an explicit time stamp instead of
     * the column default, so entered rows keep the given time.
     */
    public long massEntry(String athlete, String position, String timeStamp, String note, int selected) {
        int athleteNumber = 0;
        int positionNumber = 0;

        if (!athlete.equals("-")){ athleteNumber = Integer.parseInt(athlete.substring(1)); }
        if (!position.equals("-")){ positionNumber = Integer.parseInt(position.substring(1)); }

        ContentValues cv = new ContentValues();
        cv.put(KEY_ATHLETE_ID, athleteNumber);
        cv.put(KEY_POSITION, positionNumber);
        cv.put(KEY_TIMESTAMP, timeStamp);
        cv.put(KEY_NOTE, note);
        cv.put(KEY_SELECTED, selected);
        return ourDatabase.insert(DATABASE_TABLE, null, cv);
    }

    /**
     * Builds CSV text with one "athlete,position,day/month/year time" line per row, in table
     * order. The stamp is cut at fixed offsets (year 0-4, month 5-7, day 8-10, time from 11), so
     * it must be in SQLite's "yyyy-MM-dd HH:mm:ss" form; a shorter or null stamp throws.
     */
    public String getData(){
        String[] columns = new String[]{KEY_ROWID, KEY_ATHLETE_ID, KEY_POSITION, KEY_TIMESTAMP, KEY_SELECTED};
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);

        int iRow = c.getColumnIndex(KEY_ROWID);
        int iAID = c.getColumnIndex(KEY_ATHLETE_ID);
        int iAPo = c.getColumnIndex(KEY_POSITION);
        int iTS = c.getColumnIndex(KEY_TIMESTAMP);
        int iSel = c.getColumnIndex(KEY_SELECTED);

        String result = "";

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){

            String timeStamp = c.getString(iTS);
            String year = timeStamp.substring(0, 4);
            String month = timeStamp.substring(5, 7);
            String day = timeStamp.substring(8, 10);
            String time = timeStamp.substring(11);

            String fansyTime = day + "/" + month + "/" + year + " " + time;

            result = result + c.getString(iAID) + "," + c.getString(iAPo) + "," + fansyTime + "\n";
        }
        c.close();
        return result;
    }

    /**
     * Both arguments need a prefix character followed by digits, so "P0012" stores 12; unlike
     * createEntryNew, "-" throws NumberFormatException. Note that position comes before athlete.
     */
    public void editEntry(int rowID, String position, String athlete) throws SQLException{
        int athleteNumber = Integer.parseInt(athlete.substring(1));
        int positionNumber = Integer.parseInt(position.substring(1));

        ContentValues cvEdit = new ContentValues();
        cvEdit.put(KEY_ATHLETE_ID, athleteNumber);
        cvEdit.put(KEY_POSITION, positionNumber);
        // Rows are matched by id alone; an id with no row changes nothing.
        ourDatabase.update(DATABASE_TABLE, cvEdit, KEY_ROWID + "=" + rowID, null);
    }

    /**
     * Changes only the selected flag of the row with the given id.
     */
    public void updateEntry(int rowID, int selected) throws SQLException{

        ContentValues cvEdit = new ContentValues();
        cvEdit.put(KEY_SELECTED, selected);
        ourDatabase.update(DATABASE_TABLE, cvEdit, KEY_ROWID + "=" + rowID, null);
    }


    public void deleteEntry(int rowID) throws SQLException{
        ourDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowID, null);
    }

    public void emptyTable(){
        ourDatabase.delete(DATABASE_TABLE, null, null);
        // Deleting this table's entry in SQLITE_SEQUENCE resets the AUTOINCREMENT counter, so the
        // next insert gets id 1 again.
        ourDatabase.execSQL( "DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" +
                DATABASE_TABLE + "'");
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            // When an insert omits time_stamp, as createEntryNew does, SQLite fills it from
            // CURRENT_TIMESTAMP in UTC.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " (" +
            KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_ATHLETE_ID + " INTEGER(8), " +
            KEY_POSITION + " INTEGER(4), " +
            KEY_NOTE + " TEXT , " +
            KEY_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            KEY_SELECTED + " INT(1));"
            );
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // Upgrading discards every row and rebuilds the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    /**
     * Returns rows where athlete or position is non-zero. Each element holds id, athlete text,
     * position text, note, converted time and selected, in that order.
     */
    public ArrayList<String[]> returnDataTable() {

        /* SHARED PREFERENCES */
        prefs = PreferenceManager.getDefaultSharedPreferences(MainMenu.getContextOfApplication());
        int sort = prefs.getInt("sortResultsBy", 0);
        String order = prefs.getString("orderResults", "ASC");
        String sortBy = "";

        // A sortResultsBy of 0 or any unknown value sorts by position, 1 by athlete and 2 by time
        // stamp.
        switch (sort){
            case 0: sortBy = KEY_POSITION; break;
            case 1: sortBy = KEY_ATHLETE_ID; break;
            case 2: sortBy = KEY_TIMESTAMP; break;
            default: sortBy = KEY_POSITION; break;
        }

        String[] columns = new String[]{KEY_ROWID, KEY_ATHLETE_ID, KEY_POSITION, KEY_TIMESTAMP, KEY_NOTE, KEY_SELECTED};
        sortBy = sortBy + " ";
        // For example, sort 1 with order "DESC" gives the clause "athlete_id DESC".
        sortBy = sortBy + order;

        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, "athlete_position!=\"0\" OR athlete_id!=\"0\"", null, null, null, sortBy);

        int iID = c.getColumnIndex(KEY_ROWID);
        int iATID = c.getColumnIndex(KEY_ATHLETE_ID);
        int iAPO = c.getColumnIndex(KEY_POSITION);
        int iT = c.getColumnIndex(KEY_TIMESTAMP);
        int iN = c.getColumnIndex(KEY_NOTE);
        int iSel = c.getColumnIndex(KEY_SELECTED);

        ArrayList<String[]> resultArray = new ArrayList<>();

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){

            ConvertEpochToLocalTime convertTime = new ConvertEpochToLocalTime();
            // The raw stamp goes through ConvertEpochToLocalTime with false, and its result is
            // stored as the display time.
            String fansyEpoch = convertTime.getDateCurrentTimeZone(c.getString(iT), false);

            String fStringKey = "";
            String fStringPos = "";

            // Non-zero values are rebuilt as shown in Scanner: position 12 becomes "P0012" and
            // athlete 1234567 becomes "A1234567"; zero becomes "-".
            if (c.getInt(iAPO) != 0) fStringPos = "P" + String.format("%04d", c.getInt(iAPO));
            if (c.getInt(iATID) != 0) fStringKey = "A" + Integer.toString(c.getInt(iATID));
            if (c.getInt(iAPO) == 0) fStringPos = "-";
            if (c.getInt(iATID) == 0) fStringKey = "-";

            String resultFormatted [] = new String[6];
            resultFormatted[0] = c.getString(iID);
            resultFormatted[1] = fStringKey;
            resultFormatted[2] = fStringPos;
            resultFormatted[3] = c.getString(iN);
            resultFormatted[4] = fansyEpoch;
            resultFormatted[5] = c.getString(iSel);

            resultArray.add(resultFormatted);
        }
        c.close();
        return resultArray;
    }

    /**
     * Uses the same query shape, but always ascending, with raw numeric strings for athlete and
     * position, and the stamp reformatted at fixed offsets as in getData.
     */
    public ArrayList<String[]> returnOldDataTable() {

        /* SHARED PREFERENCES */
        prefs = PreferenceManager.getDefaultSharedPreferences(MainMenu.getContextOfApplication());
        int sort = prefs.getInt("sortResultsBy", 0);
        String sortBy = "";

        switch (sort){
            case 0: sortBy = KEY_POSITION; break;
            case 1: sortBy = KEY_ATHLETE_ID; break;
            case 2: sortBy = KEY_TIMESTAMP; break;
            default: sortBy = KEY_POSITION; break;
        }

        String[] columns = new String[]{KEY_ROWID, KEY_ATHLETE_ID, KEY_POSITION, KEY_TIMESTAMP, KEY_NOTE, KEY_SELECTED};
        sortBy = sortBy + " ";
        String order = "ASC";
        sortBy = sortBy + order;

        // Stored values are integers, so comparing against "-" does not drop rows where both
        // values are 0.
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, "athlete_position!=\"-\" OR athlete_id!=\"-\"", null, null, null, sortBy);

        int iID = c.getColumnIndex(KEY_ROWID);
        int iATID = c.getColumnIndex(KEY_ATHLETE_ID);
        int iAPO = c.getColumnIndex(KEY_POSITION);
        int iT = c.getColumnIndex(KEY_TIMESTAMP);
        int iN = c.getColumnIndex(KEY_NOTE);
        int iSel = c.getColumnIndex(KEY_SELECTED);

        ArrayList<String[]> resultArray = new ArrayList<>();

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){

            String timeStamp = c.getString(iT);
            String year = timeStamp.substring(0, 4);
            String month = timeStamp.substring(5, 7);
            String day = timeStamp.substring(8, 10);
            String time = timeStamp.substring(11);

            String fansyEpoch = day + "/" + month + "/" + year + " " + time;

            String resultFormatted [] = new String[7];
            resultFormatted[0] = c.getString(iID);
            resultFormatted[1] = c.getString(iATID);
            resultFormatted[2] = c.getString(iAPO);
            resultFormatted[3] = c.getString(iN);
            resultFormatted[4] = fansyEpoch;
            resultFormatted[5] = c.getString(iSel);

            resultArray.add(resultFormatted);
        }
        c.close();
        return resultArray;
    }
}
