/*
 * Runs Dropbox sign-in, upload and failure flows end to end against a DropboxApiServer that is
 * started before each test and stopped after it. Each test builds MainMenu with camera and storage
 * permission granted and reaches the Dropbox screens the way a user would: through the Preferences
 * entry, or through the Results screen's Dropbox button. The shared state under test is the
 * default preferences keys "access-token" and "dbxAccount", plus the files the server records.
 * waitFor keeps the main looper running until the asynchronous work shows a toast or finishes the
 * activity.
 */
package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.ListAdapter;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    DropboxApiServer dropbox;
    MainMenu menu;
    SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // The field is static, so without this reset a result left by the previous test would
        // still be there when DropboxSetup resumes in this one.
        AuthActivity.result = null; // a sign-in result of an earlier test
        dropbox = new DropboxApiServer();
        // The grants come before MainMenu is built, so its setup already finds both permissions
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(menu);
    }

    @After
    public void stop() {
        dropbox.stop();
    }

    @Test
    public void preferencesDropboxEntrySignsInAndStoresAccountName() {
        shadowOf(menu).clickMenuItem(R.id.preferences);
        Prefs screen = Robolectric.buildActivity(Prefs.class, shadowOf(menu).getNextStartedActivity())
                .setup().get();
        // Finds the list row that shows the dbxAccount preference and clicks it by position, as a
        // tap would; that click is expected to start DropboxSetup.
        ListAdapter entries = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i) == screen.findPreference("dbxAccount")) {
                screen.getListView().performItemClick(null, i, i);
            }
        }
        ActivityController<DropboxSetup> setup = Robolectric.buildActivity(DropboxSetup.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        String token = DropboxSignIn.signIn(setup.get(), dropbox, "Alex Runner");
        // The pause/resume cycle is the return to DropboxSetup after signing in; the token and
        // account name are expected to be stored only after this.
        setup.pause().resume();
        // The account name may arrive only after later looper work, so the assertions wait until
        // DropboxSetup finishes or shows a toast.
        waitFor(setup.get());
        assertEquals(token, prefs.getString("access-token", ""));
        assertEquals("Alex Runner", prefs.getString("dbxAccount", ""));
        assertTrue(setup.get().isFinishing());
    }

    @Test
    public void dropboxButtonUploadsSavedFileToDayFolder() throws Exception {
        // A token the server issued, so the Dropbox button uploads straight away and does not open
        // DropboxSetup.
        prefs.edit().putString("access-token", dropbox.issueToken("Alex Runner")).apply();
        waitFor(clickDropbox());
        // On 15 June 2024, for example, the saved file is "parkrun
        // Data/20240615/Barcode_20240615.txt" and the upload path is
        // "/20240615/Barcode_20240615.txt", with identical bytes.
        String today = (String) DateFormat.format("yyyyMMdd", new Date());
        File saved = new File(Environment.getExternalStorageDirectory(),
                "parkrun Data/" + today + "/Barcode_" + today + ".txt");
        assertArrayEquals(Files.readAllBytes(saved.toPath()),
                dropbox.files.get("/" + today + "/Barcode_" + today + ".txt"));
        assertEquals("File uploaded successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropboxButtonWithoutTokenOpensSetupWhoseCancelResetsAccount() {
        // A real name is stored first, so the test can see cancelling replace it with the
        // placeholder text and remove any token.
        prefs.edit().putString("dbxAccount", "Alex Runner").apply();
        ResultsView results = clickDropbox();
        Intent next = shadowOf(results).getNextStartedActivity();
        assertEquals(DropboxSetup.class.getName(), next.getComponent().getClassName());
        ActivityController<DropboxSetup> setup = Robolectric.buildActivity(DropboxSetup.class, next)
                .setup();
        DropboxSignIn.cancel(setup.get());
        setup.pause().resume();
        assertEquals("User cancelled Dropbox authorisation", ShadowToast.getTextOfLatestToast());
        assertEquals("Select to define Dropbox account", prefs.getString("dbxAccount", ""));
        assertFalse(prefs.contains("access-token"));
        assertTrue(setup.get().isFinishing());
    }

    @Test
    public void refusedUploadToastsFailure() {
        // The server never issued this token, so it refuses the upload, stores no file, and the
        // failure toast is shown.
        prefs.edit().putString("access-token", "revoked").apply();
        waitFor(clickDropbox());
        assertTrue(dropbox.files.isEmpty());
        assertEquals("Connection to Dropbox has been made but the file cannot be uploaded, "
                + "try re-authorising via Preferences", ShadowToast.getTextOfLatestToast());
    }

    /** Stores a scanned pair, opens Results from the main menu and taps its Dropbox button. */
    private ResultsView clickDropbox() {
        // One scanned row is stored so the Results screen has data to save and upload.
        SqlDatabase db = new SqlDatabase(menu).open();
        db.createEntryNew("A1234567", "P0012", "", 0);
        db.close();
        menu.findViewById(R.id.b_menu_files).performClick();
        ResultsView results = Robolectric.buildActivity(ResultsView.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        results.findViewById(R.id.bDropBoxFile).performClick();
        return results;
    }

    /** Idles the main looper until a toast shows or the activity finishes (10 s at most). */
    private static void waitFor(Activity activity) {
        // 1000 passes of about 10 ms each bound the wait at roughly 10 s. shownToastCount covers
        // every toast shown so far in the test, so once any toast has appeared the loop stops at
        // once.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause between idles gives work running on other threads time to post its results
            // to the main looper. An interrupt ends the wait early.
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }
}
