package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void menuButtonsStartScreensThatTheManifestResolves() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        int[] buttons = {R.id.b_menu_scanner, R.id.b_menu_tsupport, R.id.b_menu_files, R.id.b_menu_stopwatch};
        Class<?>[] screens = {BarcodeScanner.class, TokenSupport.class, ResultsView.class, Stopwatch.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            ResolveInfo target = menu.getPackageManager().resolveActivity(started, 0);
            assertEquals(screens[i].getName(), target.activityInfo.name);
        }
    }
}
