/*
 * Runs the Dropbox sign-in and stores its outcome in the default shared preferences. The first
 * onResume starts the OAuth flow, and onResume runs again when the user comes back from it. If
 * Auth then holds a token, it is saved under "access-token" and used to fetch the account's
 * display name into "dbxAccount". If not, this counts as a cancellation: the token is cleared, the
 * label reset and the screen finished.
 */
package com.bramevan.parkrunutilities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

public class DropboxSetup extends Activity {

    SharedPreferences getPrefs;
    String accessToken, accessTokenPref;
    /**
     * False until the OAuth flow has been launched; it decides which branch the next onResume
     * takes.
     */
    boolean dbxAuthorised;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        System.out.println("On Create action");
        // Get the SharedPreferences object for this app and the relevant settings

        getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!dbxAuthorised) {
            authorizeDbx();
        } else {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                getPrefs.edit().putString("access-token", accessToken).apply();
                updatePreferences();
            } else {
                Toast.makeText(this, "User cancelled Dropbox authorisation", Toast.LENGTH_SHORT).show();
                // Resets the text shown for the account preference to its prompt.
                getPrefs.edit().putString("dbxAccount", "Select to define Dropbox account").apply();
                getPrefs.edit().remove("access-token").apply();
                finish();
            }
        }
    }

    public void authorizeDbx() {
        // Set before launching so the resume that follows the return from sign-in reads the token
        // instead of starting sign-in again.
        dbxAuthorised = true;
        Auth.startOAuth2Authentication(this, getString(R.string.app_key));
    }

    public void updatePreferences() {
        // The account lookup runs asynchronously. The activity finishes when the name arrives, or
        // with a toast when the lookup fails; the token stays stored either way.
        new UserAccountTask(DropboxClient.getClient(accessToken), new UserAccountTask.TaskDelegate() {
            @Override
            public void onAccountReceived(FullAccount account) {
                String dbxName = account.getName().getDisplayName();
                getPrefs.edit().putString("dbxAccount", dbxName).apply();
                finish();
            }

            @Override
            public void onError(Exception error) {
                Log.d("User", "Error receiving account details.");
                Toast.makeText(DropboxSetup.this, "Error receiving account details", Toast.LENGTH_SHORT).show();
                finish();
            }
        }).execute();
    }
}
