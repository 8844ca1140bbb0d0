/*
 * Downloads an edition's popover files in two phases, first from a list of asset URLs and then
 * from a list of popover URLs. Each list is fetched through the application's HTTP retriever, and
 * its files are then fetched one at a time with PageDownloader, each one started from
 * progressListener's callbacks. When the stack runs out, isAssetsList decides whether to fetch the
 * popover list or to report downloadFinished.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.objectified.PopoverStub;
import com.sollario.infinity.reader.parser.PopoverListParser;
import com.sollario.infinity.reader.parser.PopoverParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;

import java.util.ArrayList;
import java.util.Stack;

public class PopoverDownloader {

	public Context context;
	public String editionGuid;
    public String publicationGuid;
	public String folderPath;
	public Listeners.EditionChangeListener editionChangeListener;

	/**
	 * Holds the current list URL, and during file downloads the MD5 name of the current file;
	 * downloadPopoverContents sets it afresh before the second list is fetched.
	 */
	protected String mDownloadUrl;
	protected PS_HttpRetrieverV25 mDownloader;
	protected InfinityApplication application;

	protected int totalDownloads;
	protected Stack<String> mDownloads;
	protected V3_Listeners.ProgressListener progressListener;
	protected PageDownloader pageDownloader;
	protected boolean isCancelled = false;
	/**
	 * True during the asset phase; parsePopoverList clears it, so an empty stack then ends the run
	 * instead of fetching the list again.
	 */
	protected boolean isAssetsList = true;

	public void downloadPopovers() {
		try {
			if(context != null) {
				application = InfinityApplication.getInstance();
				mDownloadUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_readerPopover_assets);
				mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", editionGuid);
				mListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

					@Override
					public void finished(String data, boolean fromCache) {
						parseAssetList(data, fromCache);
					}

					@Override
					public void cancelled() {
					}

					@Override
					public void failed(DownloaderException dex) {
						try {
							// On a no-cache failure the retriever is not told the file did not
							// parse, and the run ends with downloadFinished, as when the list does
							// not parse.
							if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
								if (mDownloader != null) {
									mDownloader.fileDidNotParse(context, mDownloadUrl, "feeds", false, true, false);
									mDownloader = null;
								}
							} else if (editionChangeListener != null) {
								editionChangeListener.downloadFinished(editionGuid);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				progressListener = new V3_Listeners.ProgressListener() {

					@Override
					public void updateProgress(Integer progress) {
					}

					@Override
					public void finished() {
						try {
							// Example: 8 popovers with 2 left gives (8 - 2) / 8 * 100 = 75.
							int progress = (int) (((double) (totalDownloads - mDownloads.size()) / (double) totalDownloads) * 100.0);
							if (editionChangeListener != null)
								editionChangeListener.progressUpdate(editionGuid, progress);
							downloadPopover();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// An interrupted file is skipped and the next one started, so one failure does
					// not stop the phase.
					@Override
					public void interupted() {
						downloadPopover();
					}
				};

				doDownload();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void doDownload() {
		try {
			// The retriever gets whatever mListener holds at this moment, so each caller assigns
			// it first.
			mDownloader = application.getHttpRetriever(context, mDownloadUrl, mListener);

			if(mDownloader != null)
				mDownloader.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void parseAssetList(String data, boolean fromCache) {
		try {
			ArrayList<String> assets = PopoverParser.parseAssetsList(data);
			if(assets != null) {
				int count = assets.size();
				// The retriever is told the list parsed only when it held assets; a list that
				// parses to null ends the whole run, skipping the popover phase too.
				if (count > 0) {
					if (mDownloader != null) {
						if (application != null) {
							mDownloader.fileParsedCorrectly(application, mDownloadUrl, "feeds", fromCache);
							mDownloader = null;
						}
					}
					this.totalDownloads = count;
					mDownloads = new Stack<String>();
					mDownloads.addAll(assets);
					downloadPopover();
				} else {
					// No assets: go straight on to the popover list phase.
					downloadPopoverContents();
				}
			}
			else {
				if(editionChangeListener != null)
					editionChangeListener.downloadFinished(editionGuid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void downloadPopover() {
		try {
			if(!isCancelled && application != null) {
				if (mDownloads.size() > 0) {
					String popover = mDownloads.pop();

					// The MD5 of the URL becomes the local file name, handed to PageDownloader
					// with both GUIDs.
					mDownloadUrl = StaticUtils.makeMd5(popover);

					pageDownloader = new PageDownloader(publicationGuid, editionGuid, mDownloadUrl, context, progressListener);
					// Spaces are the only characters encoded before the URL is fetched.
					pageDownloader.execute(popover.replace(" ", "%20"));
				} else {
					if(isAssetsList) {
						downloadPopoverContents();
					} else {
						if(editionChangeListener != null)
							editionChangeListener.downloadFinished(editionGuid);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void downloadPopoverContents() {

		try {

			mDownloadUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_readerPopovers);
			mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", editionGuid);

			// The flag appends with &, so the URL template must already contain a query string.
			if(application.getResources().getBoolean(R.bool.buildFlag_reader_shouldUseFileIdForPopovers))
				mDownloadUrl += "&sdk_based=true";

			mListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String data, boolean fromCache) {
					parsePopoverList(data, fromCache);
				}

				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException dex) {
					try {
						if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							if (mDownloader != null) {
								mDownloader.fileDidNotParse(application, mDownloadUrl, "feeds", false, true, false);
								mDownloader = null;
							}
						} else if (editionChangeListener != null) {
							editionChangeListener.downloadFinished(editionGuid);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			doDownload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void parsePopoverList(String data, boolean fromCache) {

		try {
			ArrayList<PopoverStub> stubs = PopoverListParser.parsePopoverList(data);
			if(stubs != null) {
				if (mDownloader != null) {
					mDownloader.fileParsedCorrectly(context, mDownloadUrl, "feeds", fromCache);
					mDownloader = null;
				}

				int count = stubs.size();
				if (count > 0) {
					mDownloads = new Stack<String>();
					for (PopoverStub stub : stubs) {
						// The stack pops in reverse, so the last stub is fetched first.
						mDownloads.add(stub.url);
					}
					isAssetsList = false;
					totalDownloads = count;
					downloadPopover();
				} else {
					if(editionChangeListener != null)
						editionChangeListener.downloadFinished(editionGuid);
				}
			}
			else {
				if(editionChangeListener != null)
					editionChangeListener.downloadFinished(editionGuid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*--Can be used to cancel all downloading tasks--*/
	public void cancel() {
		try {
			// Context is cleared too, so a later downloadPopovers call does nothing, while the
			// flag stops downloadPopover at its next call.
			isCancelled = true;
			this.context = null;
			if (pageDownloader != null) {
				pageDownloader.cancel(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handed to the retriever by doDownload and replaced when the run moves from the asset list to
	 * the popover list.
	 */
	protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mListener;
}
