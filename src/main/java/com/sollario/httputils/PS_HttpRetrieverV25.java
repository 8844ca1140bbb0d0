package com.sollario.httputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * GET of a feed with a disk cache in getFilesDir()/cacheFolder/md5(url) (where EventHandler_App.clearCache looks). A fresh body is kept as
 * "md5(url).tmp" until the caller confirms it parsed (fileParsedCorrectly), which makes it the cached copy.
 * useCache: keep and fall back to a cached copy; cacheFirst: serve the cached copy without downloading
 * when there is one; cacheOffline: serve the cached copy when the network is down.
 * The listener hears on the main thread.
 */
public class PS_HttpRetrieverV25 {

	/**
	 * Results are posted here so that the listener always runs on the main thread, whichever
	 * worker thread produced them.
	 */
	private static final Handler sMain = new Handler(Looper.getMainLooper());

	protected Context mContext;
	protected String mUrl;
	protected String mFolder;
	protected boolean mUseCache, mCacheFirst, mCacheOffline;
	protected HttpRetrieverListenerV25 mListener;

	public PS_HttpRetrieverV25(Context context, String url, String cacheFolder, boolean useCache, boolean cacheFirst, boolean cacheOffline, HttpRetrieverListenerV25 listener) {
		// The application context is kept, so a retriever that outlives its screen does not hold
		// on to an activity.
		mContext = context.getApplicationContext();
		mUrl = url;
		mFolder = cacheFolder;
		mUseCache = useCache;
		mCacheFirst = cacheFirst;
		mCacheOffline = cacheOffline;
		mListener = listener;
	}

	public static File cacheFile(Context context, String url, String folder) {
		try {
			// BigInteger drops leading zero digits, so %032x pads the name back to 32 hex
			// characters. A digest starting 0x0a would otherwise give a 31-character name.
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
			return new File(new File(context.getFilesDir(), folder), md5);
		} catch (Exception e) {
			// MD5 and UTF-8 are both required on every Java platform.
			throw new RuntimeException(e);
		}
	}

	private static File tempFile(Context context, String url, String folder) {
		File f = cacheFile(context, url, folder);
		// The temp file sits beside the cached copy in the same folder, so the later renameTo
		// stays within one directory.
		return new File(f.getPath() + ".tmp");
	}

	public void execute() {
		new Thread() {
			public void run() {
				File cached = cacheFile(mContext, mUrl, mFolder);
				// A download is skipped only when caching is on and a cached copy exists. It also
				// needs either cacheFirst, or cacheOffline with no network.
				if (mUseCache && cached.exists() && (mCacheFirst || (mCacheOffline && !PS_HttpUtils.isNetworkAvailable(mContext)))) {
					deliverCached(cached);
					return;
				}
				try {
					String body = PS_HttpUtils.get(mUrl);
					if (mUseCache) {
						File tmp = tempFile(mContext, mUrl, mFolder);
						// The cache folder may not exist before the first download.
						tmp.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(tmp);
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					// The body is delivered as the temp copy, not the cached one. It replaces the
					// cache only after fileParsedCorrectly.
					deliver(body, false, null);
				} catch (DownloaderException e) {
					// With a cached copy the raw error goes out, so the caller can fall back to
					// the cache through fileDidNotParse. Without one, BADDOWNLOAD_NOCACHE wraps
					// the cause.
					deliver(null, false, mUseCache && cached.exists() ? e : new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, e, 0));
				} catch (Exception e) {
					// Other failures, such as failing to write the temp file, become EXCEPTION,
					// and a body that did download is not delivered.
					deliver(null, false, new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
				}
			}
		}.start();
	}

	/** The fresh body parsed: it becomes the cached copy. */
	public void fileParsedCorrectly(Context context, String url, String folder, boolean fromCache) {
		// A body read from the cache is already the cached copy.
		if (fromCache) return;
		File tmp = tempFile(context, url, folder);
		if (tmp.exists()) {
			File cached = cacheFile(context, url, folder);
			// The old copy is deleted first, because File.renameTo onto an existing file is not
			// guaranteed on every platform.
			cached.delete();
			tmp.renameTo(cached);
		}
	}

	/**
	 * The body did not parse, or the download failed: the fresh copy is dropped, a cached copy that did not
	 * parse too (or any cached copy when clearCache). With fallBack, a fresh failure is followed by the
	 * cached copy through finished(data, true), or by failed(BADDOWNLOAD_NOCACHE) when there is none.
	 */
	public void fileDidNotParse(Context context, String url, String folder, boolean fromCache, boolean fallBack, boolean clearCache) {
		// The fresh copy is always dropped, whatever the other flags say.
		tempFile(context, url, folder).delete();
		final File cached = cacheFile(context, url, folder);
		if (fromCache || clearCache) cached.delete();
		if (fallBack && !fromCache) {
			// The fallback reads the file on its own thread, off the main thread.
			new Thread() {
				public void run() {
					// This only runs for a fresh body, so a cached copy that failed is deleted
					// above and never served again.
					if (cached.exists()) deliverCached(cached);
					else deliver(null, true, new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
				}
			}.start();
		}
	}

	private void deliverCached(File cached) {
		try {
			RandomAccessFile f = new RandomAccessFile(cached, "r");
			// The whole file is read into memory, and the int cast limits it to 2 GB.
			byte[] b = new byte[(int) f.length()];
			f.readFully(b);
			f.close();
			deliver(new String(b, "UTF-8"), true, null);
		} catch (Exception e) {
			// An unreadable cached copy is reported like a missing one, with fromCache true.
			deliver(null, true, new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, e, 0));
		}
	}

	private void deliver(final String data, final boolean fromCache, final DownloaderException ex) {
		sMain.post(new Runnable() {
			public void run() {
				try {
					// The listener is looked up when the post runs, not when the result was
					// produced.
					if (mListener == null) return;
					if (ex != null) mListener.failed(ex);
					else mListener.finished(data, fromCache);
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
	}

	public interface HttpRetrieverListenerV25 {
		void finished(String data, boolean fromCache);
		/**
		 * This class never calls cancelled().
		 */
		void cancelled();
		void failed(DownloaderException dex);
	}
}
