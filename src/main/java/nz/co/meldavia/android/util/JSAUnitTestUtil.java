package nz.co.meldavia.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.test.AndroidTestCase;
import android.test.ServiceTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * helpful methods for unit tests.
 */
public class JSAUnitTestUtil {

	
	@SuppressWarnings("rawtypes")
	public static Context getTestContext(AndroidTestCase test)
	{
		Context context = null;
		try
		{
			// The method is looked up through ServiceTestCase but invoked on any AndroidTestCase,
			// so when the lookup or the call fails, the failure is thrown here with its cause.
			Method method = ServiceTestCase.class.getMethod("getTestContext");
			context = (Context) method.invoke(test);
		}
		catch (Exception x)
		{
			throw new IllegalStateException("could not get the test context", x);
		}
		return context;
	}


	@SuppressWarnings("deprecation")
	public static String readAssetAsString(AndroidTestCase test, String assetPath) throws IOException
	{
		return readAssetAsString(getTestContext(test), assetPath);
	}


	public static String readAssetAsString(Context context, String assetPath) throws IOException
	{
		// open an input stream
		InputStream input = context.getAssets().open(assetPath);
		
		// read the stream
		try {
			return JSAStringUtil.convertInputStreamToString(input);
		} finally {
			try {
				// A failure on close is ignored so that it cannot hide the result or an exception
				// from the read.
				input.close();
			}
			catch (Exception x)
			{
				// this is definitely not something to halt on
			}
		}
	}

	public static void copyAssetToFile(AndroidTestCase test, String assetPath, File file) throws IOException
	{
		copyAssetToFile(getTestContext(test), assetPath, file);
	}

	public static void copyAssetToFile(Context context, String assetPath, File file) throws IOException {
		
		// create the folders if they don't already exist
		file.getParentFile().mkdirs();
		
		// open the input stream
		InputStream input = context.getAssets().open(assetPath);
		// The parent directory is created first because writing to a missing folder would fail.
		JSAFileUtil.copyFile(input, file.getAbsolutePath());
	}


	public static File copyAssetToTempFile(AndroidTestCase test, String assetPath, String name) throws IOException
	{
		return copyAssetToTempFile(getTestContext(test), assetPath, name);
	}

	public static File copyAssetToTempFile(Context context, String assetPath, String name) throws IOException {
		
		File file = getTempFile(context, name);
		copyAssetToFile(context, assetPath, file);
		return file;
	}


	public static void copyAssetToPrivateFile(AndroidTestCase test, String assetPath, String filename) throws IOException
	{
		copyAssetToPrivateFile(getTestContext(test), assetPath, filename);
	}

	public static void copyAssetToPrivateFile(Context context, String assetPath, String filename) throws IOException {
		// open the input stream
		InputStream input = context.getAssets().open(assetPath);
		// open the output stream
		FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
		JSAFileUtil.copyFile(input, output);
	}


	public static void copyRawAssetToFile(AndroidTestCase test, int resId, File file) throws IOException
	{
		copyRawAssetToFile(getTestContext(test), resId, file);
	}
	
	public static void copyRawAssetToFile(Context context, int resId, File file) throws IOException
	{
		// get the raw file as a byte array output stream
		ByteArrayOutputStream input = JSAResourceUtil.getRawResource(context, resId);

		// convert the byte array output stream to an array of bytes for writing to file
		byte[] bytes = input.toByteArray();
		// The bytes are copied out before the stream is closed, so the write below does not depend
		// on the stream.
		input.close();

		// create the folders if they don't already exist
		file.getParentFile().mkdirs();	
		FileOutputStream output = new FileOutputStream(file);
		try {
			output.write(bytes);
		} finally {
			output.close();
		}
	}

	public static File copyRawAssetToTempFile(AndroidTestCase test, int resId, String name) throws IOException
	{
		return copyRawAssetToTempFile(getTestContext(test), resId, name);
	}

	public static File copyRawAssetToTempFile(Context context, int resId, String name) throws IOException {
		
		File file = getTempFile(context, name);
		copyRawAssetToFile(context, resId, file);
		return file;
	}


	public static File getTempFile(AndroidTestCase test, String name)
	{
		return getTempFile(getTestContext(test), name);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getTempFile(Context context, String name)
	{
		// External storage may be unavailable, in which case the directory passed here is null and
		// the file resolves against that null parent.
		return new File(context.getExternalFilesDir(null), name);
	}


	public static File getTempFolderFile(AndroidTestCase test, String temp, String filename)
	{
		return getTempFolderFile(getTestContext(test), temp, filename);
	}
	
	public static File getTempFolderFile(Context context, String temp, String filename)
	{
		return new File(getTempFolder(context, temp), filename);
	}


	public static File getTempFolder(AndroidTestCase test, String name)
	{
		return getTempFolder(getTestContext(test), name);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getTempFolder(Context context, String name)
	{
		File folder = new File(context.getExternalFilesDir(null), name);
		// An existing directory is reused; a plain file with the same name throws instead of being
		// replaced.
		if (!folder.exists() || !folder.isDirectory())
		{
			if (folder.exists())
				throw new IllegalStateException("folder specified exists as file: " + folder);
			
			// mkdirs returns false both on failure and when the folder already exists, so this
			// runs only when the folder is absent.
			if (!folder.mkdirs())
				throw new IllegalStateException("folder cannot be constructed: " + folder);
		}
		
		return folder;
	}
}
