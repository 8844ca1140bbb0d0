/*
 * Downloads a whole edition in steps. The edition is registered in mRunning and its record is
 * created, then the page list is fetched and parsed. The parsed pages are flattened into a URL
 * list, and downloadFile fetches one URL at a time, each finished file starting the next. After
 * the last file the edition thumbnail is cached before the download is marked finished. An
 * edition's key in mRunning is the shared "still wanted" flag: every step checks it, and
 * deleteEdition or downloadFailed removing it stops the chain.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_Download;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_ProgressDownloader;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityEditionDownloader;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Whole-edition downloads: every page PDF and thumbnail of the edition's page list goes to
 * filesDir/pdfs/<publication>/<edition>/md5(url), one file after another. The edition's record and
 * progress are kept in the edition data source; events go to downloadChangeListeners on the main thread.
 */
public class InfinityDownloadManager
{
	/**
	 * notifyListeners iterates over a copy, so a listener may add or remove itself while it is
	 * being notified.
	 */
	public ArrayList<Listeners.EditionChangeListener> downloadChangeListeners = new ArrayList<>();
	/**
	 * Incremented once per new edition and decremented only together with removing its mRunning
	 * key, so it tracks the number of active editions.
	 */
	public int currentDownloads = 0;
	protected PS_EditionDataSource mDataSource;
	protected Context mContext;
	/**
	 * A key that is present means the edition is downloading; its value is null until the first
	 * file downloader exists, then it is the downloader for the current file.
	 */
	protected HashMap<String, PS_ProgressDownloader> mRunning = new HashMap<>();
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	public InfinityDownloadManager(Context context)
	{
		mContext = context.getApplicationContext();
		mDataSource = new PS_EditionDataSource(mContext);
	}

	public PS_EditionDataSource getEditionDataSource()
	{
		return mDataSource;
	}

