/*
 * Robolectric tests for the preferences screen, the event picker Eventsparse, the default-event
 * dialog on MainMenu, and the incident and help screens. setUp starts a local EventsServer for
 * each test and points the static Eventsparse.url at it, so the picker downloads the server's
 * event list; tearDown stops that server. Screens are reached through MainMenu menu items:
 * started() checks that the next started intent resolves to the expected class, and open() builds
 * that screen from it. The picker loads its list off the main thread, so eventsShown() polls until
 * the expected count appears.
 */
package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SharedPreferences prefs;
    private EventsServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        server = new EventsServer();
        // The URL is a static field; setting it for each test also restores it after the test that
        // points it at a missing file.
        Eventsparse.url = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainMenu mainMenu(int item) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Passing 0 builds the menu without clicking any menu item.
        if (item != 0) shadowOf(menu).clickMenuItem(item);
        return menu;
    }

    private static Intent started(Activity from, Class<?> screen) {
        // Idles first so work posted by a click handler has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(),
                from.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        return started;
    }

    /** Starts the screen that the last started intent resolves to, as the system would. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    private static ListView eventsShown(Activity picker, int count) throws InterruptedException {
        ListView list = picker.findViewById(R.id.eventsList);
        // Polls up to 400 times at 25 ms, about ten seconds, until an adapter is set and holds the
        // expected count; the assertion after the loop reports the real count if not.
        for (int i = 0; i < 400 && (list.getAdapter() == null || list.getCount() != count); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getCount());
        return list;
    }

    /**
     * Depth-first search that returns the first view of the requested type, or null when none
     * exists.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static URLSpan link(TextView text) {
        // LinkMovementMethod is what makes the link clickable; the first URLSpan in the text is
        // returned, and text with no span fails on the array index.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0];
    }

    @Test
    public void preferencesShowSummariesAndOpenPickerAndDropbox() {
        prefs.edit().putString("name", "Riverside").commit();
        Prefs screen = open(mainMenu(R.id.preferences), Prefs.class);
        // The name summary shows the stored value, while defaultEmail, with nothing stored, shows
        // a fixed hint.
        assertEquals("Riverside", screen.findPreference("name").getSummary());
        assertEquals("Email to use to send data files",
                screen.findPreference("defaultEmail").getSummary());
        for (String key : new String[] {"scannerType", "enforceOrder", "cbVibrate", "cbSound",
                "cbResetDialogue", "cbResetBackup", "detailsOveride"}) {
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
        }
        // Changing a stored value while the screen is open updates its summary.
        prefs.edit().putString("scannerName", "Gate 2").commit();
        assertEquals("Gate 2", screen.findPreference("scannerName").getSummary());

        ListView list = screen.getListView();
        // Item 0 starts the event picker and item 3 starts DropboxSetup.
        list.performItemClick(null, 0, 0);
        started(screen, Eventsparse.class);
        list.performItemClick(null, 3, 0);
        started(screen, DropboxSetup.class);
    }

    @Test
    public void eventPickerFiltersShortNamesAndStoresTheTappedEvent() throws Exception {
        Prefs screen = open(mainMenu(R.id.preferences), Prefs.class);
        screen.getListView().performItemClick(null, 0, 0);
        Eventsparse picker = open(screen, Eventsparse.class);
        // The served list gives three rows, and row 1 reads "Hill Park".
        ListView list = eventsShown(picker, 3);
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Hill Park", row.getText().toString());

        SearchView search = find(picker.getWindow().getDecorView(), SearchView.class);
        // The query "hill" leaves one row. Tapping it stores the event's name, id and country
        // code, turns on enforceOrder, toasts, closes the picker and updates the name summary on
        // the preferences screen.
        search.setQuery("hill", false);
        list = eventsShown(picker, 1);
        list.performItemClick(null, 0, 0);
        assertEquals("Hill Park", prefs.getString("name", ""));
        assertEquals("hillpark", prefs.getString("eventID", ""));
        assertEquals("85", prefs.getString("countryCode", ""));
        assertTrue(prefs.getBoolean("enforceOrder", false));
        assertEquals("'Hill Park' set as default Event Name", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        assertEquals("Hill Park", screen.findPreference("name").getSummary());
    }

    @Test
    public void defaultEventDialogOpensThePickerWhichToastsWhenOffline() {
        MainMenu menu = mainMenu(0);
        menu.setUpEventDefaultDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The mobile network is set to disconnected before open() builds the picker, so the picker
        // sees no connection when it is created and toasts instead of loading.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, false));
        open(menu, Eventsparse.class);
        assertEquals("There is currently no internet connection, try again later",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerLoadsWithoutAMobileRadioAndToastsAFailedDownload() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info but connected WiFi the picker still loads all three events.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        eventsShown(Robolectric.buildActivity(Eventsparse.class).setup().get(), 3);

        // Requesting a file that does not exist must toast and leave the list without an adapter.
        Eventsparse.url = server.url().replace("events.json", "missing.json");
        Eventsparse picker = Robolectric.buildActivity(Eventsparse.class).setup().get();
        // Waits up to about ten seconds for the first toast, since the download fails off the main
        // thread.
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("The events list could not be loaded, try again later",
                ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) picker.findViewById(R.id.eventsList)).getAdapter());
    }

    @Test
    public void pickerSetsTheEventAddressUnlessAnotherAddressIsStored() throws Exception {
        // Each case stores a default email and then picks row 0: an empty address and one of
        // another event's form are replaced by row 0's event address, while any other address is
        // kept.
        String[][] cases = {{"", "riverside@parkrun.com"},
                {"hillpark@parkrun.com", "riverside@parkrun.com"},
                {"me@mail.example", "me@mail.example"}};
        for (String[] c : cases) {
            prefs.edit().putString("defaultEmail", c[0]).commit();
            Eventsparse picker = Robolectric.buildActivity(Eventsparse.class).setup().get();
            eventsShown(picker, 3).performItemClick(null, 0, 0);
            assertEquals(c[1], prefs.getString("defaultEmail", ""));
        }
        // Picking row 0 leaves enforceOrder false, while picking Hill Park in the filter test set
        // it true, so the flag follows the picked event.
        assertFalse(prefs.getBoolean("enforceOrder", false));
    }

    @Test
    public void incidentShowsLinksAndDialsTheNumber() {
        // The stored country code 85 decides which phone number the dial button uses.
        prefs.edit().putString("countryCode", "85").commit();
        Incident incident = open(mainMenu(R.id.incident), Incident.class);
        // Each of the two texts holds a clickable link, and clicking it starts an intent whose
        // data is that link's URL.
        for (int id : new int[] {R.id.ir_tv_01, R.id.ir_tv_02}) {
            TextView text = incident.findViewById(id);
            URLSpan link = link(text);
            link.onClick(text);
            assertEquals(link.getURL(), shadowOf(incident).getNextStartedActivity().getDataString());
        }
        incident.findViewById(R.id.ir_but_01).performClick();
        Intent dial = shadowOf(incident).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02000000000", dial.getDataString());
    }

    @Test
    public void helpShowsTheHelpPageLink() {
        Help help = open(mainMenu(R.id.help), Help.class);
        String url = link(find(help.findViewById(android.R.id.content), TextView.class)).getURL();
        // The help page link must also appear as an anchor in FileOut's email signature, so both
        // point to the same page.
        assertTrue(new FileOut().emailSignature().contains("<a href=\"" + url + "\">"));
    }
}
