/*
 * Builds a Dropbox API v2 client for the given access token, with a fixed client identifier in its
 * request config.
 */
package com.bramevan.parkrunutilities;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClient {

    public static DbxClientV2 getClient(String ACCESS_TOKEN) {
        // Create Dropbox client
        DbxRequestConfig config = new DbxRequestConfig("examples-v2-demo");
        return new DbxClientV2(config, ACCESS_TOKEN);
    }
}
