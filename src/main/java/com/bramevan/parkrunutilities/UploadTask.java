package com.bramevan.parkrunutilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads one file to Dropbox off the UI thread while a non-cancellable progress dialog is shown,
 * then toasts the outcome.
 */
public class UploadTask extends AsyncTask {

	// MEMBER VARIABLES ARE PASSED AS PARAMETERS TO THIS CLASS
	private DbxClientV2 dbxClient;
	private File file;
	private String filePath;
	private Context context;
	ProgressDialog pDialog;

	/**
	 * 0 on success, 1 on DbxException, 2 on IOException, which includes a local file that cannot
	 * be opened.
	 */
	private int success;

	UploadTask(DbxClientV2 dbxClient, File file, String filePath, Context context) {
		this.dbxClient = dbxClient;
		this.file = file;
		this.filePath = filePath;
		this.context = context;
	}

	// SETUP THE PROGRESS DIALOG WHILE THE TASK IS RUNNING
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(context);
		pDialog.setMessage("Uploading to Dropbox");
		pDialog.setCancelable(false);
		pDialog.show();
	}

	// RUN THE TASK
	@Override
	protected Object doInBackground(Object[] objects) {

		try (FileInputStream inputStream = new FileInputStream(file)) {
			// The destination is filePath followed by the file name, so filePath must end with its
			// own "/". Any file already there is overwritten.
			dbxClient.files().uploadBuilder(filePath + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
			// CHECK IF EITHER OCCUR, IF THEY DO NOT THEN RETURN A SUCESS OF 0
			success = 0;

		} catch (DbxException e) {
			e.printStackTrace();
			// 1 = DROPBOX HAS MADE A CONNECTION BUT AN ERROR HAS OCCURED
			success = 1;
		} catch (IOException e) {
			e.printStackTrace();
			// 2 = A CONNECTION TO DROPBOX HAS NOT BEEN MADE
			success = 2;
		}

		return null;
	}

	// AFTER THE TASK HAS COMPLETED DETERMIMNE WHAT MESSAGE TO TOAST
	@Override
	protected void onPostExecute(Object object) {
		super.onPostExecute(object);
		// The dialog is dismissed before the toast so the result message is not hidden behind it.
		if (pDialog.isShowing())
			pDialog.dismiss();
		String message;
		String messageSuccess0 = "File uploaded successfully";
		String messageSuccess1 = "Connection to Dropbox has been made but the file cannot be uploaded, try re-authorising via Preferences";
		String messageSuccess2 = "The file was not uploaded to Dropbox";

		switch (success) {
			case 0:
				message = messageSuccess0;
				break;
			case 1:
				message = messageSuccess1;
				break;
			case 2:
				message = messageSuccess2;
				break;
			default:
				message = "The file cannot be uploaded to Dropbox";
				break;
		}

		// Failure messages stay on screen longer than the success message.
		if (success == 0)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

}
