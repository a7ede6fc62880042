/*
 * Exercises the Processing screen end to end: compiling either the scanner table or picked result
 * files, applying the recycled-token count and the highest token issued, and writing the log. It
 * also covers sharing the compiled file and its log, and emptying the processing table when the
 * screen is destroyed. Each test opens Processing from a fresh MainMenu and chooses the source in
 * its first dialog. It then fills both fields and taps the compile button, and, for files, answers
 * the picker with content URIs. The default zone is fixed to GMT+02:00 for each test and restored
 * afterwards, because scanner times are shown in local time.
 */
package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    private final TimeZone zone = TimeZone.getDefault();
    private MainMenu menu;

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots statically; each test has a new external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // With this zone, a scan stored as 09:20:00 is shown as 11:20:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * As the tests below use it, BUTTON_POSITIVE selects the scanner table and BUTTON_NEGATIVE
     * selects importing files.
     */
    private ActivityController<Processing> open(int source) {
        shadowOf(menu).clickMenuItem(R.id.processing);
        ActivityController<Processing> c =
                Robolectric.buildActivity(Processing.class, shadowOf(menu).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(source).performClick();
        // Idling lets the work started by the button finish before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Sets the recycled-token count and the highest token, then taps compile. With files as the
     * source, this tap opens the picker that pick answers.
     */
    private static void run(Processing p, String recycled, String highest) {
        ((TextView) p.findViewById(R.id.recycledTokens)).setText(recycled);
        ((TextView) p.findViewById(R.id.highestToken)).setText(highest);
        p.findViewById(R.id.buttonSimple).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the file picker with the given files ("name", "content", ...) as content URIs. */
    private static void pick(Processing p, String... files) throws Exception {
        Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = null;
        // Arguments come in pairs. Each file is written under external storage and shared through
        // the app's FileProvider.
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(Environment.getExternalStorageDirectory(), files[i]);
            Files.write(f.toPath(), files[i + 1].getBytes("UTF-8"));
            Uri uri = FileProvider.getUriForFile(p, "com.bramevan.parkrunutilities.fileprovider", f);
            // getData ends up holding the last URI. ClipData is attached only when there are two
            // or more files (more than two arguments), so a single file arrives through getData
            // alone.
            result.setData(uri);
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        if (files.length > 2) result.setClipData(clip);
        shadowOf(p).receiveResult(picker, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(Processing p) {
        ListView list = p.findViewById(R.id.listViewProcessing);
        String s = "";
        // Each row is rendered through the adapter and read back as "position,athlete,stamp;".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            s += ((TextView) v.findViewById(R.id.textViewPosition)).getText() + ","
                    + ((TextView) v.findViewById(R.id.textViewAthlete)).getText() + ","
                    + ((TextView) v.findViewById(R.id.textViewTimeStamp)).getText() + ";";
        }
        return s;
    }

    private static void scans(String... rows) {
        SqlDatabase db = new SqlDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // Every row gets the note "-" and selected 0.
        for (int i = 0; i < rows.length; i += 3) db.massEntry(rows[i], rows[i + 1], rows[i + 2], "-", 0);
        db.close();
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(part + " in " + text, text.contains(part));
    }

    @Test
    public void scannerDataIsCompiledAndListed() {
        // The data holds A2 scanned twice at P0002, A4 at P0001 after A1 already took it, and a
        // scan at P0004 with no athlete.
        scans("A1", "P0001", "2024-06-01 09:20:00", "A2", "P0002", "2024-06-01 09:21:00",
                "A2", "P0002", "2024-06-01 09:21:30", "A3", "P0003", "2024-06-01 09:22:00",
                "A4", "P0001", "2024-06-01 09:30:00", "-", "P0004", "2024-06-01 09:31:00");
        Processing p = open(DialogInterface.BUTTON_POSITIVE).get();
        // With the highest token left empty, compiling stops with a toast and lists nothing.
        run(p, "3", "");
        assertEquals("'Number of Highest Token' is required.", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows(p));
        // With 3 recycled tokens and highest 100, A4's later P0001 becomes P0101 (100 + 1). The
        // repeat A2 scan goes to the log's SCANS section, and P0004 with no athlete goes to
        // MISSING and is left out of the list.
        run(p, "3", "100");
        // UTC scan times shown in the zone GMT+02:00
        assertEquals("P0001,A1,01/06/2024 11:20:00;P0002,A2,01/06/2024 11:21:00;"
                + "P0003,A3,01/06/2024 11:22:00;P0101,A4,01/06/2024 11:30:00;", rows(p));
        // Log lines use yyyy-MM-dd in local time, while the list uses dd/MM/yyyy.
        assertHas(p.log.toString(), "Number of tokens recycled: 3", "Highest token Issued: 100",
                "MISSING:***\r\n,P0004,2024-06-01 11:31:00",
                "SCANS:***\r\n//Original Line: P0002,A2,2024-06-01 11:21:30",
                "Position P0001 updated to P101 //Original Line: P0001,A4,2024-06-01 11:30:00");
        // The share item appears only once something has been compiled.
        assertTrue(shadowOf(p).getOptionsMenu().findItem(R.id.processing_share).isVisible());
    }

    @Test
    public void importedFilesAreCompiledAndListed() throws Exception {
        Processing p = open(DialogInterface.BUTTON_NEGATIVE).get();
        run(p, "3", "100");
        // File stamps are used as written, with no zone shift: 10:20:00 shows as 10:20:00. The
        // byte order mark and CRLF endings in phone1 are accepted.
        pick(p, "phone1.txt", "\uFEFFA1,P0001,2024-06-01 10:20:00\r\nA2,P0002,2024-06-01 10:21:00\r\n"
                        + "A2,P0002,2024-06-01 10:21:30\r\n",
                "phone2.txt", "A3,P0003,01/06/2024 10:22:00\nA4,P0001,01/06/2024 10:30:00\n"
                        + ",P0004,01/06/2024 10:31:00\nA5;P0005;01/06/2024 10:32:00\n");
        // The semicolon-separated A5 line is the one counted as incorrectly formatted.
        assertEquals("P0001,A1,01/06/2024 10:20:00;P0002,A2,01/06/2024 10:21:00;"
                + "P0003,A3,01/06/2024 10:22:00;P0101,A4,01/06/2024 10:30:00;", rows(p));
        assertHas(p.log.toString(), "1 result line(s) were incorrectly formatted",
                "FILES WERE PROCESSED:***\r\nphone1.txt\r\nphone2.txt", ",P0004,2024-06-01 10:31:00",
                "//Original Line: P0002,A2,2024-06-01 10:21:30", "Position P0001 updated to P101");
    }

    @Test
    public void shareSavesAndSendsBothFilesThenDestroyEmptiesTable() throws Exception {
        ActivityController<Processing> c = open(DialogInterface.BUTTON_NEGATIVE);
        Processing p = c.get();
        run(p, "0", "0");
        pick(p, "one.txt", "A7,P0001,2024-06-01 10:20:00\n");
        shadowOf(p).clickMenuItem(R.id.processing_share);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The folder and both file names come from getDate; the log is sent first and the compiled
        // file second, both as file URIs.
        String name = "parkrun Data/" + p.getDate() + "/Compile_" + p.getDate();
        File dir = Environment.getExternalStorageDirectory();
        ArrayList<Uri> sent = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("file://" + dir + "/" + name + "_log.txt"), sent.get(0));
        assertEquals(Uri.parse("file://" + dir + "/" + name + ".txt"), sent.get(1));
        // Compiled lines are written as athlete,position,dd/MM/yyyy HH:mm:ss with CRLF endings.
        assertEquals("A7,P0001,01/06/2024 10:20:00\r\n",
                new String(Files.readAllBytes(new File(dir, name + ".txt").toPath())));
        assertEquals(p.log.toString(),
                new String(Files.readAllBytes(new File(dir, name + "_log.txt").toPath())));

        // A second compile whose picker is cancelled leaves nothing to send, so share shows a
        // toast instead of the chooser.
        p.findViewById(R.id.buttonSimple).performClick();
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        shadowOf(p).clickMenuItem(R.id.processing_share);
        assertEquals("There is no data to Send", ShadowToast.getTextOfLatestToast());

        run(p, "0", "0");
        pick(p, "one.txt", "A7,P0001,2024-06-01 10:20:00\n");
        // Destroying the screen must empty the processing table, as the zero-row check below
        // shows.
        c.pause().stop().destroy();
        SqlDatabaseProcessing db = new SqlDatabaseProcessing(menu);
        db.open();
        assertEquals(0, db.returnDataTable(0).size());
        db.close();
    }

    @Test
    public void updatePositionsDeletesDuplicatesShiftsLateRecycledTokensAndOmitsIncompleteRows() {
        SqlDatabaseProcessing db = new SqlDatabaseProcessing(open(DialogInterface.BUTTON_POSITIVE).get());
        db.open();
        // Rows are listed as athlete, position and time, with the date added in the loop below.
        String[] r = {"A1", "P0001", "10:00:00", "A1", "P0001", "10:00:10", "A2", "P0002", "10:01:00",
                "A7", "P0002", "10:01:30", "A3", "P0003", "10:02:00", "A8", "P0002", "10:06:59",
                "A5", "P0003", "10:07:01", "A9", "P0001", "10:30:00", "A4", "P0004", "10:40:00",
                "-", "P0005", "10:41:00", "A6", "-", "10:42:00"};
        for (int i = 0; i < r.length; i += 3) db.massEntry(r[i], r[i + 1], "2024-06-01 " + r[i + 2], 0);
        // Traced with 3 recycled and highest 100: A1's repeat at 10:00:10 is deleted as a
        // duplicate scan, and A9's late P0001 becomes P0101. A8 at 10:06:59 keeps P0002 while A5
        // at 10:07:01 becomes P0103, so these two stamps sit on either side of the point where a
        // recycled token is shifted. P0004 is above 3 and stays unchanged, and the rows with "-"
        // go to MISSING.
        String log = db.updatePositions(3, 100).toString();
        ArrayList<String> rows = new ArrayList<>();
        // Keys are position then athlete. They are sorted because the row order is not part of
        // what is checked.
        for (String[] row : db.returnDataTable(0)) rows.add(row[2] + row[1]);
        db.close();
        Collections.sort(rows);
        assertEquals("[P0001A1, P0002A2, P0002A7, P0002A8, P0003A3, P0004A4, P0101A9, P0103A5]",
                rows.toString());
        assertHas(log, "MISSING:***\r\nA6,,2024-06-01 10:42:00\r\n,P0005,2024-06-01 10:41:00\r\n\r\n",
                "SCANS:***\r\n//Original Line: P0001,A1,2024-06-01 10:00:10\r\n\r\n",
                "TOKENS:***\r\nPosition P0001 updated to P101 //Original Line: P0001,A9,2024-06-01 10:30:00\r\n"
                        + "Position P0003 updated to P103 //Original Line: P0003,A5,2024-06-01 10:07:01\r\n");
    }

    /** A stamp too short for its date form is a format error, and the lines after it still import. */
    @Test
    public void importSkipsShortStampsAndReadsOn() throws Exception {
        Processing p = open(DialogInterface.BUTTON_NEGATIVE).get();
        run(p, "0", "0");
        // "1/6", "2024-06-01" and "01/06/2024" are each too short for a full stamp and count as
        // three errors; only A4 is imported.
        pick(p, "short.txt", "A1,P0001,1/6\nA2,P0002,2024-06-01\nA3,P0003,01/06/2024\nA4,P0004,2024-06-01 10:00:00\n");
        assertEquals("P0004,A4,01/06/2024 10:00:00;", rows(p));
        assertHas(p.log.toString(), "3 result line(s) were incorrectly formatted");
    }

    @Test
    public void importCountsBadlyFormattedLines() throws Exception {
        Processing p = open(DialogInterface.BUTTON_NEGATIVE).get();
        run(p, "1", "10");
        // Every line fails: a missing stamp, dots as separators, empty fields, an empty line, and
        // single-digit day and month. So all five are counted, nothing is listed, and a toast
        // reports the format error.
        pick(p, "bad.txt", "A1,P0001\nA2,P0002,2024.06.01 10:00:00\nA3,,\n\nA4,P0004,1/6/2024 10:00:00\n");
        assertEquals("File is incorrectly formatted", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows(p));
        assertHas(p.log.toString(), "5 result line(s) were incorrectly formatted and not imported\r\n"
                + "\r\n***THE FOLLOWING FILE WAS PROCESSED:***\r\nbad.txt\r\n");
    }
}
