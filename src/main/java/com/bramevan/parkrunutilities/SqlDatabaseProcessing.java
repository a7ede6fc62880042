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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Wraps the processing table. Scan strings such as "A1234" and "P0012" are stored as plain
 * integers, with 0 meaning blank. Positions are then rewritten to drop duplicate scans and to
 * shift scans made after tokens were reused. open() must be called before any other method.
 */
public class SqlDatabaseProcessing extends Activity{
	// TABLE COLUMN TITLES
	public static final String	KEY_ROWID			= "id";
	public static final String	KEY_ATHLETE_ID		= "athleteID";
	public static final String	KEY_POSITION		= "athletePosition";
	public static final String	KEY_SELECTED		= "selected";

	public static final String	KEY_PRESCAN			= "prescan";

	public static final String	KEY_TIMESTAMP		= "timeStamp";




	private static final String	DATABASE_NAME		= "parkrundb";										// NAME OF ACTUAL DATABASE STORED ON THE DEVICE
	private static final String	DATABASE_TABLE		= "processingTable";								// NAME OF TABLE

	private static final int	DATABASE_VERSION	= 1;

	private DbHelper			ourHelper;

	private final Context		ourContext;

	private SQLiteDatabase		ourDatabase;




	SharedPreferences	prefs;										// SHARED PREFERENCES
	StringBuilder		log;
	StringBuilder		logDelete;
	StringBuilder		logUpdate;
	StringBuilder		logOmitted;

	long				firstRowScannedTime	= 0;

	int					bufferTime			= 5 * 60;

	// CONSTRUCTOR - MUST SUPPLY A CONTEXT (ACTIVITY) TO FUNCTION
	public SqlDatabaseProcessing(Context c) {
		ourContext = c;
	}

	public SqlDatabaseProcessing open() throws SQLException {
		ourHelper = new DbHelper(ourContext); // INITIALISES THE SQLDATABASE
		ourDatabase = ourHelper.getWritableDatabase(); // GETS THE OPEN DATABASE OBJECT
		return this;
	}

	public void close() {
		ourHelper.close(); // CLOSES THE DATABASE
	}

	// CREATES AN ENTRY FROM THE PARAMETERS SUPPLIED

	public long massEntry(String athlete, String posNumber, String timeStamp, int selection) {

		int a = 0;
		int p = 0;
		// "-" marks a blank field and is stored as 0. Rows with 0 in either column are left out of
		// returnDataTable and listed by omittedResults instead.
		if (!athlete.equals("-")) {
			try {
				// Drops the one-character prefix, so "A1234" stores 1234. A remainder that is not
				// a number is stored as 0.
				a = Integer.parseInt(athlete.substring(1)); // ONLY THE NUMBER
			} catch (NumberFormatException e) {
				a = 0;
			}
		}
		if (!posNumber.equals("-")) {
			// A position that is not numeric after its first character throws
			// NumberFormatException out of this method; nothing is inserted.
			p = Integer.parseInt(posNumber.substring(1)); // ONLY THE NUMBER PARSED - REMOVING THE P
		}

		ContentValues cv = new ContentValues();
		cv.put(KEY_ATHLETE_ID, a);
		cv.put(KEY_POSITION, p);
		cv.put(KEY_TIMESTAMP, timeStamp);
		cv.put(KEY_SELECTED, selection);

		return ourDatabase.insert(DATABASE_TABLE, null, cv);
	}





