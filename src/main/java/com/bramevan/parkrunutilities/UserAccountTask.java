/*
 * Fetches the signed-in Dropbox account through the given client on a background thread and
 * reports the outcome on the UI thread. doInBackground returns the account; if the call throws a
 * DbxException, it stores the exception in error and returns null. onPostExecute then passes a
 * non-null account to onAccountReceived and otherwise calls onError with whatever error holds.
 */
package com.bramevan.parkrunutilities;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the signed-in Dropbox account off the UI thread, then hands it, or the error, to the
 * delegate.
 */
public class UserAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private DbxClientV2 dbxClient;
    private TaskDelegate delegate;
    private Exception error;

    public interface TaskDelegate {
        void onAccountReceived(FullAccount account);

        void onError(Exception error);
    }

    UserAccountTask(DbxClientV2 dbxClient, TaskDelegate delegate) {
        this.dbxClient = dbxClient;
        this.delegate = delegate;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return dbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
        }
        // Null is the failure signal to onPostExecute. error is set only when the call threw, so a
        // null account without an exception reaches onError as null.
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        if (account != null) {
            delegate.onAccountReceived(account);
        } else {
            delegate.onError(error);
        }
    }
}
