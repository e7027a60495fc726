package nz.co.meldavia.android.deprecated;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

/**
 * extension of {@link nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob} which will populate the row values for the form with the following before
 * passing the values to the {@link nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob#execute(android.content.Context, android.os.Bundle, android.os.Handler)} method
 * 
 * <ul>
 * <li>package name
 * <li>package version name
 * <li>device info
 * <li>device id (empty unless the READ_PHONE_STATE permission is granted)
 * </ul>
 * | <- pkg name -> | <- pkg version -> | <---- device info -----> | <--- device id --> | <- data -> |
 * 
 */
public abstract class JSACustomSubmitGoogleFormJob extends JSASubmitGoogleFormJob {

	public static Bundle buildBundle(String formKey, String... values) {
		return JSASubmitGoogleFormJob.buildBundle(formKey, values);
	}
	
	@Override
	public JSASubmitGoogleFormJob.Result execute(Context context, Bundle bundle, Handler handler) throws Exception {
		// Without the caller's form values the job cannot build a row, so it fails at once.
		String[] values = (String[]) bundle.getSerializable("form_values");
		if (values == null) {
			throw new IllegalArgumentException();
		}

		
		List<String> rowValuesList = new ArrayList<String>();
		rowValuesList.add(context.getPackageName());
		
		// If the package cannot be found, "unknown" is used so that the version column stays in
		// place.
		String versionName = "unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can be null when the manifest sets no version, and it is then added as
			// null.
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		rowValuesList.add(versionName);
		
		rowValuesList.add(getDeviceInfo());
		
		int permRead = context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
        boolean hasReadPhoneStatePermission = permRead == PackageManager.PERMISSION_GRANTED;

        // Without the permission the device id column is left empty, so later values keep their
        // columns.
        if (hasReadPhoneStatePermission) {
            rowValuesList.add(JSADeviceUtil.getDeviceId(context));
        } else {
            rowValuesList.add("");
        }
		
		// Caller values always come after the package name, version, device info and device id
		// columns.
		rowValuesList.addAll(JSAArrayUtil.toArrayList(values));
		
		// The extended row is stored under a separate key, so the caller's original form values
		// stay unchanged in the bundle.
		bundle.putSerializable("row_values", JSAArrayUtil.toArray(rowValuesList, String.class));
		return super.execute(context, bundle, handler);
	}

	private static String getDeviceInfo() {
		// Gives one pipe-separated column, for example "maker|brand|model|product|23".
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MANUFACTURER);
		sb.append('|');
		sb.append(Build.BRAND);
		sb.append('|');
		sb.append(Build.MODEL);
		sb.append('|');
		sb.append(Build.PRODUCT);
		sb.append('|');
		sb.append(Build.VERSION.SDK_INT);

		return sb.toString();
	}
}
