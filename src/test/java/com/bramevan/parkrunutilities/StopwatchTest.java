/*
 * Opens the stopwatch through the main menu's button, records two split times, stops it, and
 * records once more after stopping. It then checks the rows stored in the times table of the
 * parkrundb database and the entries in the on-screen list. Idling Robolectric's main looper
 * advances its clock, which sets the times the stopwatch reads.
 */
package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    @Test
    public void startRecordTwiceStopStoresAndListsTimes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.b_menu_stopwatch).performClick();
        // The stopwatch is built from the intent the menu button actually started, so the menu's
        // navigation is tested too.
        Intent started = shadowOf(menu).getNextStartedActivity();
        Stopwatch sw = Robolectric.buildActivity(Stopwatch.class, started).setup().get();

        sw.findViewById(R.id.b_sw_start).performClick();
        // Three seconds after start, so the first record should read 00:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sw.findViewById(R.id.b_sw_record).performClick();
        // 3 + 62 = 65 seconds since start, expected as 00:01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        sw.findViewById(R.id.b_sw_record).performClick();
        sw.findViewById(R.id.b_sw_stop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only two rows are expected, so this record after stop must store nothing.
        sw.findViewById(R.id.b_sw_record).performClick();

        SQLiteDatabase db = sw.openOrCreateDatabase("parkrundb", 0, null);
        // Ordering by id keeps insert order, so positions appear as P0001 then P0002.
        Cursor c = db.rawQuery("SELECT athletePosition, athleteTime FROM times ORDER BY id", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(';');
        c.close();
        db.close();
        assertEquals("P0001 00:00:03;P0002 00:01:05;", rows.toString());

        ListView list = (ListView) sw.findViewById(R.id.lv_sw_times);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second record, and its text2 view holds its time.
        TextView time = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
        assertEquals("00:01:05", time.getText().toString());
    }
}
