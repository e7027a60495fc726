/*
 * Posts rows of string values to a form endpoint over HTTPS. The bundle holds a form key and
 * either one row (ROW_VALUES) or a list of rows plus a thread cap (ROWS); execute validates it and
 * uses the list whenever one is present. Each row becomes URL-encoded fields named by column index
 * and is sent as one POST, while a list is spread over up to maxThreadCount threads with
 * JSAThreadUtil.map. Failing rows become false entries in the Result instead of aborting the rest,
 * and any exception that reaches handleException yields an unsuccessful Result without row detail.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>Allows a user to submit a request to a pre-defined google form.</p>
 * 
 * <p>The form must first be set up by the developer then this job provides basic capabilities to submit large amounts of data to the form.</p>
 * 
 * <p><b>Note:</b> This job requires the following permission:<br> {@code<uses-permission android:name="android.permission.INTERNET"></uses-permission>}</p>
 */
public class JSASubmitGoogleFormJob extends JSABackgroundJob.SimpleBackgroundJob<JSASubmitGoogleFormJob.Result> {
	
	/**
	 * Thread cap used by the two-argument list builder.
	 */
	protected static final int DEFAULT_MAX_THREAD_COUNT = 4;
	
	protected static final String FORM_KEY = "form_key";
    protected static final String ROW_VALUES = "row_values";
	protected static final String ROWS = "rows";
	protected static final String MAX_THREAD_COUNT = "max_thread_count";
    
    /**
     * Single-row bundle; null or empty input fails here rather than later inside execute.
     */
    public static Bundle buildBundle(String formKey, String... rowValues) {
    	if(formKey == null || rowValues == null || rowValues.length == 0) {
    		throw new IllegalArgumentException();
    	}
    	Bundle bundle = new Bundle();
    	bundle.putString(FORM_KEY, formKey);
    	bundle.putSerializable(ROW_VALUES, rowValues);
    	return bundle;
    }
    
    public static Bundle buildBundle(String formKey, List<String[]> rows) {
    	return buildBundle(formKey, rows, DEFAULT_MAX_THREAD_COUNT);
    }
    
    public static Bundle buildBundle(String formKey, List<String[]> rows, int maxThreadCount) {
    	if(formKey == null || rows == null) {
    		throw new IllegalArgumentException();
    	}
    	Bundle bundle = new Bundle();
    	bundle.putString(FORM_KEY, formKey);
    	// Bundle values must be Serializable, so a list that is not gets copied into an ArrayList.
    	// The thread count is stored unchecked.
    	bundle.putSerializable(ROWS, rows instanceof Serializable ? (Serializable)rows : new ArrayList<String[]>(rows));
    	bundle.putInt(MAX_THREAD_COUNT, maxThreadCount);
    	return bundle;
    }

	public static class Result {
		
		private final boolean mSuccess;
		private final boolean[] mRowSuccess;
		
		public Result(boolean success) {
			this(success, null);
		}
		
		public Result(boolean success, boolean[] rowSuccess) {
			mSuccess = success;
			mRowSuccess = rowSuccess;
		}
		
		public boolean isSuccess() {
			return mSuccess;
		}
		
		public boolean[] getRowSuccess() {
			return mRowSuccess;
		}
		
		@Override
		public int hashCode() {
			// Example: a successful result with 3 rows hashes to 103; a failed one with no row
			// array hashes to 0.
			int code = 0;
			code += mSuccess ? 100 : 0;
			code += mRowSuccess != null ? mRowSuccess.length : 0;
			return code;
		}
		
		@Override
		public boolean equals(Object object) {
			// instanceof is false for null, so null is never equal.
			if(object instanceof Result == false) {
				return false;
			}
			
			Result result = (Result)object;
			return result.mSuccess == mSuccess && JSAObjectUtil.equals(result.mRowSuccess, mRowSuccess);
		}
		
		@Override
		public String toString() {
			// Prints for example "true [true, false]", or "false null" when there is no row array.
			return mSuccess + " " + Arrays.toString(mRowSuccess);
		}
	}

	@Override
	public Result execute(Context context, Bundle bundle, Handler handler) throws Exception {
		String formKey = bundle.getString(FORM_KEY);
		String[] rowValues = (String[])bundle.getSerializable(ROW_VALUES);
		final List<String[]> rows = (List<String[]>) bundle.getSerializable(ROWS);
		// getInt gives 0 when the key is absent, as with single-row bundles, but that path does
		// not use the count.
		int maxThreadCount = bundle.getInt(MAX_THREAD_COUNT);
		
		if(formKey == null) {
			throw new IllegalArgumentException();
		}
		
		if(rowValues == null && rows == null) {
			throw new IllegalArgumentException();
		}
		
		// These checks repeat the builders' rules for bundles assembled by hand.
		if(rowValues != null && rowValues.length == 0) {
			throw new IllegalArgumentException();
		}
		
		if(rows != null && rows.size() == 0) {
			throw new IllegalArgumentException();
		}
		
		if(rows != null) {
			return executeRows(formKey, rows, maxThreadCount);
		} else {
			return executeRow(formKey, rowValues);
		}
	}
	
	private Result executeRows(final String formKey, List<String[]> rows, int maxThreadCount) {
		// Yields one Boolean per row; an exception from a row is passed to onExecuteRowException
		// and recorded as false.
		List<Boolean> results = JSAThreadUtil.map(rows, new JSAArrayUtil.MapFunction<String[], Boolean>() {
			public Boolean map(String[] item) {
				try {
					Result result = executeRow(formKey, item);
					return result.mSuccess;
				} catch (Exception ex) {
					onExecuteRowException(formKey, item, ex);
				}
				return false;
			}
			
		}, maxThreadCount, JSASubmitGoogleFormJob.class.getSimpleName());
		
		// Success only when no row failed; for [true, false, true] success is false and the row
		// array keeps each outcome.
		boolean success = results.indexOf(false) == -1;
		return new Result(success, JSAArrayUtil.toPrimitiveBoolean(results));
	}
	
	private Result executeRow(final String formKey, String[] rowValues) throws ClientProtocolException, IOException {
		List<BasicNameValuePair> pairs = JSAArrayUtil.map(rowValues, new JSAArrayUtil.MapIndexedFunction<String, BasicNameValuePair>() {

			@Override
			public BasicNameValuePair map(String item, int index) {
				// The value at index i becomes field entry.i.single, so columns map to form
				// entries by position.
				String name = String.format("entry.%d.single", index);
				return new BasicNameValuePair(name, item);
			}
			
		});
		
		// A fresh client per row, so concurrent rows do not share one.
		final HttpClient client = getHttpClient();
		final HttpPost post = new HttpPost(String.format("https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=%s", formKey));
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		// A row counts as sent when execute returns without throwing; the response is not
		// examined.
		client.execute(post);
		
		return new Result(true);
	}
	
	/**
	 * Overridable hook for per-row failures; the default only logs.
	 */
	protected void onExecuteRowException(String formKey, String[] row, Exception e) {
		JSALogUtil.e("error submitting google form",  e);
	}

	@Override
	public Result handleException(Context context, Bundle bundle, Exception e, Handler handler) {
		return new Result(false);
	}
	
	/**
	 * Overridable so a different HttpClient can be supplied.
	 */
	protected HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

}
