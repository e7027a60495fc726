package nz.co.meldavia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

final public class JSAFileUtil {
	
	private JSAFileUtil() {}
	
	/**
	 * Joins the parts with the file separator, e.g. ("/sdcard", "temp") gives "/sdcard/temp".
	 */
	public static String buildPath(String... parts) {
		File file = null;
		
		for (String part : parts) {
			// The first part is taken as given and each later part is resolved under the path
			// built so far.
			file = (file == null) ? new File(part) : new File(file, part);
		}
		
		// No parts give an empty string, not "." or null.
		return (file != null) ? file.getPath() : "";
	}
	
	/**
	 * The folder root/folders..., with any missing folders created. The folder is returned even if
	 * it could not be created.
	 */
	public static File buildFolderStructureNoException(String root, String... folders) {
		File folder = new File(root);
		
		for (String name : folders) {
			folder = new File(folder, name);
		}
		
		folder.mkdirs();
		
		return folder;
	}
	
	/**
	 * Writes the text to the file in the default charset, replacing what it held.
	 */
	public static void writeFile(File file, String text) throws FileNotFoundException {
		PrintWriter writer = new PrintWriter(file);
		
		try {
			writer.print(text);
		} finally {
			// PrintWriter does not throw on a failed write, so errors go unreported; closing
			// flushes the text to the file.
			writer.close();
		}
	}
	
	/**
	 * Reads the stream to its end into memory, then closes it.
	 */
	public static ByteArrayOutputStream readFileStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			byte[] buffer = new byte[4096];
			int count;
			
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The stream is closed even when a read throws, so callers must not use it afterwards.
			in.close();
		}
		
		return out;
	}
	
}