	// UPDATE AN ENTRY ATHLETE NUMBER AND POSITION
	public void editEntry(int rowId, String inpPosition, String inpNumber) throws SQLException {
		ContentValues cv = new ContentValues();
		// Both strings need a one-character prefix followed by digits, e.g. "A1234" and "P0012".
		// Empty input or "-" throws here, before any update.
		cv.put(KEY_ATHLETE_ID, Integer.parseInt(inpNumber.substring(1)));
		cv.put(KEY_POSITION, Integer.parseInt(inpPosition.substring(1)));
		// No error is raised if no row has this id.
		ourDatabase.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + rowId, null);
	}

	// UPDATE ONLY THE POSITION OF AN ENTRY
	public void updatePositionEntry(int row, int newPos) throws SQLException {
		ContentValues cv = new ContentValues();
		cv.put(KEY_POSITION, newPos);
		ourDatabase.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + row, null);
	}

	// TIMESTAMP CONVERSION (ALSO ADJUST TIMES USING 'TIME ZONE SELECTION' IN
	// SETTINGS
	public void updateTimeStampEntry() throws SQLException {
		String[] columns = new String[] { KEY_ROWID, KEY_TIMESTAMP };

		Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, null); // RUN THE QUERY

		int iRowId = c.getColumnIndex(KEY_ROWID);
		int iTimeStamp = c.getColumnIndex(KEY_TIMESTAMP);

		String newTimeStamp = "--";
		c.moveToFirst();
		for (; !c.isAfterLast(); c.moveToNext()) {
			// LOOP THROUGH ALL THE SCANS
			// CONVERT EPOCH TIME TO LOCAL TIME BASED ON SETTINGS
			newTimeStamp = new ConvertEpochToLocalTime().getDateCurrentTimeZone(c.getString(iTimeStamp), true);
			// UPDATE DATABASE
			ContentValues cv = new ContentValues();
			cv.put(KEY_TIMESTAMP, newTimeStamp);
			ourDatabase.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + c.getInt(iRowId), null);
		}

		c.close(); // CLOSE THE CURSOR
	}

	// DELETE A ROW ACCORDING TO THE KEY_ROWID
	public void deleteEntry(int num) throws SQLException {

		ourDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=" + num, null);
	}

	// EMPTY THE TABLE AND RESET ITS ROW ID SEQUENCE
	public void emptyTable() {
		ourDatabase.delete(DATABASE_TABLE, null, null);
		// Removing the table's row from sqlite_sequence restarts AUTOINCREMENT, so the next insert
		// gets id 1 again. Deleting the rows alone would keep counting from the old highest id.
		ourDatabase.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = " + "'" + DATABASE_TABLE + "'");
	}

	/**
	 * totalResults is the highest position handed out before tokens were reused. correctionExtra
	 * is added to later scans of lower positions. The returned log lists omitted, deleted and
	 * updated lines, in that order.
	 */
	public StringBuilder updatePositions(int totalResults, int correctionExtra) {
		log = new StringBuilder();
		logDelete = new StringBuilder();
		logUpdate = new StringBuilder();
		logOmitted = new StringBuilder();

		// Taken before any row is deleted or shifted, so the cutoff comes from the scans as
		// recorded.
		long lastTimeofTokenRecycle = getTimeofLastRecycledToken(totalResults);

		String[] columnsPos = new String[] { KEY_POSITION };

		// LIMIT TO UNIQUE POSITIONS - MAKE UNIQUE
		Cursor Cpos = ourDatabase.query(true, DATABASE_TABLE, columnsPos, KEY_POSITION + "!=0", null, KEY_POSITION, null, KEY_POSITION, null);

		// POSITION COLUMN INDEX
		int iPos = Cpos.getColumnIndex(KEY_POSITION);

		// LOOP THROUGH ALL POSITION NUMBERS
		for (Cpos.moveToFirst(); !Cpos.isAfterLast(); Cpos.moveToNext()) {

			String where = KEY_POSITION + "=" + Cpos.getInt(iPos);

			String[] columns = new String[] { KEY_POSITION, KEY_TIMESTAMP, KEY_ATHLETE_ID, KEY_ROWID };

			// RUN THE QUERY TO COMPARE ALL THE DUPLICATES
			Cursor cursorMatch = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, null);
			// ATHLETE ID COLUMN INDEX
			int iAthleteID = cursorMatch.getColumnIndex(KEY_ATHLETE_ID);
			// ATHLETE POSITION COLUMN INDEX
			int iAthletePos = cursorMatch.getColumnIndex(KEY_POSITION);
			// TIME STAMP COLUMN INDEX
			int iTimeStamp = cursorMatch.getColumnIndex(KEY_TIMESTAMP);
			// ROWID COLUMN INDEX
			int iRowId = cursorMatch.getColumnIndex(KEY_ROWID);

			clearDuplicates(cursorMatch, iAthletePos, iAthleteID, iTimeStamp, iRowId); // PASSES ALL THE INFO NEEDED TO FIND THE DUPLICATES
			// Read again, so the rows just deleted are not shifted and logged as well
			cursorMatch.close();
			cursorMatch = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, null);
			adjustTokenNumber(cursorMatch, iAthletePos, totalResults, iTimeStamp, correctionExtra, iRowId, iAthleteID, lastTimeofTokenRecycle); // PASSES ALL THE INFO NEEDED TO DETERMINE WHICH POSITIONS WERE SCANNED AFTER THE TOKEN RECYCLE AND INCREASES THEM BY THE CORRECTION

			cursorMatch.close();
		}
		Cpos.close();

		// Passing KEY_POSITION sorts the omitted lines by position.
		omittedResults(KEY_POSITION); // ADDS ALL THE LINES THAT DONT HAVE
										// EITHER A POSITION OR A RUNNER TO THE
										// LOG

		// SEQUENCE: OMITTED DELETED UPDATED
		log.append("\r\n***THE FOLLOWING CORRECTED RESULT LINES WERE OMITTED AS EITHER THE POSITION OR ATHLETE NUMBER WAS MISSING:***\r\n");
		log.append(logOmitted);
		log.append("\r\n" + "***THE FOLLOWING RESULTS WERE DELETED AS DUPLICATE SCANS:***" + "\r\n");
		log.append(logDelete);
		log.append("\r\n" + "***THE FOLLOWING RESULTS WERE UPDATED AS RECYCLED TOKENS:***" + "\r\n");
		log.append(logUpdate);

		return log;
	}

	public void adjustTokenNumber(Cursor c, int iAthletePos, int totalResults, int iTimeStamp, int correctionExtra, int iRowId, int iAthlete, long tokenRecycledTime) {

		int oldPosition = 0;

		// bufferTime is 300 seconds. E.g. a cutoff of 09:40:00 becomes 09:45:00, and only scans
		// strictly later than that are shifted.
		tokenRecycledTime = tokenRecycledTime + bufferTime; // ADD SOME TIME TO
															// THE LAST SCAN
															// OF A RECYCLED TOKEN

		// LOOP THROUGH ALL THE ENTRIES THAT HAVE GIVEN POSITION
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

			// Positions above totalResults are never shifted.
			if (c.getInt(iAthletePos) <= totalResults) { // ONLY GO THROUGH LINES
				// THAT HAVE POSITIONS UP TO
				// TOTALRESULTS

				String timeStampString = c.getString(iTimeStamp); // CONVERT TIME STAMP TO UNIX TIME -> FOR COMPARISON
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// An unparseable timestamp is compared as 1000 seconds after the epoch, so it is
				// shifted only when the cutoff is earlier than that.
				long unixTime = 1000; // USED WHEN THE TIME STAMP CANNOT BE PARSED
				try {
					// Expects "yyyy-MM-dd HH:mm:ss", read in the device's default time zone.
					// Dividing by 1000 gives seconds, the same unit as the cutoff.
					unixTime = f.parse(timeStampString).getTime() / 1000;
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// COMPARE THAT TIME TO THE TOKEN RELEASED TIME AND IF IT IS
				// LATER THEN ADD OFFSET, OTHERWISE KEEP ITS POSITION
				if (unixTime > tokenRecycledTime) {
					oldPosition = c.getInt(iAthletePos);
					// E.g. P0012 with correctionExtra 300 is stored as position 312.
					updatePositionEntry(c.getInt(iRowId), oldPosition + correctionExtra); // ADDS SPECIFIED CORRECTION EXTRA TO THE POSITION NUMBER

					String formattedPosition = String.format("%04d", oldPosition);
					String positionString = "";
					String athleteString = "";

					if (oldPosition != 0) { // SETS THE STRINGS TO NOTHING IF
						// THEY ARE BLANK
						positionString = "P" + formattedPosition;
					}
					if (c.getInt(iAthlete) != 0) { // SETS THE STRING TO NOTHING
						// IF IT IS BLANK
						athleteString = "A" + c.getInt(iAthlete);
					}

					// APPENDS ALL THIS TO THE LOG FILE IN A .CSV FORMAT
					// AS A COMMENT
					logUpdate.append("Position P" + formattedPosition + " updated to P" + (oldPosition + correctionExtra) + " //Original Line: " + positionString + "," + athleteString + "," + c.getString(iTimeStamp)
							+ "\r\n");

				}
			}
		}

	}

	/**
	 * Rows are read oldest first. The time is taken only when a scan reaches a new highest
	 * position no greater than totalRunners. The result is therefore the earliest scan, in
	 * seconds, of the highest position in range. If nothing qualifies or parsing fails, the
	 * previous value of firstRowScannedTime is returned; on a new instance that is 0.
	 */
	public long getTimeofLastRecycledToken(int totalRunners) {

		int lastTokenRing = 0;

		String[] columns = new String[] { KEY_POSITION, KEY_TIMESTAMP };
		Cursor c = ourDatabase.query(DATABASE_TABLE, columns, KEY_POSITION + "!=0", null, null, null, "datetime(" + KEY_TIMESTAMP + ") ASC");

		int iposition = c.getColumnIndex(KEY_POSITION);
		int iTimeStamp = c.getColumnIndex(KEY_TIMESTAMP);

		String movingTimeString = "";

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

			if (c.getInt(iposition) <= totalRunners) {
				if (c.getInt(iposition) > lastTokenRing) {

					lastTokenRing = c.getInt(iposition);

					movingTimeString = c.getString(iTimeStamp);

					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						firstRowScannedTime = f.parse(movingTimeString).getTime() / 1000;
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}

		}

		c.close();
		return firstRowScannedTime;

	}

	/**
	 * Within one position group, every row after the first that has the first row's athlete number
	 * is deleted and logged. Rows with other athlete numbers are kept. E.g. P0005 scanned as A10,
	 * A10, A22 loses only the second A10.
	 */
	public void clearDuplicates(Cursor c, int iAthletePos, int iAthleteID, int iTimeStamp, int iRowId) {
		// RECIEVES THE DUPLICATE CURSOR
		// LOCATIONS OF THE RELEVANT COLUMNS
		// ATHLETE POSITION ATHLETE NUMBER
		// TIME STAMP ROW ID

		int athleteNumber = 0;

		// A position scanned once has nothing to compare against.
		if (c.getCount() > 1) { // if there is more then one entry with this
			// given number - ONLY WORRY ABOUT THOSE THAT HAVE
			// MORE THAN 1

			c.moveToFirst();
			athleteNumber = c.getInt(iAthleteID); // GRABS THE ATHLETE
			// NUMBER OF THE FIRST

			c.moveToFirst();
			// COMPARE TO THIS NUMBER

			for (; !c.isAfterLast(); c.moveToNext()) {

				if (!c.isFirst()) { // IF THIS LINE IS NOT THE
					// FIRST LINE (ITS THE SECOND
					// OR THIRD ETC.)
					if (c.getInt(iAthleteID) == athleteNumber) { // AND ITS ATHLETE
						// NUMBER IS EQUAL TO
						// THE FIRST LINES
						// ATHLETE NUM

						deleteEntry(c.getInt(iRowId)); // DELETE THIS ROW -
						// ITS A DUPLICATE

						String positionString = "";
						String athleteString = "";

						if (c.getInt(iAthletePos) != 0)
							positionString = "P" + String.format("%04d", c.getInt(iAthletePos));

						if (c.getInt(iAthleteID) != 0) {
							athleteString = "A" + c.getInt(iAthleteID);
						}

						logDelete.append("//Original Line: " + positionString + "," + athleteString + "," + c.getString(iTimeStamp) + "\r\n");

					}
				}
			}

		}

	}

	public void omittedResults(String orderBy) {

		String[] columns = new String[] { KEY_POSITION, KEY_ATHLETE_ID, KEY_TIMESTAMP };
		// Rows missing either the athlete or the position; these are exactly the rows
		// returnDataTable filters out.
		Cursor c = ourDatabase.query(DATABASE_TABLE, columns, KEY_ATHLETE_ID + "=0" + " OR " + KEY_POSITION + "=0", null, null, null, orderBy);

		int iPos = c.getColumnIndex(KEY_POSITION);
		int iAthlete = c.getColumnIndex(KEY_ATHLETE_ID);
		int iTimeStamp = c.getColumnIndex(KEY_TIMESTAMP);

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

			String positionString = "";
			String athleteString = "";

			if (c.getInt(iPos) != 0) { // SETS THE STRINGS TO NOTHING IF THEY ARE
										// BLANK
				positionString = "P" + String.format("%04d", c.getInt(iPos));
			}
			if (c.getInt(iAthlete) != 0) { // SETS THE STRING TO NOTHING IF IT IS
											// BLANK
				athleteString = "A" + c.getInt(iAthlete);
			}

			logOmitted.append(athleteString + "," + positionString + "," + c.getString(iTimeStamp) + "\r\n");

		}

		c.close();

	}

	/**
	 * Returns only rows with both a position and an athlete, sorted by position. Each entry holds
	 * the row id, "A" athlete, "P" four-digit position, the reformatted timestamp, the selected
	 * flag and a null slot.
	 */
	public ArrayList<String[]> returnDataTable(int prescan) {
		String athleteString;
		String columnString;
		String positionString;

		prefs = PreferenceManager.getDefaultSharedPreferences(MainMenu.getContextOfApplication());

		String[] columns = new String[] { KEY_ROWID, KEY_ATHLETE_ID, KEY_POSITION, KEY_TIMESTAMP, KEY_SELECTED };
		String where = (KEY_POSITION + "!=0 AND " + KEY_ATHLETE_ID + "!=0");
		Cursor c;
		c = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, KEY_POSITION);

		// index values
		int iRow = c.getColumnIndex(KEY_ROWID);
		int iPosition = c.getColumnIndex(KEY_POSITION);
		int iAthlete = c.getColumnIndex(KEY_ATHLETE_ID);
		int iTimeStamp = c.getColumnIndex(KEY_TIMESTAMP);
		int iSelected = c.getColumnIndex(KEY_SELECTED);

		ArrayList<String[]> list = new ArrayList<String[]>();

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

			String s = c.getString(iTimeStamp);
			// Turns "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm:ss". A string shorter than 11
			// characters throws StringIndexOutOfBoundsException.
			String year = s.substring(0, 4);
			String month = s.substring(5, 7);
			String day = s.substring(8, 10);
			String time = s.substring(11);

			String data = day + "/" + month + "/" + year + " " + time;

			if (c.getInt(iPosition) != 0) { // SET THE POSITION STRING TO "-" IF
				// ZERO
				positionString = "P" + String.format("%04d", c.getInt(iPosition));
			} else {
				positionString = "-";
			}

			if (c.getInt(iAthlete) != 0) { // SET THE ATHLETE STRING TO "-" IF
				// ZERO

				athleteString = "A" + Integer.toString(c.getInt(iAthlete));
			} else {
				athleteString = "-";
			}

			columnString = c.getString(iRow);

			String[] entry = new String[] { columnString, athleteString, positionString, data, c.getString(iSelected), null };
			list.add(entry);
		}

		c.close();

		return list;
	}

	// CLASS THAT CARRIES OUT THE DATABASE CREATION / UPGRADE
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The timestamp defaults to CURRENT_TIMESTAMP, which SQLite writes in UTC as
			// "yyyy-MM-dd HH:mm:ss", the format parsed above. AUTOINCREMENT is what gives the
			// table its sqlite_sequence row.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ATHLETE_ID + " INTEGER(8), " + KEY_PRESCAN + " INTEGER(8), "

			+ KEY_POSITION + " INTEGER(4), " + KEY_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP," + KEY_SELECTED + " INT(1)" + ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Any version change drops every stored scan.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db); // RECREATES THE DATABASE FROM SCRATCH
		}
	}

}
