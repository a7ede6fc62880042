/*
 * Helpers for exporting results. saveOutputFile writes text to a file in a folder under external
 * storage. email starts a send intent with that file attached, a fixed recipient and subject, and
 * the given body. emailSignature supplies an HTML footer with help and store links.
 */
package com.bramevan.parkrunutilities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOut extends AppCompatActivity {

    String fName, fileContent, fileDirectory;

    public void email(String fLoc, String fName, String textToSend) {
        // fLoc is joined to fName with no separator, so it must end in "/"; saveOutputFile, by
        // contrast, joins them as parent folder and child file.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fLoc + fName;

        System.out.println(filePath);

        String subject = "Tonbridge" + " parkrun barcodes ";
        String recipient = "636" + "office@events.example"; //Recipient email address

        Intent send = new Intent(android.content.Intent.ACTION_SEND);

        send.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // From API 24 on, the attachment goes as a FileProvider content URI with a read grant, and
        // the authority must match a provider declared for the app. Older versions get a plain
        // file URI.
        if (android.os.Build.VERSION.SDK_INT > 23) {
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    "com.bramevan.parkrunutilities.fileprovider", new File(filePath))); //attachment
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath)); //attachment
        }
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_TEXT, textToSend);
        startActivity(send);
    }

    public void saveOutputFile(String fLoc, String fName, String fileContent) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), fLoc);
            if (!root.exists()) {
                root.mkdirs(); // this will create folder.
            }
            File textFile = new File(root, fName); // file path to save
            // An existing file is overwritten, and the text is encoded with the platform default
            // charset.
            try (FileOutputStream fileWriter = new FileOutputStream(textFile)) {
                fileWriter.write(fileContent.getBytes());
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    public String emailSignature() {

        String textToSend = "";
        String helpLink = "http://help.example/Stopwatch-and-Scanner/";
        String helpAnchorTag = "<a href=\"" + helpLink + "\">" + helpLink + "</a></br><p>";
        String playStoreLink = "https://play.google.com/store/apps/details?id=com.bramevan.parkrunutilities";
        String playStoreAnchorTag = "<a href=\"" + playStoreLink + "\">" + playStoreLink + "</a></br><p>";

        // Each part is an HTML paragraph, preceded by a blank line, with the link as its own
        // anchor text.
        textToSend += "\r\n\r\n <p>Help documentation can be found at:<br>" + helpAnchorTag;
        textToSend += "\r\n\r\n <p>Rate or share this app from the Google play store:<br>" + playStoreAnchorTag;
        return textToSend;
    }
}
