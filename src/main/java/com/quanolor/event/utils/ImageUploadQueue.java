package com.quanolor.event.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageDiskCache;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Wrap and access the disk-based queue of images to be uploaded to the server at a later time.
 * 
 * The queue is written to the disk.
 */
public class ImageUploadQueue {

	/**
	 * The subdirectory created for the queue (in the event directory).
	 */
	public static final String FOLDER = "upload-queue";

	/**
	 * The prefix for all queue items.
	 */
	private static final String PFX = "IUQ";

	/**
	 * Link to the logger.
	 */
	private GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * The application context to implement the IO and retrieve resources.
	 */
	private final Context context;
	
	// keep uploaded image files in disk cache folder
	private ImageDiskCache diskCache;

	/**
	 * Construct the object to work with the upload queue.
	 * 
	 * @param context The application context to retrieve the resources and the file system.
	 */
	public ImageUploadQueue(final Context context) {
		this.context = context;
		this.diskCache = new ImageDiskCache(context);
	}

	/**
	 * Check if the SD card is available for reading and re/writing.
	 * 
	 * @return True if successfully mounted.
	 */
	private boolean isSdCardAvailable() {
		final String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * Easy way to get the specified event directory, if it does not exist - create it transparently.
	 * 
	 * @param context The application context to find the event directory
	 * @return The path to the event directory
	 */
	private File getExternalQueueDir(final Context context) {
		// Getting the event directory from cache / external storage
		final File mediaDir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + context.getPackageName() + "/cache/" + FOLDER);
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}
		return mediaDir;
	}

	/**
	 * Easy way to get the specified event directory, if it does not exist - create it transparently.
	 * 
	 * @param context The application context to find the event directory
	 * @return The path to the event directory
	 */
	private File getInternalQueueDir(final Context context) {
		final File mediaDir = new File(context.getFilesDir(), FOLDER);
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}
		return mediaDir;
	}

	/**
	 * Return all possible queue dirs.
	 * 
	 * @return Possible event directories.
	 */
	public File[] getQueueDirs() {
		return new File[] { getExternalQueueDir(context), getInternalQueueDir(context) };
	}

	/**
	 * Return the most possible event dir.
	 * 
	 * @return The dir to use for images.
	 */
	public File getCurrentQueueDir() {
		// Each call re-reads the mount state, so successive puts can land in different locations.
		return isSdCardAvailable() ? getExternalQueueDir(context) : getInternalQueueDir(context);
	}

	/**
	 * Find the most possibly available queue dir for the guid.
	 * 
	 * @param guid The guid to get the dir.
	 * @return The directory.
	 */
	private File findQueueDir(final UUID guid) {
		File res = null;
		for (File dir : getQueueDirs()) {
			// Only a directory named after the guid counts as a match. The external location is
			// checked first, so it wins when both locations hold one.
			final File ff = new File(dir, guid.toString()); 
			if (ff.exists()) {
				res = ff;
				break;
			}
		}
		return res;
	}

	/**
	 * Find or create a queue dir for the specified guid.
	 * 
	 * @param guid The guid to create the directory for.
	 * @return The found or created file.
	 */
	private File createOrFindQueueDir(final UUID guid) {
		// An existing directory for the guid is reused, so all items of a guid stay together.
		// Otherwise the directory is created under the location in use right now.
		final File found = findQueueDir(guid);
		final File f = null != found ? found : new File(getCurrentQueueDir(), guid.toString());
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	/**
	 * Return the filename used for the queue item with the specified id.
	 * 
	 * @param id The ID to get the filename for.
	 * @return The filename to use.
	 */
	private String getQueueItemName(long id) {
		return PFX + Long.toString(id);
	}
	

	/**
	 * Create a stream (input) from the provided image uri (it handles both "file://" and "content://" schemes).
	 * 
	 * @param cr The extracted content resolver or just App context.
	 * @param file The URI to open a stream from.
	 * @return The open input stream.
	 * @throws FileNotFoundException 
	 */
	private InputStream getUriStream(final ContentResolver cr, final Uri file) throws FileNotFoundException {
		InputStream stream = null;
		final String scheme = file.getScheme();
		if ("content".equals(scheme)) {
			// The auto-close stream also closes the descriptor once the stream is closed.
			stream = new ParcelFileDescriptor.AutoCloseInputStream(cr.openFileDescriptor(file, "r"));
		} else if ("file".equals(scheme)) {
			// The scheme-specific part is used as a plain filesystem path.
			final File image = new File(file.getSchemeSpecificPart());
			stream = new FileInputStream(image);
		} else {
			throw new IllegalArgumentException("Unsupported source scheme " + scheme);
		}
		return stream;
	}
	
	

	/**
	 * Place the file uri to the queue (id is critical: when updating an already queued item, use the 
	 * provided id to be re-entrant).
	 * 
	 * @param guid The guid of the image.
	 * @param id The unique ID in the queue.
	 * @param fileUri The URI for the image. The file or content schemes can be used.
	 * @return The image URI in the queue (or null if failed).
	 */
	public Uri put(final UUID guid, long id, Uri fileUri) {
		// The same guid and id always map to the same file, and FileOutputStream truncates it.
		// Putting an item again replaces it rather than adding a second copy.
		File res = new File(createOrFindQueueDir(guid), getQueueItemName(id));
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getUriStream(context.getContentResolver(), fileUri);
			os = new FileOutputStream(res);
			final byte[] buf = new byte[4192];
			while (true) {
				final int rd = is.read(buf);
				if (-1 == rd) {
					break;
				}
				os.write(buf, 0, rd);
			}
			// The returned uri points at the queued copy, not the caller's source. Later steps and
			// the caller only see the copy.
			fileUri = (new Uri.Builder())
					.scheme("file")
					.encodedOpaquePart(res.getAbsolutePath())
					.build();
		} catch (final Exception e) {
			log.e(e, "Cannot place %s as %d for %s", fileUri, id, guid);
			// A null result tells the caller the copy failed. A partly written file may still be
			// left in the queue directory.
			fileUri = null;
		} finally {
			if (os != null) {
				try { os.close(); } catch (final Exception ignored) { }
			}
			if (is != null) {
				try { is.close(); } catch (final Exception ignored) { }
			}
		}
		//copy image to disk cache
		if(fileUri!=null){
			try {
				diskCache.copyImage(fileUri, fileUri, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileUri;
	}
	
	/**
	 * Return the file for the specified queue item (or null if no queued items are found for the guid).
	 * 
	 * @param guid The target guid.
	 * @param id The target queued ID.
	 * @return The file (or null).
	 */
	public File get(final UUID guid, long id) {
		File res = null;
		File dir = findQueueDir(guid);
		if (null != dir) {
			// Only the guid directory is checked for existence, not the item file. A non-null
			// result can name a file that is not there.
			res = new File(dir, getQueueItemName(id));
		}
		return res;
	}
	
	/**
	 * Purge queued items for the provided guid.
	 * 
	 * @param guid The guid to remove the queued items for.
	 */
	public void purge(final UUID guid) {
		File dir = findQueueDir(guid);
		if (null != dir) {
			log.d("Removing all queued files for %s", guid);
			// Each file is deleted as a side effect of the filter, and the filter returns false so
			// no array of matches is built up. Only plain files are removed; nested directories
			// are left as they are.
			dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(final File pathname) {
					pathname.delete();
					return false;
				}
			});
			// This delete succeeds only when the directory is empty. Anything the filter could not
			// delete leaves the directory in place.
			dir.delete();
		} else {
			log.d("Upload queue, cannot purge %s, does not exist", guid);
		}
	}
	
}
