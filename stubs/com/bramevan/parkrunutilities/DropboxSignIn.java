package com.bramevan.parkrunutilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for Dropbox's sign-in (its app or web page), which can't be had here. It takes the
 * sign-in that Auth.startOAuth2Authentication started from an activity and runs the SDK's own
 * AuthActivity on it; AuthActivity opens Dropbox's sign-in page with its state. signIn answers as
 * Dropbox's app does: an intent back to AuthActivity with the token extras (a token the API
 * stand-in issued for the account) and that state, so that AuthActivity sets AuthActivity.result
 * and Auth.getOAuth2Token() returns the token. cancel is the user leaving the sign-in unfinished.
 */
public class DropboxSignIn {

    /** Signs in as a new account with this display name; returns the token it was given. */
    public static String signIn(Activity from, DropboxApiServer server, String displayName) {
        ActivityController<AuthActivity> auth = open(from);
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        String token = server.issueToken(displayName);
        Intent answer = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token)
                .putExtra(AuthActivity.EXTRA_UID, server.uid(token))
                .putExtra(AuthActivity.EXTRA_AUTH_STATE, page.getQueryParameter("state"));
        auth.newIntent(answer);
        return token;
    }

    public static void cancel(Activity from) {
        open(from).pause().resume();
    }

    private static ActivityController<AuthActivity> open(Activity from) {
        Intent start = shadowOf(from).getNextStartedActivity();
        if (!AuthActivity.class.getName().equals(start.getComponent().getClassName())) {
            throw new IllegalStateException("no Dropbox sign-in started: " + start);
        }
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start)
                .setup();
        shadowOf(Looper.getMainLooper()).idle();
        return auth;
    }
}