	public void downloadEdition(PS_Edition edition, Context context)
	{
		try
		{
			final String guid = edition.editionguid;
			// A second request for an edition that is already running is ignored.
			if (mRunning.containsKey(guid))
				return;
			mRunning.put(guid, null);
			currentDownloads++;
			// The page count comes from the string field, or 0 when it is empty, and the display
			// name falls back to the edition date when the name is empty.
			mDataSource.createEdition(guid, edition.pubguid, StaticUtils.isNotEmptyOrNull(edition.pages) ? Integer.parseInt(edition.pages) : 0,
					TextUtils.isEmpty(edition.name) ? edition.date : edition.name, edition.date, edition.pubName);
			notifyListeners(0, guid, 0);

			final String folder = mContext.getFilesDir() + "/pdfs/" + edition.pubguid + "/" + guid + "/";
			String url = InfinityApplication.getInstance().serverUrl(R.string.urls_editionPages).replace("{EGUID}", guid);
			new PS_HttpRetrieverV2(mContext, url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2()
			{
				public void finished(String result)
				{
					EditionParser parser = new EditionParser();
					parser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener()
					{
						public void failed() { downloadFailed(guid); }

						@SuppressWarnings("unchecked")
						public void editionParsed(Object[] parsed)
						{
							ArrayList<String> urls = new ArrayList<>();
							// parsed[0] nests groups, then columns, then pages; each page adds its
							// PDF and then its preview. For example, 3 pages that each have both
							// give a list of 6 URLs in reading order.
							for (ArrayList<ArrayList<ReaderPage>> group : (ArrayList<ArrayList<ArrayList<ReaderPage>>>) parsed[0])
								for (ArrayList<ReaderPage> column : group)
									for (ReaderPage page : column)
									{
										if (StaticUtils.isNotEmptyOrNull(page.pdfUrl)) urls.add(page.pdfUrl);
										if (StaticUtils.isNotEmptyOrNull(page.preview)) urls.add(page.preview);
									}
							downloadFile(guid, urls, 0, folder);
						}
					};
					parser.execute(result);
				}

				public void cancelled() { downloadFailed(guid); }

				public void failed(DownloaderException ex) { downloadFailed(guid); }
			}).execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void downloadFile(final String guid, final ArrayList<String> urls, final int index, final String folder)
	{
		// Stops the chain once the edition has been deleted or has failed.
		if (!mRunning.containsKey(guid))
			return;
		// After the last file, or at once if the list is empty, the thumbnail is cached, and
		// downloadFinished runs only when its callback fires.
		if (index >= urls.size())
		{
			InfinityEditionDownloader.cacheThumbnail(guid, new Listeners.CallbackListener()
			{
				public Object doCallback(Object... params)
				{
					downloadFinished(guid);
					return null;
				}
			});
			return;
		}
		PS_ProgressDownloader downloader = new PS_ProgressDownloader();
		downloader.set_target(urls.get(index));
		// Files are named by the MD5 of their URL, so readers can find a page file again from its
		// URL alone.
		downloader.set_filePath(folder + StaticUtils.makeMd5(urls.get(index)));
		downloader.set_download(new PS_Download());
		downloader.setProgressListener(new PS_ProgressDownloader.ProgressListener()
		{
			public void updateProgress(Integer progress) { }

			public void failed(DownloaderException ex)
			{
				// Failure is posted to the main thread, so mRunning and the listeners are changed
				// on the same thread as the other events.
				mHandler.post(new Runnable() { public void run() { downloadFailed(guid); } });
			}

			public void finished()
			{
				// A delete during this file's download ends the chain here without further
				// progress being written.
				if (!mRunning.containsKey(guid))
					return;
				// Integer percent of files done; for example, with 6 URLs, finishing index 2 gives
				// 3*100/6 = 50.
				int percent = (index + 1) * 100 / urls.size();
				mDataSource.setDownloadProgress(guid, percent);
				notifyListeners(1, guid, percent);
				downloadFile(guid, urls, index + 1, folder);
			}

			public void cancelled() { }
		});
		// Replacing the value lets deleteEdition cancel whichever file is downloading at that
		// moment.
		mRunning.put(guid, downloader);
		downloader.execute();
	}

	/**
	 * Progress 100 is stored and the listeners are told even when the edition was not running;
	 * only the counter and map are guarded.
	 */
	public void downloadFinished(String editionGuid)
	{
		if (mRunning.containsKey(editionGuid))
		{
			mRunning.remove(editionGuid);
			currentDownloads--;
		}
		mDataSource.setDownloadProgress(editionGuid, 100);
		mDataSource.notifyDownloadFinished(editionGuid);
		notifyListeners(2, editionGuid, 100);
	}

	/**
	 * A failure drops the partial edition's record and tells listeners through cancelDownload; an
	 * edition that was already removed is left alone.
	 */
	protected void downloadFailed(String editionGuid)
	{
		if (mRunning.containsKey(editionGuid))
		{
			mRunning.remove(editionGuid);
			currentDownloads--;
			mDataSource.deleteEdition(editionGuid);
			notifyListeners(3, editionGuid, 0);
		}
	}

	/** Stops a running download of the edition and drops its record; the caller deletes the files. */
	public void deleteEdition(String editionGuid)
	{
		// The downloader is null while the page list is still loading; removing the key is then
		// enough, because downloadFile checks it before starting.
		if (mRunning.containsKey(editionGuid))
		{
			PS_ProgressDownloader downloader = mRunning.remove(editionGuid);
			currentDownloads--;
			if (downloader != null)
				downloader.cancel(true);
		}
		mDataSource.deleteEdition(editionGuid);
		notifyListeners(4, editionGuid, 0);
	}

	/**
	 * Event codes are 0 started, 1 progress, 2 finished and 3 failed (reported as cancelDownload);
	 * any other code, 4 here, is reported as deleteEdition.
	 */
	protected void notifyListeners(int event, String guid, int progress)
	{
		for (Listeners.EditionChangeListener l : new ArrayList<>(downloadChangeListeners))
		{
			// Each listener gets its own try, so one throwing listener does not keep the rest from
			// being notified.
			try
			{
				switch (event)
				{
					case 0: l.downloadStarted(guid); break;
					case 1: l.progressUpdate(guid, progress); break;
					case 2: l.downloadFinished(guid); break;
					case 3: l.cancelDownload(guid); break;
					default: l.deleteEdition(guid);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
