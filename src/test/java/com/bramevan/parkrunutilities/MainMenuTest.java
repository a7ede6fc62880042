/*
 * Checks MainMenu's navigation, its first-start setup, the scannerTable migration, the weekly
 * reset offer and the import of scans files. query flattens any SQL result into a string, so the
 * database state can be compared in one assertion. resolved maps a started intent to the activity
 * the manifest declares for it. oldScannerTable writes an old-layout table and marks the database
 * as version 1, so the next MainMenu launch must migrate it. resume fixes the clock through the
 * public field d and calls checkReset directly, so the reset rules can be tested day by day.
 */
package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private String query(String sql) {
        SQLiteDatabase db = app.openOrCreateDatabase("parkrundb", 0, null);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        // Columns are joined with "," and every row ends in ";". Two rows of two columns read
        // "a,b;c,d;", and no rows give "".
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        }
        c.close();
        db.close();
        return rows.toString();
    }

    private String resolved(Intent started) {
        // resolveActivity returns null for an intent that no manifest entry matches, so a screen
        // missing from the manifest fails the test with a NullPointerException on the next line.
        ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
        return target.activityInfo.name;
    }

    @Test
    public void menuButtonsStartScreensThatTheManifestResolves() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // buttons and screens are parallel arrays: clicking button i must start screen i.
        int[] buttons = {R.id.b_menu_scanner, R.id.b_menu_tsupport, R.id.b_menu_files, R.id.b_menu_stopwatch};
        Class<?>[] screens = {BarcodeScanner.class, TokenSupport.class, ResultsView.class, Stopwatch.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), resolved(shadowOf(menu).getNextStartedActivity()));
        }
    }

    @Test
    public void firstStartCreatesTablesAndMigratesCountryPreferences() {
        // Country code 85 and event "riverside" are stored before the first launch. The assertions
        // then expect the derived default email and enforceOrder switched on.
        prefs.edit().putString("countryCode", "85").putString("eventID", "riverside").commit();
        Robolectric.buildActivity(MainMenu.class).setup();
        // The schema and preference version counters live in a separate preferences file named
        // after the package, not in the default preferences.
        SharedPreferences versions = app.getSharedPreferences("com.bramevan.parkrunutilities", 0);
        assertEquals(2, versions.getInt("preferenceVersion", 0));
        assertEquals(2, versions.getInt("timeTableVersion", 0));
        assertEquals(4, versions.getInt("scannerTableVersion", 0));
        // ORDER BY name puts scannerTable before times, giving "scannerTable;times;" when both
        // tables exist.
        assertEquals("scannerTable;times;", query("SELECT name FROM sqlite_master WHERE name IN ('times','scannerTable') ORDER BY name"));
        assertEquals("riversideoffice@events.example", prefs.getString("defaultEmail", ""));
        assertTrue(prefs.getBoolean("enforceOrder", false));
    }

    /** The scannerTable of older versions, with text columns, holding the given rows. */
    private void oldScannerTable(String rows) {
        SQLiteDatabase db = app.openOrCreateDatabase("parkrundb", 0, null);
        // In the old layout, athlete_id and athlete_position are text columns.
        db.execSQL("CREATE TABLE scannerTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, athlete_id VARCHAR, "
                + "athlete_position VARCHAR, note TEXT, time_stamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, selected INT(1))");
        db.execSQL("INSERT INTO scannerTable (athlete_id, athlete_position, note, time_stamp, selected) VALUES " + rows);
        // Version 1 is what marks this table as old, so the next MainMenu launch runs the
        // migration.
        db.setVersion(1);
        db.close();
    }

    @Test
    public void oldTextScannerRowsMoveIntoNumericColumns() {
        oldScannerTable("('A123', 'P0012', 'n1', '2018-01-13 09:10:11', 1), ('A77', '', '', '2018-01-13 09:12:00', 0)");
        Robolectric.buildActivity(MainMenu.class).setup();
        // Traced: 'A123' becomes the integer 123 (typeof shows integer), 'P0012' becomes 12, and
        // the empty position becomes 0. _id, note, time_stamp and selected keep their values.
        assertEquals("1,integer:123,12,n1,2018-01-13 09:10:11,1;2,integer:77,0,,2018-01-13 09:12:00,0;",
                query("SELECT _id, typeof(athlete_id) || ':' || athlete_id, athlete_position, note, time_stamp, selected FROM scannerTable"));
        // The temporary table used during the copy must be gone once the migration is done.
        assertEquals("", query("SELECT name FROM sqlite_master WHERE name = 'scannerTableOld'"));
    }

    @Test
    public void failedMigrationKeepsOldRowsThroughTheNextLaunch() {
        // 'A7x' has a non-digit after its prefix, so its conversion fails. The whole table is then
        // expected to stay as it was, including the convertible A123 row.
        oldScannerTable("('A123', 'P0012', 'n1', '2018-01-13 09:10:11', 1), ('A7x', 'P0013', '', '2018-01-13 09:12:00', 0)");
        String rows = "1,A123,P0012,n1,2018-01-13 09:10:11,1;2,A7x,P0013,,2018-01-13 09:12:00,0;";
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(rows, query("SELECT * FROM scannerTable"));
        // A second launch meets the same unconvertible row and must again leave the rows as they
        // are, with no scannerTableOld left behind.
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(rows, query("SELECT * FROM scannerTable"));
        assertEquals("", query("SELECT name FROM sqlite_master WHERE name = 'scannerTableOld'"));
    }

    @Test
    public void optionsMenuStartsEachScreenAndShowsIncidentOnlyFor85() {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        Menu items = new RoboMenu(menu);
        menu.onCreateOptionsMenu(items);
        assertFalse(items.findItem(R.id.incident).isVisible());
        // The event picker stores the code while MainMenu is paused; the menu rebuilt on resume shows Incident
        prefs.edit().putString("countryCode", "85").apply();
        controller.pause().resume();
        items = new RoboMenu(menu);
        menu.onCreateOptionsMenu(items);
        assertTrue(items.findItem(R.id.incident).isVisible());

        // ids and screens are parallel: option item i must start the activity named screens[i].
        int[] ids = {R.id.preferences, R.id.help, R.id.processing, R.id.incident};
        String[] screens = {"Prefs", "Help", "Processing", "Incident"};
        for (int i = 0; i < ids.length; i++) {
            menu.onOptionsItemSelected(new RoboMenuItem(ids[i]));
            assertEquals("com.bramevan.parkrunutilities." + screens[i], resolved(shadowOf(menu).getNextStartedActivity()));
        }
        // Rate app opens the store page for this package with ACTION_VIEW.
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.rateApp));
        Intent rate = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.bramevan.parkrunutilities", rate.getDataString());
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        assertTrue(menu.isFinishing());
    }

    /** Resumes MainMenu, then runs its reset check as on the given day at noon; returns the reset dialog, or null. */
    private AlertDialog resume(int day, long resetAgo, String rowStamp, boolean on) {
        Date d = new GregorianCalendar(2024, Calendar.JUNE, day, 12, 0).getTime();
        // The activity is only created here, so the preferences and the table can be set before
        // start and resume run.
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).create();
        MainMenu menu = controller.get();
        // lastResetDate is set resetAgo milliseconds before the chosen noon.
        prefs.edit().putBoolean("cbResetDialogue", on).putLong("lastResetDate", d.getTime() - resetAgo).commit();
        SqlDatabase db = new SqlDatabase(menu).open();
        // The table is emptied so each call starts clean. A null rowStamp leaves it empty;
        // otherwise it gets one row with that stamp.
        db.emptyTable();
        if (rowStamp != null) db.massEntry("A123", "P0001", rowStamp, "", 0);
        db.close();
        controller.start().resume();
        // Dialogs raised while resuming are discarded, so only a dialog from the checkReset call
        // below is returned.
        ShadowAlertDialog.reset();
        // checkReset is then judged against this fixed date rather than the device clock.
        menu.d = d;
        menu.checkReset();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was created but then dismissed counts as no offer.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void resetOfferYesEmptiesTableAndStoresResetDate() {
        // 15 June 2024 is a Saturday
        AlertDialog dialog = resume(15, 5 * DAY, "2024-06-08 12:00:00", true);
        // Tapping Yes empties the table and records the reset.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", query("SELECT * FROM scannerTable"));
        // The stored reset date is the fixed noon that checkReset was given, not the real time.
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 15, 12, 0).getTimeInMillis(), prefs.getLong("lastResetDate", 0));
        assertEquals("DataBase Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetOfferFollowsSwitchRowsDaysWeekdayAndRowDate() {
        String earlier = "2024-06-08 12:00:00";
        // Taken together, these cases show an offer only when the switch is on, at least five full
        // days have passed since the last reset, the day is Friday, Saturday or Sunday, and the
        // table holds a row dated before today. Saturday with 5 × DAY is the passing base case,
        // and each line changes one condition.
        assertTrue(resume(14, 5 * DAY, earlier, true) != null); // Friday
        assertTrue(resume(16, 9 * DAY, earlier, true) != null); // Sunday
        assertTrue(resume(13, 5 * DAY, earlier, true) == null); // Thursday
        assertTrue(resume(17, 5 * DAY, earlier, true) == null); // Monday
        assertTrue(resume(15, 5 * DAY - 1, earlier, true) == null); // under five days
        assertTrue(resume(15, 5 * DAY, "2024-06-15 10:00:00", true) == null); // row from today
        assertTrue(resume(15, 5 * DAY, null, true) == null); // no rows
        assertTrue(resume(15, 5 * DAY, earlier, false) == null); // switched off
    }

    @Test
    public void importReadsScansFileIntoScannerTable() throws Exception {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "parkrun Data");
        dir.mkdirs();
        // The file sits in the "parkrun Data" folder under external storage, which is where
        // populateDB is expected to look.
        FileOutputStream out = new FileOutputStream(new File(dir, "parkrun_barcode_13012018122447.txt"));
        // The content mixes cases: a UTF-8 byte order mark, a header line, a dd/MM/yyyy stamp, a
        // stamp that is not a date, an empty athlete id and a stamp with milliseconds.
        out.write(("\uFEFFA123,P0001,2018-01-13 12:24:47\nheader line\nA456,P0002,13/01/2018 12:25:00\n"
                + "A789,P0003,not a date\n,P0004,2018-01-13 12:26:01.000\n").getBytes("UTF-8"));
        out.close();
        new ImportData().populateDB(menu);
        // Traced: the byte order mark is stripped so A123 gives 123, and the header and "not a
        // date" lines are skipped. 13/01/2018 is rewritten as 2018-01-13, the empty id becomes 0
        // with P0004 becoming 4, and ".000" is dropped.
        assertEquals("123,1,2018-01-13 12:24:47;456,2,2018-01-13 12:25:00;0,4,2018-01-13 12:26:01;",
                query("SELECT athlete_id, athlete_position, time_stamp FROM scannerTable ORDER BY _id"));
    }
}
