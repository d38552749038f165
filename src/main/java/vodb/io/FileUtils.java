package vodb.io;

import java.io.File;
import java.net.URL;

/**
 * A utility class that provides methods to do file related work within the VODB environment.
 */

public class FileUtils {
	public static final int FORMAT_FITS = 0;
	public static final int FORMAT_VOTABLE = 1;
	
	/**
	 * Extensions are matched case-sensitively, so FITS files must end in upper-case ".FITS".
	 */
	private static String FITS_EXTENSION = "FITS";
	private static String VOTABLE_EXTENSION = "xml";
	
	
	/**
	 * Get the working directory for this user.  This would normally be a sub-
	 * directory of the home directory.
	 * 
	 * @return the working directory path as a String.
	 */
	public static String getWorkingDirPath() {
		return(System.getProperty("user.home") + File.separator +
			   ".vodb");
	}
	
	
	/**
	 * Get the URL to the Tether servlet.
	 * 
	 * @return URL as a String
	 */
	public static String getTetherUrl() {
		return(System.getProperty("vodb.tether.url", "http://www.tether.example/VODb"));
	}


	/**
	 * Get the path to a temporary file.  This generates a new filename based
	 * on the working dir and the system time.
	 * 
	 * @param format The format of the file - either FileUtils.FORMAT_VOTABLE
     *        or FileUtils.FORMAT_FITS.
     *        
	 * @return The fully qualified file path as a String.
	 */
	public static String getTemporaryXMLFilePath(int format) {
		// A format that is neither constant produces a ".err" file name.
		String extension = "err";
		
		if (format == FileUtils.FORMAT_FITS) extension = FITS_EXTENSION;
		else if (format == FileUtils.FORMAT_VOTABLE) extension = VOTABLE_EXTENSION;
		
		// The name is the current time in milliseconds, for example <working dir>/<millis>.xml.
		// Two calls in the same millisecond return the same path.
		return(FileUtils.getWorkingDirPath() +
			   File.separator +
			   System.currentTimeMillis() +
			   "." + extension);
	}
	

	/**
	 * Determine the file type from the extension of the URL path.
	 * 
	 * @param url URL to a local file.
	 * 
	 * @return -1 if this URL does not point to a file we can read (e.g. binary).
     *         0 if this URL does point to a FITS file.
     *         1 if this URL should point to a VOTable file.
	 */
	public static int getFileType(URL url) {
		// A URL ending in lower-case ".fits" is not recognised and gives -1.
		if (url.getPath().endsWith("." + VOTABLE_EXTENSION)) return(FileUtils.FORMAT_VOTABLE);
		else if (url.getPath().endsWith("." + FITS_EXTENSION)) return(FileUtils.FORMAT_FITS);
		else return(-1);
	}
	

	/**
	 * Delete the specified file.
	 * 
	 * @param url URL to a local file to be deleted.
	 * 
	 * @return true if the file exists already and has been deleted, false
	 *         if the URL is null or the file could not be deleted.
	 */
	public static boolean deleteThisFile(URL url) {
		if (url == null) return(false);
		File del = new File(url.getPath());
		// This also returns false when the file does not exist, not only when deletion fails.
		return(del.delete());
	}
	
	
	/**
	 * Clean-up old VOTable and FITS files from the temporary storage
     * directory.  Files older than 3 days are deleted.
	 */
	public static void deleteOldVOTableFiles() {
		File	dir		= new File(getWorkingDirPath());
		// If the working directory is absent, there is nothing to clean and no count is printed.
		if (!dir.exists()) return; // Nothing to do
		File[]	files	= dir.listFiles();

		final int DAYSBACK = 3;
		// 3 * 86400000 = 259,200,000 ms, which still fits in int arithmetic before widening to
		// long.
		final long oldTimeMillis = 
			System.currentTimeMillis() - (DAYSBACK * 86400000);
		String path;

		int count = 0;
		for (File file : files) {
			path = file.getPath();

			// The suffix is tested without the dot, so any name ending in "xml" or "FITS" in the
			// working directory qualifies, not only generated files.
			if (path.endsWith(FITS_EXTENSION) || path.endsWith(VOTABLE_EXTENSION)) {
				if (file.lastModified() < oldTimeMillis) { //Older than 3 days!
					if (!file.delete()) System.out.println("* Unable to delete file: " + file);
					else count++;
				}
			}
		}
		
		System.out.println("* Deleted " + count + " old data files");
	}
}
