package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

final public class JSADatabaseUtil {

	/**
	 * Offers the application's database file for sending by email. The file is copied to the
	 * application's external cache folder first, since a sending app cannot read the private
	 * database folder. Journal files are skipped; with several databases the first is sent.
	 * 
	 * @return false, after logging, on any failure, including no database and no app that can
	 * handle the send
	 */
	public static boolean emailDatabase(Context context, String toEmail) {
		boolean success;

		try {
			String name = null;
			// Keeps the first non-journal name, in the order databaseList gives.
			for (String database : context.databaseList()) {
				if (name == null && !database.endsWith("-journal")) {
					name = database;
				}
			}

			File copy = new File(context.getExternalCacheDir(), name);
			OutputStream out = new FileOutputStream(copy);
			// The copy's stream is closed even when reading the database fails.
			try {
				JSAFileUtil.readFileStream(new FileInputStream(context.getDatabasePath(name))).writeTo(out);
			} finally {
				out.close();
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " database " + name);
			if (toEmail != null) {
				// EXTRA_EMAIL takes an array of addresses.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
			}
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy));

			// NEW_TASK is set on both intents so this also works when the context is not an
			// Activity
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent chooser = Intent.createChooser(intent, "send email");
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
			// True once the chooser has started; whether any mail is sent is not known here.
			success = true;
		} catch (Exception e) {
			JSALogUtil.e("error emailing database", e, JSADatabaseUtil.class);
			success = false;
		}

		return success;
	}
}
