/*
 * Robolectric tests that drive the token entry screen and the results screen from MainMenu, then
 * check what they leave in the app's SQLite database "parkrundb", in shared preferences, in files
 * under external storage and in started intents. start() builds a fresh MainMenu for each test.
 * Entries are made with submit() on TokenSupport first, and results() opens ResultsView afterwards
 * so it reads rows that are already stored. table() and shown() turn the stored rows and the
 * visible list rows into compact strings, so a whole state can be compared in one assertion.
 */
package com.bramevan.parkrunutilities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    MainMenu menu;
    /**
     * Formatted once when the test object is built; file() and the expected file names use it to
     * find the dated output folder, so a run is assumed to stay within one day.
     */
    String today = DateFormat.format("yyyyMMdd", new Date()).toString();

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots statically; each test has a new external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection must unlock it; clearing it before any
        // activity is built makes the first FileProvider lookup in this test build its roots from
        // the current storage folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Granted before MainMenu is built, so screens that check camera or storage permissions
        // find them already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes MainMenu through create, start and resume, so its buttons are wired before
        // open() clicks them.
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    <T extends Activity> T open(int button, Class<T> screen) {
        // open() clicks a MainMenu button, takes the intent MainMenu started and builds the target
        // screen from that same intent, so any extras it carries reach the screen.
        menu.findViewById(button).performClick();
        Intent i = shadowOf(menu).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest maps the intent to the
        // expected screen, so a button that starts another screen fails here.
        assertEquals(screen.getName(), menu.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    TokenSupport entry() { return open(R.id.b_menu_tsupport, TokenSupport.class); }

    ResultsView results() { return open(R.id.b_menu_files, ResultsView.class); }

    static void set(View v, int id, String s) { ((EditText) v.findViewById(id)).setText(s); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Each click is followed by idle(), so dialogs, toasts and list refreshes posted by the
     * handler are done before the next assertion.
     */
    static void click(View v, int id) { v.findViewById(id).performClick(); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Fills position and athlete, and the note only when one is given; tests that pass a note
     * first toggle tb_fts_detail. A null note leaves the note field as it is.
     */
    static void submit(TokenSupport t, String pos, String ath, String note) {
        View v = t.getWindow().getDecorView();
        set(v, R.id.et_fts_position, pos);
        set(v, R.id.et_fts_athlete, ath);
        if (note != null) set(v, R.id.et_fts_note, note);
        click(v, R.id.b_fts_submit);
    }

    static void yes() {
        // Precondition: the step before must have shown a dialog; its positive button confirms,
        // and idle() lets the confirmed action finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /** scannerTable as "position,athlete,note,selected;" in _id order. */
    String table() {
        // Opens the app's database by the same name the screens use, so this reads exactly what
        // they wrote.
        SQLiteDatabase db = menu.openOrCreateDatabase("parkrundb", 0, null);
        // Ordering by _id gives insertion order regardless of any sort on screen. An entry with
        // position 7, athlete 1234 and no note reads back as "7,1234,-,0;".
        Cursor c = db.rawQuery("SELECT athlete_position, athlete_id, note, selected FROM scannerTable ORDER BY _id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) + ";");
        db.close();
        return s.toString();
    }

    /** The list's rows after a layout pass. */
    static ListView list(ResultsView r) {
        // Pending adapter updates are run first. ListView only creates child views during layout,
        // which Robolectric does not run on its own, so a fixed 480 by 2000 pass is forced; 2000
        // is tall enough that every row in these tests gets a child view.
        idle();
        ListView l = r.findViewById(R.id.listViewBarcodes);
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 2000);
        return l;
    }

    /**
     * Builds "P0003 A99;" for each laid-out row in on-screen order, so the display format and the
     * sort order are checked together.
     */
    static String shown(ResultsView r) {
        ListView l = list(r);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++)
            s.append(text(l.getChildAt(i), R.id.textViewPosition) + " " + text(l.getChildAt(i), R.id.textViewAthlete) + ";");
        return s.toString();
    }

    String file(String name) throws Exception {
        // Saved files are read from "parkrun Data/<today>/" under external storage.
        File f = new File(Environment.getExternalStorageDirectory(), "parkrun Data/" + today + "/" + name);
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void tokenSupportStoresEntriesAndClears() {
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        // An entry made without a note is stored with "-" as its note and 0 as selected.
        assertEquals("7,1234,-,0;", table());
        assertEquals("Number of Records: 1", text(t.getWindow().getDecorView(), R.id.tvNRecords));
        assertEquals("", text(t.getWindow().getDecorView(), R.id.et_fts_position));
        assertEquals("", text(t.getWindow().getDecorView(), R.id.et_fts_athlete));
        click(t.getWindow().getDecorView(), R.id.tb_fts_detail);
        // With the detail toggle on, an empty athlete is accepted and stored as 0, alongside the
        // note.
        submit(t, "12", "", "late");
        assertEquals("7,1234,-,0;12,0,late,0;", table());
        assertEquals("Number of Records: 2", text(t.getWindow().getDecorView(), R.id.tvNRecords));
        shadowOf(t).clickMenuItem(R.id.cleardb);
        // Choosing clear only asks for confirmation; the table stays unchanged until yes()
        // confirms.
        assertEquals("7,1234,-,0;12,0,late,0;", table());
        yes();
        assertEquals("", table());
        assertEquals("Number of Records: 0", text(t.getWindow().getDecorView(), R.id.tvNRecords));
    }

    @Test
    public void tokenSupportRefusesMissingFields() {
        TokenSupport t = entry();
        // Each refused submit leaves a toast and stores nothing, as the final empty table shows.
        submit(t, "", "1234", null);
        assertEquals("A Position and an Athlete Number must be completed before submitting", ShadowToast.getTextOfLatestToast());
        submit(t, "7", "", null);
        assertEquals("A Position and an Athlete Number must be completed before submitting", ShadowToast.getTextOfLatestToast());
        click(t.getWindow().getDecorView(), R.id.tb_fts_detail);
        submit(t, "", "", "late");
        assertEquals("At least a Position Number must be completed before submitting", ShadowToast.getTextOfLatestToast());
        assertEquals("", table());
    }

    @Test
    public void resultsListSortsAndSelects() {
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        submit(t, "3", "99", null);
        submit(t, "12", "500", null);
        SQLiteDatabase db = menu.openOrCreateDatabase("parkrundb", 0, null);
        // Sets each row's time stamp day to 4 minus its _id: _id 1 gets day 3 and _id 3 gets day
        // 1, so time order is the reverse of insertion order and differs from position order.
        db.execSQL("UPDATE scannerTable SET time_stamp = '2024-05-0' || (4 - _id) || ' 10:00:00'");
        db.close();
        ResultsView r = results();
        // The list first shows rows in ascending position order, 3, 7, 12.
        assertEquals("P0003 A99;P0007 A1234;P0012 A500;", shown(r));
        // A second click on the same title reverses its order. Title 0 gives positions descending;
        // title 1 gives athletes ascending (99, 500, 1234 is 3, 12, 7), then descending; title 2
        // gives times ascending (day 1, 2, 3 is 12, 3, 7), then descending.
        int[] titles = {R.id.layoutTitle0, R.id.layoutTitle1, R.id.layoutTitle1, R.id.layoutTitle2, R.id.layoutTitle2};
        String[] orders = {"12,7,3", "3,12,7", "7,12,3", "12,3,7", "7,3,12"};
        for (int i = 0; i < titles.length; i++) {
            click(r.getWindow().getDecorView(), titles[i]);
            // The regex reduces "P0003 A99;" to "3," and then drops the trailing comma, leaving
            // only the position order.
            assertEquals(orders[i], shown(r).replaceAll("P0*(\\d+) A\\d+;", "$1,").replaceAll(",$", ""));
        }
        ListView l = list(r);
        // After the last sort (7, 3, 12), child 1 is position 3 with athlete 99. Clicking sets its
        // selected flag to 1 and colours it pr_orange; clicking it again sets the flag back to 0.
        l.performItemClick(l.getChildAt(1), 1, 0);
        assertEquals("7,1234,-,0;3,99,-,1;12,500,-,0;", table());
        assertEquals(r.getResources().getColor(R.color.pr_orange),
                ((android.graphics.drawable.ColorDrawable) l.getChildAt(1).getBackground()).getColor());
        l.performItemClick(l.getChildAt(1), 1, 0);
        assertEquals("7,1234,-,0;3,99,-,0;12,500,-,0;", table());
    }

    @Test
    public void resultsRowEditCrossAndDelete() {
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        submit(t, "3", "99", null);
        ResultsView r = results();
        // In the default order (3, 7), child 1 is the first entry, position 7; the confirmed edit
        // rewrites that stored row in place, and the list re-sorts to 3, 8.
        View row = list(r).getChildAt(1);
        click(row, R.id.imageViewEdit);
        assertEquals(View.VISIBLE, row.findViewById(R.id.editableLayout).getVisibility());
        set(row, R.id.et_results_position, "8");
        set(row, R.id.et_results_athlete, "4321");
        click(row, R.id.tickButton);
        yes();
        assertEquals("8,4321,-,0;3,99,-,0;", table());
        assertEquals("P0003 A99;P0008 A4321;", shown(r));
        // Child 0 is now position 3. The cross closes its editor without saving, and delete needs
        // a long click followed by confirmation.
        row = list(r).getChildAt(0);
        click(row, R.id.imageViewEdit);
        click(row, R.id.crossButton);
        assertEquals(View.GONE, row.findViewById(R.id.editableLayout).getVisibility());
        row.findViewById(R.id.deleteResultButton).performLongClick();
        idle();
        yes();
        assertEquals("8,4321,-,0;", table());
        assertEquals("P0008 A4321;", shown(r));
    }

    /** Text typed in one of two rows open for editing is kept as that row's draft. */
    @Test
    public void resultsEditDraftBelongsToTheRowTypedIn() {
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        submit(t, "3", "99", null);
        ListView l = list(results());
        // Both rows are opened before typing, so a draft stored under the wrong row would show up
        // here.
        click(l.getChildAt(0), R.id.imageViewEdit);
        click(l.getChildAt(1), R.id.imageViewEdit);
        set(l.getChildAt(0), R.id.et_results_position, "4");
        SharedPreferences drafts = PreferenceManager.getDefaultSharedPreferences(menu);
        // Row 0 shows position 3, the second entry, with _id 2. Its draft is stored as
        // "position2", so the key follows the stored row, not the list index.
        assertEquals("4", drafts.getString("position2", ""));
        assertFalse(drafts.contains("position1"));
    }

    /** A position is required, an athlete can't be cleared, no change toasts; a row without athlete takes a new position. */
    @Test
    public void resultsEditRules() {
        // Stores one complete entry, 7 with 1234, and one without an athlete, 5 with a note; the
        // list then shows 5 above 7.
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        click(t.getWindow().getDecorView(), R.id.tb_fts_detail);
        submit(t, "5", "", "late");
        ResultsView r = results();
        // Child 1 is the complete entry 7 with 1234. Each case is refused with a toast; "0007"
        // counts as no change from 7, so positions are compared by number, not text.
        View row = list(r).getChildAt(1);
        click(row, R.id.imageViewEdit);
        String[][] cases = {{"", "1234", "A position must be assigned"},
                {"7", "", "The original entry had an athlete assigned to this position, if you want to remove the athlete from the position, delete the entire row"},
                {"0007", "1234", "No Changes have been made"}};
        for (String[] c : cases) {
            set(row, R.id.et_results_position, c[0]);
            set(row, R.id.et_results_athlete, c[1]);
            click(row, R.id.tickButton);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused edits reached the confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Child 0 is the entry without an athlete; changing its position to 6 is accepted after
        // confirmation, and it is shown with "-" in place of an athlete.
        row = list(r).getChildAt(0);
        click(row, R.id.imageViewEdit);
        set(row, R.id.et_results_position, "6");
        click(row, R.id.tickButton);
        yes();
        assertEquals("7,1234,-,0;6,0,late,0;", table());
        assertEquals("P0006 -;P0007 A1234;", shown(r));
    }

    /** Only rows with both position and athlete reach the file. */
    @Test
    public void resultsSaveWritesCompleteRows() throws Exception {
        // Stores 7 with 1234, 5 with no athlete, and 9 with 42 and an empty note.
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        click(t.getWindow().getDecorView(), R.id.tb_fts_detail);
        submit(t, "5", "", "late");
        submit(t, "9", "42", "");
        click(results().getWindow().getDecorView(), R.id.bSaveFile);
        assertEquals("File Saved", ShadowToast.getTextOfLatestToast());
        // Only the two rows with an athlete are written, each as "A<athlete>,P<four-digit
        // position>,<time stamp>" ending in CRLF; the row for position 5 is left out.
        assertTrue(file("Barcode_" + today + ".txt").matches(
                "A1234,P0007,\\d\\d/\\d\\d/\\d{4} [\\d:]{8}\r\nA42,P0009,[^\r]*\r\n"));
    }

    @Test
    public void resultsEmailAndShareSendTheFile() throws Exception {
        // The event name and default address saved here feed the subject lines and the recipient
        // list.
        PreferenceManager.getDefaultSharedPreferences(menu).edit()
                .putString("name", "Park").putString("defaultEmail", "rd@park.example").commit();
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        click(t.getWindow().getDecorView(), R.id.tb_fts_detail);
        submit(t, "5", "", "late");
        ResultsView r = results();
        click(r.getWindow().getDecorView(), R.id.bEmail);
        // The email intent is taken before the share click, because each getNextStartedActivity()
        // call removes the intent it returns.
        Intent e = shadowOf(r).getNextStartedActivity();
        shadowOf(r).clickMenuItem(R.id.results_share);
        Intent c = shadowOf(r).getNextStartedActivity();
        // Share wraps its send intent in a chooser; the inner ACTION_SEND intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
        String name = "Barcode_" + today + ".txt";
        assertEquals("Park parkrun barcodes " + DateFormat.format("EEEE d MMMM yyyy ", new Date()),
                e.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Park_" + name, s.getStringExtra(Intent.EXTRA_SUBJECT));
        // Both intents attach the saved file through the app's FileProvider, address the saved
        // default email, and put in the body only the row without an athlete (with its note) and
        // the help text, not the complete row's athlete 1234.
        for (Intent i : new Intent[] {e, s}) {
            assertEquals(Intent.ACTION_SEND, i.getAction());
            Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.bramevan.parkrunutilities.fileprovider", u.getAuthority());
            assertEquals(file(name), new String(r.getContentResolver().openInputStream(u).readAllBytes()));
            assertArrayEquals(new String[] {"rd@park.example"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
            String body = i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
            assertTrue(body, body.matches("(?s).*P0005, -, [^,]*, Note: late.*Help documentation.*"));
            assertFalse(body, body.contains("1234"));
        }
    }

    /** FileOut.email attaches the saved file as a Uri that the mail app can read. */
    @Test
    public void fileOutEmailAttachesTheSavedFile() throws Exception {
        // FileOut is used directly: saveOutputFile() writes the text, and email() must then attach
        // a Uri that reads back exactly those bytes.
        FileOut out = Robolectric.buildActivity(FileOut.class).setup().get();
        out.saveOutputFile("parkrun Data/" + today + "/", "Barcode_" + today + ".txt", "A1,P0001\r\n");
        out.email("parkrun Data/" + today + "/", "Barcode_" + today + ".txt", "");
        Uri u = shadowOf(out).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("A1,P0001\r\n", new String(out.getContentResolver().openInputStream(u).readAllBytes()));
    }

    @Test
    public void resultsClearWritesBackupThenEmpties() throws Exception {
        TokenSupport t = entry();
        submit(t, "7", "1234", null);
        ResultsView r = results();
        // Clearing from the results screen first writes a "_backup" file holding the stored rows,
        // records "lastResetDate", and then empties both the table and the list.
        shadowOf(r).clickMenuItem(R.id.cleardb);
        yes();
        assertEquals("", table());
        assertTrue(file("Barcode_" + today + "_backup.txt").startsWith("A1234,P0007,"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(menu).contains("lastResetDate"));
        assertEquals("", shown(r));
        click(r.getWindow().getDecorView(), R.id.bSaveFile);
        assertEquals("There is no data to Save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsWithNoDataToast() {
        // With nothing stored, save, email and share each toast, no activity is started and no
        // output folder is created.
        ResultsView r = results();
        View v = r.getWindow().getDecorView();
        click(v, R.id.bSaveFile);
        assertEquals("There is no data to Save", ShadowToast.getTextOfLatestToast());
        click(v, R.id.bEmail);
        assertEquals("There is no data to Email", ShadowToast.getTextOfLatestToast());
        shadowOf(r).clickMenuItem(R.id.results_share);
        assertEquals("There is no data to Send", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(r).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "parkrun Data").exists());
    }
}
