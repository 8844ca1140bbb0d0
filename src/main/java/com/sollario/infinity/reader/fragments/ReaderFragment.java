/*
 * Runs a paged edition reader: it fetches an edition's page feed, parses it on an EditionParser
 * into pageGroups, and hands those groups to a horizontal ViewPager adapter and a horizontal
 * thumbnail strip. Page moves go through horizontalPageChangeListener and jumpToPage. These
 * enforce pageLimit for logged-out readers, store the position in application.pageIndex and fire
 * page tracking. Download progress for the open edition reaches the progress bar through
 * editionChangeListener, which is registered with either a progressive downloader or the shared
 * download manager. A popup menu, built from the default resource or from server-supplied custom
 * items, dispatches search, share, download, section jumps and template views. onActivityCreated
 * must build the listeners before setupViews and updateAdapter, because the adapters capture them
 * when they are created.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.GasEngineerLoginDialog;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.LocalImageCache;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailGroupAdapter;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityEditionDownloader;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;
import com.sollario.infinity.reader.objectified.ParcelableEdition;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.parser.MenuParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.VisibilityStateAwareRelativeLayout;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;
import com.pdftron.pdf.PDFNet;

import it.sephiroth.android.library.widget.HListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReaderFragment extends BasicFragment {
	public static final String TAG = "ReaderFragment";
	private boolean isMenuBarHidden = false;
	/**
	 * Index of the current ViewPager item, which is a page group. In double-paged landscape one
	 * item holds a spread, so this is roughly half the column index. It is saved, restored,
	 * bookmarked and used to label the page.
	 */
	public int horizontalPageNumber = 0;
	/**
	 * Position within the current column, as last reported by the vertical pager listener. It is
	 * only compared against the new position so that repeat selections are ignored.
	 */
	public int verticalPageNumber = 0;
	public String foregroundColour = "#0099ff";
	/**
	 * Set to true in onCreateView when the fragment starts in landscape, and flipped on each
	 * configuration change. Most layout code also checks the current orientation, so double pages
	 * take effect only in landscape.
	 */
	public boolean isDoublePaged = false;
	public boolean isProgressive = false;
	protected int lastOrientation;
	protected boolean isLoaded = false;
	public boolean alreadyNotified = false;

    /**
     * Label of the last page sent to tracking. trackPageLoaded skips a page whose label equals
     * this one.
     */
    protected String lastPage = "";
	
	/**
	 * Comes from the parser's second result. When true, pageGroups is stored reversed, so index 0
	 * holds the last page.
	 */
	public boolean isRightToLeft = false;	
	protected String publicationGuid;
	protected String editionGuid;
	protected SharedPreferences mSharedPreferences;
	protected boolean hasTrackedEdition = false;
	protected ArrayList<CustomMenuItem> customMenuItems;
	
	protected boolean useSections = false;
	public ArrayList<String> sectionTitles;
	/**
	 * Entries of the form "name:number", split from the parser's '|' separated section string.
	 * getMySection and getPageCount compare the number against 1-based page numbers to build
	 * labels such as "A2".
	 */
	protected String[] sections;
	
	protected boolean alreadyShownThumbnails = false;
	
	/**
	 * -1 means no preview limit. Otherwise it is the number of pages or columns a logged-out
	 * reader may open before the subscription screen is shown.
	 */
	protected int pageLimit = -1;
	public boolean isFromArchive = false;

	//UI Declarations
	protected HorizontalAdapter pageAdapter;	
	public ThumbnailGroupAdapter thumbnailGroupAdapter;
	
	/** Views */
	protected ViewPager viewPager;
	protected HListView thumbnails;
	protected ViewPager.OnPageChangeListener horizontalPageChangeListener;
	protected ViewPager.OnPageChangeListener verticalPageChangeListener;

    public View.OnClickListener publicPageClickListener;
	protected View.OnClickListener pageClickListener;
	protected Listeners.EditionChangeListener editionChangeListener;
	
	public ProgressBar progressBar;
	public ProgressBar loadingSpinner;
	
	//Listeners
	public Listeners.ValueChangeListener pageChangeListener;
	public Listeners.MenuHiderCallback menuHiderCallback;
	protected com.sollario.infinity.reader.Listeners.ThumbClickListener thumbClickListener;
	public com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;
	
	private boolean isFading = false;
	
	protected VisibilityStateAwareRelativeLayout thumbnailsContainer;
	
	protected InfinityDownloadManager downloadManager;
	public Listeners.EditionChangeListener containerEditionListener;
	
	public InfinityProgressiveDownloader progressiveDownloader;
	
	//PDF
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	
	public PS_Edition edition;
	protected String downloadUrl;
	protected PS_HttpRetrieverV25 downloader;
	protected PS_EditionDataSource dataSource;
	
	protected HashMap<String, String> mOmnitureParams;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns null when any lookup or cast below throws, so the host gets no view at all
		// rather than a partial one.
		ViewGroup contentView = null;
		try{
			contentView = (ViewGroup)inflater.inflate(R.layout.fragment_reader, container, false);
			viewPager = (ViewPager)contentView.findViewById(R.id.readerFragment_pager);			
			progressBar = (ProgressBar)contentView.findViewById(R.id.readerFragment_progressBar);
			loadingSpinner= (ProgressBar)contentView.findViewById(R.id.readerFragment_loadingSpinner);

			thumbnailsContainer = (VisibilityStateAwareRelativeLayout) contentView.findViewById(R.id.readerFragment_thumbnailsContainer);			
			// The fade callback keeps the toolbar in step with the strip. When the strip stops
			// being VISIBLE while the menu is shown, it toggles the menu hidden through
			// publicPageClickListener, and it toggles it back when the strip reappears.
			// publicPageClickListener must be set before a fade happens.
			thumbnailsContainer.setCanFade(this.getResources().getBoolean(R.bool.buildFlag_reader_hideThumbnailsAfterTimeout), new Listeners.MenuHiderCallback() {											
				@Override
				public void callBack(int state) {
					if (getResources().getBoolean(R.bool.buildFlag_reader_hideToolbarAfterThumbnailFade)) {
						boolean fadeable = (state == View.VISIBLE) ? true : false;
						if (!fadeable && !isMenuBarHidden) {
							isMenuBarHidden = !isMenuBarHidden;
				            publicPageClickListener.onClick(null);
						} else if (fadeable && isMenuBarHidden) {
							isMenuBarHidden = !isMenuBarHidden;
				            publicPageClickListener.onClick(null);
						}
					}
				}			
			});

			thumbnails = (HListView)thumbnailsContainer.findViewById(R.id.readerFragment_thumbnails);
			// ACTION_UP restarts the fade timer and every other action stops it, so the strip
			// cannot fade out in the middle of a drag. Returning false lets the HListView still
			// handle the touch and scroll.
			thumbnails.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_UP:
						thumbnailsContainer.startTimer();
						break;
					default:
						thumbnailsContainer.stopTimer();
						break;
					}
					
					return false;
				}
			});
			
			final TextView thumbnailCloseButton = (TextView) thumbnailsContainer.findViewById(R.id.readerFragment_thumbnails_close);
			thumbnailCloseButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Stops the timer before hiding, so a pending fade does not run against a
					// strip that is already invisible.
					thumbnailsContainer.stopTimer();
					thumbnailsContainer.setVisibility(View.INVISIBLE);
				}
			});
			
			//Shown only when the build flag enables it
			if (getResources().getBoolean(R.bool.buildFlag_reader_showThumbnailCloseButton)) {
				thumbnailCloseButton.setVisibility(View.VISIBLE);
			}
			
			//Handle Doublepaged
			lastOrientation = this.getResources().getConfiguration().orientation;
			if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				isDoublePaged = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			contentView = null;
		}
		return contentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
			outState.putString("publicationGuid", publicationGuid);
			outState.putString("editionGuid", editionGuid);			
			outState.putBoolean("isDoublePaged", isDoublePaged);
			outState.putInt("pageNumber", horizontalPageNumber);
			outState.putString("foregroundColour", foregroundColour);
			outState.putBoolean("alreadyShownThumbnails", alreadyShownThumbnails);
			super.onSaveInstanceState(outState);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		try {
			super.onActivityCreated(savedInstanceState);
			
			// The same flag later switches page labels between plain numbers and section-relative
			// ones in getMySection.
			useSections = this.getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
			
			// Reads back the keys that onSaveInstanceState wrote, so a recreated fragment reopens
			// the same edition, page and colour.
			if (savedInstanceState != null) {
				editionGuid = savedInstanceState.getString("editionGuid");
				publicationGuid = savedInstanceState.getString("publicationGuid");
				isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
				horizontalPageNumber = savedInstanceState.getInt("pageNumber");
				foregroundColour = savedInstanceState.getString("foregroundColour");
			}
			
			//Initialize The PDFNet SDK
			PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
			
			//Thumbnail click listener
			thumbClickListener = new com.sollario.infinity.reader.Listeners.ThumbClickListener() {				
				@Override
				public void pageClicked(int page, int column) {
					try{
						if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							jumpToPage(page, column * 2);							
						} else {
							jumpToPage(page, column);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			
			// When clickShowsMenu is off, a page tap toggles the thumbnail strip. After that, the
			// tap is forwarded to the host only when neither hideToolbarAfterThumbnailFade nor
			// collapseToolbarOnHide is set, and isMenuBarHidden tracks the host's toggle.
			pageClickListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					try{
						boolean allowPageClicks = getResources().getBoolean(R.bool.buildFlag_reader_clickShowsMenu);
						if (!allowPageClicks) {
							if (thumbnailsContainer.getVisibility() != View.VISIBLE) {
								thumbnailsContainer.setVisibility(View.VISIBLE);
								ViewTreeObserver vto = thumbnailsContainer.getViewTreeObserver(); 
								// The strip can only scroll to the current group once it has been
								// laid out with a height. The listener removes itself on its first
								// non-zero layout, using the older method name below Jelly Bean.
								vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
								    @SuppressLint("NewApi")
								    @Override 
								    public void onGlobalLayout() { 
								    	try {
									    	if (thumbnailsContainer.getHeight() > 0) {
									    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
									    			thumbnailsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									    		} else {
									    			thumbnailsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									    		}									    	
										        thumbnails.setSelection(horizontalPageNumber);
										        alreadyShownThumbnails = false;
									    	}
								    	} catch (Exception ex) {
								    		ex.printStackTrace();
								    	}
								    } 
								});						
							} else {
								thumbnailsContainer.stopTimer();
								thumbnailsContainer.setVisibility(View.INVISIBLE);	
								alreadyShownThumbnails = true;
							}	
						}

						if(publicPageClickListener != null) {
							if(!getResources().getBoolean(R.bool.buildFlag_reader_hideToolbarAfterThumbnailFade)) {
								if(!getResources().getBoolean(R.bool.buildFlag_collapseToolbarOnHide)) {
                                    publicPageClickListener.onClick(v);
                                    isMenuBarHidden = !isMenuBarHidden;
                                }
							}
						}

					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			
			// Handed to the pager adapter rather than set on the ViewPager. Clearing
			// alreadyNotified lets the following triggerOnValueChangedEvents send one tracking hit
			// for the new position.
			verticalPageChangeListener = new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageSelected(int position) {
					try{
						if (verticalPageNumber != position) {
							alreadyNotified = false;							
							verticalPageNumber = position;
	
							//Update the thumbnails view
							updateThumbnails(position);
							triggerOnValueChangedEvents();
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}			
				@Override
				public void onPageScrollStateChanged(int state) {}
			};
			
			horizontalPageChangeListener = new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageSelected(int position) {
					try{		
						// The strip highlight is updated before the isLoaded check, so it follows
						// the pager even while updateAdapter is calling this listener during the
						// first load.
						thumbnailGroupAdapter.selectedGroup = position;
						thumbnailGroupAdapter.notifyDataSetChanged();										
						if (Math.abs(position - horizontalPageNumber) > 1) {
							thumbnails.setSelection(position);
						} else {
							thumbnails.setSelection(position);
						}
	
						// updateAdapter calls this listener before parseEditionPages sets
						// isLoaded. Limit checks, saving and tracking therefore start only once
						// the first load has finished.
						if (isLoaded) {
							if (horizontalPageNumber != position) {
								alreadyNotified = false;
								horizontalPageNumber = position;								
								if (pageLimit != -1 && !application.isLoggedIn()) {
									// In double-paged landscape the position is a spread index.
									// With pageLimit 5, halfLimit is 2 and the threshold is 3, and
									// the reader is sent back to (3,3), which jumpToPage rounds to
									// item 2. With pageLimit 6, the threshold is 4 and the target
									// is (5,5), which becomes item 3.
									if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
										int halfLimit = (pageLimit - 1) / 2;
										if (position >= halfLimit + (pageLimit % 2 == 0 ? 2 : 1)) {
											jumpToPage(pageLimit - (pageLimit % 2 == 0 ? 1 : 2), pageLimit - (pageLimit % 2 == 0 ? 1 : 2));
											((InfinityReaderActivity)getActivity()).openSubs(editionGuid);
											return;
										}									
									}
									
									// Single-page case. With pageLimit 5, position 5 jumps back to
									// column 4 and then opens the subscription screen.
									if (position > pageLimit - 1) {
										jumpToPage(pageLimit - 1, pageLimit - 1);
										((InfinityReaderActivity)getActivity()).openSubs(editionGuid);
										return;
									}
								}					
								savePageIndex();
								triggerOnValueChangedEvents();
							}	
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}			
				@Override
				public void onPageScrollStateChanged(int state) {}
			};			
			// Only the horizontal listener goes on the ViewPager itself. The vertical one reaches
			// each page through the adapter in getPagerAdapter.
			viewPager.setOnPageChangeListener(horizontalPageChangeListener);
						
			// The download manager and the progressive downloader share this listener, so each
			// callback filters on this fragment's editionGuid and ignores other editions. Handled
			// events are forwarded to containerEditionListener when one is set.
			editionChangeListener = new Listeners.EditionChangeListener() {
				@Override
				public void progressUpdate(String editionGuid, int progress) {
					try{
						if (editionGuid.equals(ReaderFragment.this.editionGuid)) {
							// The bar starts indeterminate. The first real progress value switches
							// it to a determinate bar.
							if (progressBar.isIndeterminate()) {
								progressBar.setIndeterminate(false);
							}
							
							progressBar.setProgress(progress);
							
							//Trigger containers
							if (containerEditionListener != null) {
								containerEditionListener.progressUpdate(editionGuid, progress);
							}
						}
					}catch(Exception ex){ex.printStackTrace();}
				}
				
				@Override
				public void downloadStarted(String editionGuid) {
					try{
						if (editionGuid.equals(ReaderFragment.this.editionGuid)) {
							progressBar.setVisibility(View.VISIBLE);
							
							//Trigger containers
							if (containerEditionListener != null) {
								containerEditionListener.downloadStarted(editionGuid);
							}
						}						
					}catch(Exception ex){ex.printStackTrace();}
				}
					
				@Override
				public void downloadFinished(final String editionGuid) {
					try{
						if (editionGuid.equals(ReaderFragment.this.editionGuid)) {
							// Once the edition's thumbnail is cached, the callback records the
							// edition in the data source at 100 percent. An empty page count is
							// stored as 0, and the title falls back to the date when the name is
							// empty.
							InfinityEditionDownloader.cacheThumbnail(editionGuid, new Listeners.CallbackListener() {
								@Override
								public Object doCallback(Object... params) {
									isProgressive = false;									
									progressBar.setVisibility(View.GONE);			
									
									dataSource.createEdition(
											edition.editionguid, 
											edition.pubguid,
											StaticUtils.isNotEmptyOrNull(edition.pages) ? (Integer.parseInt(edition.pages)) : (0),
											(TextUtils.isEmpty(edition.name) ? edition.date : edition.name),
											edition.date, 
											edition.pubName);									

									dataSource.setDownloadProgress(ReaderFragment.this.edition.editionguid, 100);
									dataSource.notifyDownloadFinished(ReaderFragment.this.edition.editionguid);

									if (downloadManager != null) {										
										//Remove Listeners
										if (isProgressive) {
											downloadManager.downloadFinished(ReaderFragment.this.editionGuid);
										}

										if (downloadManager.downloadChangeListeners != null) {
											// Unregisters this listener from the manager so that
											// later events for the finished edition no longer
											// reach the fragment.
											downloadManager.downloadChangeListeners.remove(ReaderFragment.this.editionChangeListener);
										}
									}
									
									//Tell Other receipients
									application.editionDownloadComplete(edition.name);
									
									//Trigger containers
									if (containerEditionListener != null) {
										containerEditionListener.downloadFinished(editionGuid);
									}
									return null;
								}
							});						
						}						
					}catch(Exception ex){ex.printStackTrace();}
				}
					
				@Override
				public void cancelDownload(String editionGuid) {}
					
				@Override
				public void pauseDownload(String editionGuid) {}
					
				@Override
				public void deletePage(String editionGuid) {}
					
				@Override
				public void deleteEdition(String editionGuid) {}

				@Override
				public void resumeDownload(String editionGuid) { }
			};
			
			// These are fetched before updateReader so that the download callbacks and
			// checkProgressiveDownload have a data source to use.
			downloadManager = application.getDownloadManager();
			dataSource = downloadManager.getEditionDataSource();
			
			if (getArguments() != null) {
				// The host passes the edition details inside a nested bundle stored under
				// "readerBundle".
				Bundle b = getArguments().getBundle("readerBundle");				
				if (b != null) {
					updateReader(b);	
				}
			}
		}catch(Exception ex){ex.printStackTrace();}								
		// Sits outside the try block, so the adapters are built even when an earlier step threw.
		// setupViews starts the page fetch itself when an editionGuid is set and nothing has
		// loaded yet.
		setupViews();
	}
	
	/**
	 * Chooses how download progress is followed. With no stored edition and a network, a
	 * progressive downloader fetches the parsed pages into the per-edition folder. With a stored
	 * edition whose download_state is not 4 and a network, the fragment listens on the download
	 * manager. In every other case the bar is hidden.
	 */
	protected void checkProgressiveDownload() {
		try{
			if (!getResources().getBoolean(R.bool.buildFlag_disableProgressiveDownload)) {
				InfinityDownloadManager downloadManager = application.getDownloadManager();
				PS_EditionModel storedEdition = downloadManager.getEditionDataSource().getEdition(editionGuid);
				if (storedEdition == null && application.isNetworkAvailable()) {					
					// With no parsed groups there is nothing to fetch, so the bar is hidden, but
					// isProgressive is still set.
					if (pageGroups != null && pageGroups.size() > 0) {
						progressiveDownloader = new InfinityProgressiveDownloader();
						progressiveDownloader.edition = edition;
						progressiveDownloader.context = application;
						progressiveDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
						progressiveDownloader.pageGroups = pageGroups;
						progressiveDownloader.editionChangeListener = editionChangeListener;
						progressiveDownloader.downloadPages();	
					} else {
						progressBar.setVisibility(View.GONE);
					}
					
					isProgressive = true;					
				} else if (storedEdition != null && (storedEdition == null || storedEdition.download_state != 4) && application.isNetworkAvailable()) {
					//Check not already in there
					if (!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
						downloadManager.downloadChangeListeners.add(editionChangeListener);
					}	
				} else {
					progressBar.setVisibility(View.GONE);
				}	
			}	else {
				progressBar.setVisibility(View.GONE);
			}		
		} catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Does nothing unless a pageChangeListener is set. The page report is delayed by 100 ms, and
	 * tracking is sent at most once per page change through alreadyNotified.
	 */
	public void triggerOnValueChangedEvents() {
		try{
			if (pageChangeListener != null) {				
				if (getView() != null) {
					getView().postDelayed(new Runnable() {
						public void run() {
							try{						
								// Right-to-left reports count from the other end. With 10 groups
								// and horizontalPageNumber 9, the value sent is "1".
								int page = isRightToLeft ? pageGroups.size() - horizontalPageNumber : horizontalPageNumber;
								pageChangeListener.valueChanged("pageNumber", Integer.toString(page));	
							}catch (Exception ex) { ex.printStackTrace(); }
						}
					}, 100);
				}
				
				if (!alreadyNotified) {
					trackPageLoaded();
					alreadyNotified = true;
				}			
			}
		} catch(Exception ex) { ex.printStackTrace();}				
	}
	
	/**
	 * Only sends a hit when the fragment is attached and the page label differs from lastPage. The
	 * same label seen twice in a row is sent once.
	 */
	protected void trackPageLoaded() {
		try{
			if (isAdded()) {
				String pageNumber = getPageNumber();
				if (pageNumber != null && application != null && !(lastPage.equals(pageNumber))) {
					ArrayList<TrackingConfig> configs = application.trackingConfigs;				
					if (configs != null && configs.size() > 0) {
						Bundle data = new Bundle();
						data.putString("PUBLICATIONNAME", edition.pubName);
						data.putString("PUBLICATIONGUID", edition.pubguid);
						data.putString("EDITIONGUID", edition.editionguid);
						data.putString("EDITIONNAME", edition.name);
						data.putString("PAGENUMBER", pageNumber);
						
						for (TrackingConfig config : configs) {
							if (config.events != null) {
								// The loop stops at the first config that has a "PageLoaded"
								// event, whatever its provider. Only a "Google Analytics" provider
								// actually sends anything.
								TrackingEvent eventData = config.events.get("PageLoaded");
								if (eventData != null) {
									if (config.provider.equals("Google Analytics")){
										// The screen name keeps only the text before the first
										// space, so a spread label "4 - 5" becomes "4".
										String pageName = "Reader - " + edition.name + " - " + pageNumber.split(" ")[0];
										TrackingMinion.setScreenName(pageName);		
										TrackingMinion.trackSpecialOnGA(eventData, data);	
										TrackingMinion.trackPageSession(getActivity(), pageName);
									}								
									break;
								}
							}					
						}					
					}
					
					// Omniture takes precedence over CoreMetrics. When Omniture is enabled and
					// configured, CoreMetrics is never called from here.
					if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
						HashMap<String, Object> omnitureParams = getOmnitureParams();
						if (omnitureParams != null) {
							application.mOmnitureHandler.triggerEvent(getActivity(), "editionPageView", omnitureParams);	
						}						
					} else if (application.enableCoreMetricsTracking) {
						trackCoreMetrics();
					}
					
					lastPage = pageNumber;
				}
			}
		} catch(Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Starts from generateEditionOmniture and returns null when that returns null. It then
	 * replaces the "edition" entry with a ParcelableEdition copy of the edition's fields, which
	 * doSearch puts into an Intent extra.
	 */
	protected HashMap<String, Object> getOmnitureParams() {
		HashMap<String, Object> omnitureParams = null;
		try {
			omnitureParams = generateEditionOmniture(getPageNumber());
			if (omnitureParams != null) {
				ParcelableEdition safeEdition = new ParcelableEdition();
				safeEdition.date = this.edition.date;
				safeEdition.editionguid = this.edition.editionguid;
				safeEdition.lastmodified = this.edition.lastmodified;
				safeEdition.name = this.edition.name;
				safeEdition.pages = this.edition.pages;
				safeEdition.pubguid = this.edition.pubguid;
				safeEdition.pubName = this.edition.pubName;
				safeEdition.url = this.edition.url;
				omnitureParams.put("edition", safeEdition);

				if (mOmnitureParams != null && mOmnitureParams.size() > 0) {
					HashMap<String, Object> convertedOmniParams = application.mOmnitureHandler.convertParams(mOmnitureParams);
					if (convertedOmniParams != null) {
						omnitureParams.putAll(convertedOmniParams);
					}
				}
				
				Collection<Object> values = omnitureParams.values();
				if (values != null && values.size() > 0) {
					// Putting to a key that already exists is not a structural change, so this
					// loop can rewrite values while it iterates. Any value equal to "reader" under
					// a key other than pageName is replaced by the pageName value.
					for (Map.Entry<String, Object> entry : omnitureParams.entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						if ("reader".equals(value) && !key.equals("pageName")) {
							omnitureParams.put(key, omnitureParams.get("pageName"));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			omnitureParams = null;
		}
		return omnitureParams;
	}
	
	/**
	 * Returns null when Omniture is disabled or not configured, and when pageNumber is null,
	 * because that throws inside the try block. As a side effect it writes the resolved page name
	 * into the activity's omniture_pageName.
	 */
	protected HashMap<String, Object> generateEditionOmniture(String pageNumber) {
		HashMap<String, Object> omnitureParams = null;
		try {
			if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				omnitureParams = new HashMap<String, Object>();
				
				BasicActivity basicAct = (BasicActivity)getActivity();
				HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
				if (customTypes != null && customTypes.size() > 0) {
					Object pageName = customTypes.get("editionPageName");
					
					if (pageName instanceof String) {
						basicAct.omniture_pageName = (String)pageName;
					} else {
						String appName = this.application.getName();
						// Fallback name, for example "<app>-Digital Edition Reader-<edition
						// name>-Page4 - 5" when the label is a spread.
						basicAct.omniture_pageName = appName + "-Digital Edition Reader-" + edition.name + "-Page" + pageNumber;
					}
					
					Object contentType = customTypes.get("editionPageType");
					if (contentType instanceof String) {
						omnitureParams.put("pageContentType", contentType);
					}	
				}
				
				omnitureParams.put("edition", edition);
				omnitureParams.put("currentPage", getPageNumber());	
			
				// Any label other than exactly "1", spread labels included, marks the hit as
				// beyond the first page.
				if (!pageNumber.equals("1")) {
					omnitureParams.put("beyondFirstPage", true);
				}
				
				if (!TextUtils.isEmpty(basicAct.omniture_pageName)) {
					// A name containing '%' is treated as a template and resolved against the
					// params and the edition before it is stored.
					if (basicAct.omniture_pageName.contains("%")) {
						basicAct.omniture_pageName = application.mOmnitureHandler.parsePlaceholders(basicAct.omniture_pageName, omnitureParams, edition);
					}					
					omnitureParams.put("pageName", basicAct.omniture_pageName);
				}	
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
			omnitureParams = null;
		}
		return omnitureParams;
	}
	
	@Override
	protected void trackCoreMetrics() {
		try{
			// Each call starts a new thread for the request. The id is the site id, a '|' and the
			// paper label with its edition-name and page-number placeholders filled in, then
			// upper-cased and URI-encoded.
			final Thread pageViewThread = new Thread(){
		    	public void run() {
		    		try{
		    			if(isAdded()) {
		    				TaggingRequest request = TaggingHttpClient.getInstance().createRequest(getActivity());             
		    				
		                    String pageId = application.coreMetrics_siteId + "|";
		                    
		                    if(isFromArchive) {
		                    	pageId += getString(R.string.cm_paperFromArchive_label);
		                    } else {
		                    	pageId += getString(R.string.cm_paper_label);
		                    }
		                    
		    				pageId = pageId.replace("%%editionName%%", edition.name);
		                    pageId = pageId.replace("%%pageNumber%%", getPageNumber());
	
		    				pageId = Uri.encode(pageId.toUpperCase());                
		    				// The category string depends on the application's isGoogle flag.
		    				String contentCategory = !InfinityApplication.isGoogle ? getString(R.string.cm_paperCategoryKindle) : getString(R.string.cm_paperCategoryGoogle); 
		    				contentCategory = Uri.encode(contentCategory.toUpperCase());
		    				
		    				request.firePageview(pageId, contentCategory, application.coreMetrics_userId);
		    			}
		            } catch (Exception ex) {
		    			ex.printStackTrace();
		    		}  		
		    	}
		    };
		    pageViewThread.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**Returns the thumbnail view for the current horizontal page, taken from the list if visible, otherwise created by the adapter.
	 * 
	 * @param listView The list view in question
	 * @param position The position to check
	 * @return The thumbnail view, or null on failure
	 */
	protected View getViewForPosition(HListView listView, int position ) {
		View retVal = null;
		try{
			// Visible range example: with first position 4 and 3 children the last position is 6,
			// so horizontalPageNumber 5 maps to child index 1. Outside that range the adapter
			// builds a new view for the position instead.
			int firstListItemPosition = listView.getFirstVisiblePosition();
		    int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
		    if (horizontalPageNumber < firstListItemPosition || horizontalPageNumber > lastListItemPosition ) {
		    	retVal = listView.getAdapter().getView(horizontalPageNumber, null, listView);
		    } else {
		    	final int childIndex = horizontalPageNumber - firstListItemPosition;
		    	retVal = listView.getChildAt(childIndex);
		    }
		}catch(Exception ex){ex.printStackTrace();}
	    return retVal;
	}

	/**Updates the state of the Reader layout.
	 * 
	 * @param makeDoubled Whether the ReaderView should be displayed in doubled page view
	 */
	public void setDoublePaged(boolean makeDoubled) {
		try{
			isDoublePaged = makeDoubled;	
			
			// Flattens every column and regroups them for the current layout. The stored pageIndex
			// for the edition replaces horizontalPageNumber first, so the reader lands back on the
			// same column.
			if (pageGroups != null) {
				String key = publicationGuid + "." + editionGuid;
				if (application.pageIndex.containsKey(key)) {
					horizontalPageNumber = application.pageIndex.get(key);
				}			
				
				//Preserve the current pagenumber
				int preservedCurrentPage = horizontalPageNumber;
				
				//New page group array of arrays
				ArrayList<ArrayList<ArrayList<ReaderPage>>> newPageGroup = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
				
				//Copy array into temporary array
				ArrayList<ArrayList<ReaderPage>> columns = new ArrayList<ArrayList<ReaderPage>>();
				for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
					for (ArrayList<ReaderPage> column : group) {
						columns.add(column);	
					}
				}
				columns.trimToSize();
				
				//Split into pairs
				int count = 0;
				int columnCount = columns.size();
				ArrayList<ArrayList<ReaderPage>> pairSlice = new ArrayList<ArrayList<ReaderPage>>();
				// In portrait, or in landscape when not double-paged, each column becomes its own
				// group. In double-paged landscape, 5 columns become [c0], [c1,c2], [c3,c4] and 4
				// columns become [c0], [c1,c2], [c3]. The first column stands alone and the final
				// column always closes a group.
				for (ArrayList<ReaderPage> column : columns) {
					pairSlice.add(column);
					
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						pairSlice.trimToSize();
						newPageGroup.add(pairSlice);
						pairSlice = new ArrayList<ArrayList<ReaderPage>>();
					} else {				
						if (isDoublePaged && count < columnCount - 1) {
							if (count % 2 == 0) {
								pairSlice.trimToSize();
								newPageGroup.add(pairSlice);
								pairSlice = new ArrayList<ArrayList<ReaderPage>>();
							}
						} else {
							pairSlice.trimToSize();
							newPageGroup.add(pairSlice);
							pairSlice = new ArrayList<ArrayList<ReaderPage>>();
						}
					}
					
					if (isRightToLeft) {
						Collections.reverse(pairSlice);
					}
					
					count++;
				}
				
				newPageGroup.trimToSize();
				pageGroups = newPageGroup;
				
				//Repopulate adapter
				updateAdapter();
				// preservedCurrentPage is a column-style index. In double-paged landscape
				// jumpToPage halves it, rounding odd values up.
				jumpToPage(0, preservedCurrentPage);
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	protected void setupViews() {
		try{
			// The adapters are created here before any pages are known. updateAdapter rebuilds the
			// pager adapter once the feed has been parsed.
			pageAdapter = getPagerAdapter();
			viewPager.setAdapter(pageAdapter);

			thumbnailGroupAdapter = getThumbsAdapter();
			thumbnails.setAdapter(thumbnailGroupAdapter);

			if (editionGuid != null && !editionGuid.equals("") && !isLoaded) {
				downloadEditionPages(editionGuid);
			}
			
			try{
				if (foregroundColour != null) {
					// An unparseable colour throws IllegalArgumentException, which is ignored, so
					// the progress bar keeps its default tint.
					int colour = Color.parseColor(foregroundColour);
					progressBar.getIndeterminateDrawable().setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
					progressBar.getProgressDrawable().setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
				}
			}catch (IllegalArgumentException ex) { }
		}catch(Exception ex){ex.printStackTrace();}
	}

	private ThumbnailGroupAdapter getThumbsAdapter(){
	    ThumbnailGroupAdapter adapter = null;
	    try{
		    adapter = new ThumbnailGroupAdapter();
	
			adapter.highlightColour = foregroundColour;
			adapter.pageClickListener = thumbClickListener;
			adapter.rightToLeftReader = isRightToLeft;
			// Thumbnails load through the app's Volley queue with a local cache, from the same
			// per-edition folder the downloaders write to.
			adapter.mLocalImageLoader =  new ImageLoader(RequestQueueSingleton.getInstance().getRequestQueue(), new LocalImageCache());
			adapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
			// Reads the same flag as useSections, so thumbnail labels follow the same numbering
			// scheme.
			adapter.usePageNumsFromPageGroups = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    	adapter = null;
	    }
		return adapter;
	}
	
	protected HorizontalAdapter getPagerAdapter() {
		HorizontalAdapter retVal = null;
		try{
			// Child fragment manager, because the pages are nested inside this fragment.
			// getPagerAdapter returns null on failure and setupViews then sets a null adapter.
			retVal = new HorizontalAdapter(getChildFragmentManager());	
			retVal.pageClickListener  = pageClickListener;
			retVal.goLeftListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					moveLeft();
				}
			};
			retVal.goRightListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					moveRight();
				}
			};
			
			retVal.goUpListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					moveUp();
				}
			};
			
			retVal.goDownListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					moveDown();
				}
			};
			
			retVal.verticalPageChangeListener = verticalPageChangeListener;
		}catch(Exception ex){
			ex.printStackTrace();
			retVal = null;
		}
		return retVal;
	}
	
	public void updateReader(Bundle b) {
		if (b != null) {
			try{
				// All of these keys are read from the bundle. "PAGENUMBER" is an int, while
				// "pageCount" and "pageLimit" are strings.
				editionGuid = b.getString("EDITIONGUID");
				String pageCount = b.getString("pageCount");
				publicationGuid = b.getString("PUBLICATIONGUID");
				String editionName = b.getString("EDITIONNAME");
				String pubName = b.getString("PUBLICATIONNAME");
				String date = b.getString("editionDate");				
				horizontalPageNumber = b.getInt("PAGENUMBER");				

				boolean loggedIn = b.getBoolean("loggedIn");
				// The limit applies only when the bundle says the reader is not logged in. A
				// non-numeric value throws here and skips the rest of the update.
				if (b.containsKey("pageLimit") && !loggedIn) {
					pageLimit = Integer.parseInt(b.getString("pageLimit"));
				}	
				
				Serializable customParams = b.getSerializable("omnitureParams");
				if (customParams instanceof HashMap) {
					mOmnitureParams = (HashMap<String, String>) customParams;
				}
				
				// The edition's page count comes from the bundle's "pageCount".
				// downloadFinished later parses it into the data source.
				createEditionObject(editionGuid, pageCount, publicationGuid, editionName, pubName, date);	
				// Marks the newly set edition as not yet tracked.
				hasTrackedEdition = false;
				
				// A detached fragment cannot fetch resources or an activity. In that case
				// setupViews starts the download later from onActivityCreated.
				if(isAdded()){
					downloadEditionPages(editionGuid);
				}	
			} catch(Exception ex) {
				ex.printStackTrace();
			}				
		}
	}
	
	protected void createEditionObject(String editionGuid, String pages, String publicationGuid, String name, String pubName, String date) {
    	edition = new PS_Edition();
    	edition.editionguid = editionGuid;
    	edition.pages = pages;
    	edition.pubguid = publicationGuid;
    	edition.name = name;
    	edition.pubName = pubName;
    	edition.date = date;
	}
	
	protected void downloadEditionPages(String editionGuid) {
		try{
			    // Fills the {EGUID}, {VERSIONID}, {APPID} and {PLATFORMID} placeholders of the
			    // configured pages URL. downloadUrl and downloader are fields shared with
			    // downloadReaderMenu.
			    downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", editionGuid);
			    downloadUrl = downloadUrl.replace("{VERSIONID}",StaticUtils.getAppVersion(getActivity()));
			    downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));			 
			    downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
				if (loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) {
					loadingSpinner.setVisibility(View.VISIBLE);
				}
				
				PS_HttpRetrieverV25.HttpRetrieverListenerV25 httpRerieverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {			
					@Override
					public void finished(String jsonString, boolean isCached) {
						parseEditionPages(jsonString, isCached);			
					}
					
					@Override
					public void failed(DownloaderException ex) {
						try{
							// For any error other than BADDOWNLOAD_NOCACHE, the failure is
							// reported to the retriever with fileDidNotParse and the spinner is
							// left as it is. With no cache to fall back on, the spinner is hidden
							// instead.
							if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
								if (downloader != null){
									downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
									downloader = null;
								}						
							} else {
								hideLoadingSpinner();
							}
						}catch(Exception e){e.printStackTrace();}					
					}
					
					@Override
					public void cancelled() {
					}
				};
				
				boolean forceCache = this.getResources().getBoolean(R.bool.buildFlag_reader_forceCache);
				// When the forceCache build flag is on and the URL has a stored file, a retriever
				// is built directly with its own flags. Otherwise the application supplies the
				// retriever.
				if (forceCache && application.fileExists(downloadUrl)) {
					downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, httpRerieverListener);
				} else {
					downloader = application.getHttpRetriever(getActivity(), downloadUrl, httpRerieverListener);
				}

				if (downloader != null) {
					downloader.execute();		
				}
		}catch(Exception ex) { ex.printStackTrace(); }
	}
	
	protected void parseEditionPages(final String jsonString, final boolean fromCache) {
		try {
			if (isAdded()) {			
				EditionParser editionParser = new EditionParser();
				// The parser receives the effective layout, that is double pages only in
				// landscape, so the groups it returns match what updateAdapter will show.
				editionParser.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;	
				editionParser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener() {					
					@Override
					public void failed() {
						try{
							if (downloader != null && isAdded()) {
								downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", fromCache, true, false);
								downloader = null;
							}
							hideLoadingSpinner();
						}catch(Exception e){e.printStackTrace();}
						
					}
					
					@Override
					public void editionParsed(Object[] params) {
						if (params != null) {
							try{
								alreadyShownThumbnails = false;
								// Result layout: params[0] is the page groups, params[1] the
								// right-to-left flag, and params[2] an optional '|' separated
								// section string.
								isRightToLeft = (Boolean)params[1];
								String secs = params[2] != null ? (String)params[2] : null;
								if (secs != null) {
									sections = secs.split("\\|");
								}
								ArrayList<ArrayList<ArrayList<ReaderPage>>> groups = (ArrayList<ArrayList<ArrayList<ReaderPage>>>)params[0];
								if (groups != null) {
									// The retriever is told that the file parsed and is then
									// cleared, so it is reported only once. The menu request below
									// can then safely reuse the downloader field.
									if (downloader != null && isAdded()) {
										downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", fromCache);								
										downloader = null;
									}	
									
									pageGroups = groups;
									
									// The groups are reversed before any adapter sees them. For
									// right-to-left editions the reader then starts at the last
									// index, which holds the first page.
									if (isRightToLeft) {
										Collections.reverse(pageGroups);
									}
									
									updateAdapter();
									
									String key = publicationGuid + "." + editionGuid;
									if (isRightToLeft) {
										horizontalPageNumber = pageGroups.size() - 1;
									}
									
									// The bookmark is only read when the preferences are first
									// opened. A stored "HorizontalPage" value overrides both the
									// bundle page and the right-to-left start.
									if (mSharedPreferences == null) {
										mSharedPreferences = getActivity().getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);	
										
										if (mSharedPreferences.contains("HorizontalPage" + editionGuid) && getResources().getBoolean(R.bool.buildFlag_bookmarkReaderPages)) {
											horizontalPageNumber = mSharedPreferences.getInt("HorizontalPage" + editionGuid, 0);
										}		
									}
									
									// Runs while isLoaded is still false, so the pager listener
									// only updates the strip. jumpToPage itself saves the index
									// and triggers the page events.
									jumpToPage(0, horizontalPageNumber);
									checkProgressiveDownload();
									
									isLoaded = true;
									hideLoadingSpinner();

									// Starts only after the page feed has been handled, because it
									// overwrites the downloadUrl and downloader fields.
									downloadReaderMenu();

									trackEditionOpen();
								}
							}catch(Exception e){
								e.printStackTrace();
							}							
						}
					}
				};
				editionParser.execute(jsonString);
			}
		} catch(Exception ex) {
			ex.printStackTrace();	
			hideLoadingSpinner();
		}

	}
	
	protected void downloadReaderMenu() {
		try{
			if(isAdded()) {
				// Same placeholder scheme as the pages URL, except that {PLATFORMID} comes from
				// getTemplateApplicationPlatform and the edition goes into {EDITION_GUID}.
				downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_customReaderMenu);	
				downloadUrl = downloadUrl.replace("{VERSIONID}",StaticUtils.getAppVersion(getActivity()));
			    downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));			 
			    downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());		
			    downloadUrl = downloadUrl.replace("{EDITION_GUID}", editionGuid);
				if (loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) {
					loadingSpinner.setVisibility(View.VISIBLE);
				}
				
				PS_HttpRetrieverV25.HttpRetrieverListenerV25 httpListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {			
					@Override
					public void finished(String jsonString, boolean isCached) {
						parseReaderMenu(jsonString, isCached);
					}
					
					@Override
					public void failed(DownloaderException ex) {
						try{
							if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
								if (downloader != null && isAdded()){
									downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
									downloader = null;
								}							
							} else {
								hideLoadingSpinner();
							}
						}catch(Exception e){e.printStackTrace();}			
					}
					
					@Override
					public void cancelled() {
					}
				};
				
				downloader = application.getHttpRetriever(getActivity(), downloadUrl, httpListener);
				if (downloader != null) {
					downloader.execute();
				}
			}
		}catch(Exception ex) { ex.printStackTrace(); }
	}
	
	protected void parseReaderMenu(final String jsonString, final boolean fromCache) {
		try{
			ArrayList<CustomMenuItem> items = MenuParser.parseCustomMenu(jsonString);
			// A null parse result is not reported as a failure. An empty list keeps
			// customMenuItems as it was, so openReaderMenu falls back to the resource menu while
			// it is null.
			if (items != null) {
				if (downloader != null && isAdded()) {
					downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", fromCache);
					downloader = null;
				}				
				
				if (items.size() > 0) {
					customMenuItems = items;
					
					if (useSections) {
						generateSectionTitles();
					}
				}
			}
			hideLoadingSpinner();
		}catch(Exception ex) { ex.printStackTrace(); }
	}

	protected void hideLoadingSpinner() {
		try{
			if (isAdded() && loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE) {
				// Views may only be changed on the main thread. Callbacks running elsewhere post
				// the change to the spinner's view instead.
				if(Looper.getMainLooper().equals(Looper.myLooper())){
					loadingSpinner.setVisibility(View.GONE);
                }else{
                    loadingSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                loadingSpinner.setVisibility(View.GONE);
                            }catch(Exception ex){ ex.printStackTrace(); }
                        }
                    });
                }
			}	
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	protected void updateAdapter() {
		try{
			if (isAdded()) {
				// Pushes the current groups, the effective double-page state, the direction and
				// the sections into the strip adapter before resetting it on the list.
				thumbnailGroupAdapter.pageGroups = pageGroups;
				thumbnailGroupAdapter.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				thumbnailGroupAdapter.rightToLeftReader = isRightToLeft;
				thumbnailGroupAdapter.sections = sections;
				thumbnailGroupAdapter.notifyDataSetChanged();			
				
				thumbnails.setAdapter(thumbnailGroupAdapter);
				
				boolean showPageThumbnailsInitially = getResources().getBoolean(R.bool.buildFlag_reader_showPageThumbnailsInitially);							
				// The strip is shown only when it should start visible, has not already been shown
				// for this load, and will not fade by itself. In every other case it is forced
				// invisible.
				if (showPageThumbnailsInitially && !alreadyShownThumbnails) {
					if(thumbnailsContainer.getVisibility() != View.VISIBLE 
							&& !getResources().getBoolean(R.bool.buildFlag_reader_hideThumbnailsAfterTimeout)) {
						thumbnailsContainer.setVisibility(View.VISIBLE);
					}
				} else {
					if (thumbnailsContainer.getVisibility() != View.INVISIBLE) {
						thumbnailsContainer.setVisibility(View.INVISIBLE);	
					}
				}
				
				boolean allowHideMenu = getResources().getBoolean(R.bool.buildFlag_reader_allowHideMenu);
				if (allowHideMenu) {
					// When allowHideMenu is set, menuHiderCallback must be non-null. It receives
					// the toolbar state matching isMenuBarHidden.
					menuHiderCallback.callBack(isMenuBarHidden ? View.INVISIBLE : View.VISIBLE);
				}
				
				// A new pager adapter is built each time so that it picks up the new groups, GUIDs
				// and orientation. The final direct listener call brings the strip's selected
				// group in line with horizontalPageNumber.
				pageAdapter = getPagerAdapter();
				pageAdapter.pageGroups = pageGroups;
				pageAdapter.editionGuid = editionGuid;
				pageAdapter.publicationGuid = publicationGuid;				
				pageAdapter.isDoublePaged = isDoublePaged;
				pageAdapter.orientation = getResources().getConfiguration().orientation;
				pageAdapter.notifyDataSetChanged();
				
				viewPager.setAdapter(pageAdapter);
				horizontalPageChangeListener.onPageSelected(horizontalPageNumber);
			} 
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void moveLeft() {
		try{
			if (viewPager.getCurrentItem() > 0){
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);								
			}		
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void moveRight() {
		try{
			if (viewPager.getCurrentItem() < pageGroups.size()){
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);											
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void moveUp() {
		try{
			// registeredFragments is keyed by pager position. When the current page is not
			// registered, or is another type, nothing happens.
			BasicFragment fragment =  pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if (fragment instanceof HorizontalFragment) {
				HorizontalFragment frag = (HorizontalFragment)fragment;
				frag.moveUp();
			} else if (fragment instanceof DPSFragment) {
				DPSFragment frag = (DPSFragment)fragment;
				frag.moveUp();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void moveDown() {
		try{
			BasicFragment fragment =  pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if (fragment instanceof HorizontalFragment) {
				HorizontalFragment frag = (HorizontalFragment)fragment;
				frag.moveDown();
			} else if (fragment instanceof DPSFragment) {
				DPSFragment frag = (DPSFragment)fragment;
				frag.moveDown();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	/**Jumps reader to a given page and group.
	 * 
	 * @param page The page to jump to
	 * @param pageGroup The pageGroup to jump to
	 */
	public void jumpToPage(int page, int pageGroup) {
		try {
			// Either index at or past the limit opens the subscription screen for a logged-out
			// reader. Nothing moves in that case.
			if (pageLimit != -1 && (pageGroup >= pageLimit || page >= pageLimit) && !application.isLoggedIn()) {
				((InfinityReaderActivity)getActivity()).openSubs(editionGuid);
			} else {
				// In double-paged landscape the pager item is half of pageGroup, rounded up.
				// pageGroup 5 gives item 3 and pageGroup 4 gives item 2. setCurrentItem is skipped
				// when the pager is already there.
				if (viewPager.getCurrentItem() != (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (pageGroup + 1) / 2 : pageGroup)) {
					int setHoriz = 0;
					if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (pageGroup % 2 == 1) {
							pageGroup++;
						}
						
						setHoriz = pageGroup/2;
					} else {
						setHoriz = pageGroup;
					}						
					horizontalPageNumber = setHoriz;
					viewPager.setCurrentItem(setHoriz);
				}
						
				// After any move, the target page fragment scrolls its column to the page index.
				// If the fragment is not registered yet the scroll is skipped, but the index is
				// still saved and reported.
				BasicFragment fragment =  pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
				if (fragment instanceof HorizontalFragment) {
					HorizontalFragment frag = (HorizontalFragment)fragment;
					frag.moveTo(page);
				} else if (fragment instanceof DPSFragment) {
					DPSFragment frag = (DPSFragment)fragment;
					frag.moveTo(page);
				}
				
				savePageIndex();
				triggerOnValueChangedEvents();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	public void findAndJumpToPage(String pageNumberName){
		try{
			if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				// Double-paged search passes group index times 2 as the column, which jumpToPage
				// halves. pageIndex restarts for each column.
				int groupIndex = -1;
				for(ArrayList<ArrayList<ReaderPage>> group : pageGroups){	
					groupIndex++;
					for(ArrayList<ReaderPage> column : group){
						int pageIndex = -1;
						for(ReaderPage page : column){
							pageIndex++;
							if(page.pageNum.equals(pageNumberName)){
								jumpToPage(pageIndex,groupIndex * 2);
								
								return;
							}
						}
					}
				}
			}else{
				// Single-page search counts columns across all groups. The third column overall is
				// passed to jumpToPage as column 2, and the first matching pageNum wins.
				int columnIndex = -1;
				for(ArrayList<ArrayList<ReaderPage>> group : pageGroups){	
					for(ArrayList<ReaderPage> column : group){
						columnIndex++;
						int pageIndex = -1;
						for(ReaderPage page : column){
							pageIndex++;
							if(page.pageNum.equals(pageNumberName)){
								jumpToPage(pageIndex,columnIndex);
								
								return;
							}
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * position is the vertical page index. In double-paged mode both the left and right thumbnail
	 * lists of the current group highlight and scroll to it.
	 */
	protected void updateThumbnails(int position){
		try{
			View thumb = getViewForPosition(thumbnails, horizontalPageNumber);
			if (thumb != null) {
				if (isDoublePaged) {
					View child = thumb.findViewById(R.id.thumbnails_listView_left);
					if (child != null) {
						ListView listView = (ListView)child;
						ThumbnailAdapter adapt = (ThumbnailAdapter)listView.getAdapter();
						adapt.selectedItem = position;
						adapt.notifyDataSetChanged();							

						listView.smoothScrollToPosition(position);
					}							
					
					child = thumb.findViewById(R.id.thumbnails_listView_right);
					if (child != null) {
						ListView listView = (ListView)child; 
						ThumbnailAdapter adapt = (ThumbnailAdapter)listView.getAdapter();
						adapt.selectedItem = position;
						adapt.notifyDataSetChanged();							

						listView.smoothScrollToPosition(position);
					}						
				} else {
					ListView listView = (ListView)thumb;
					ThumbnailAdapter adapt = (ThumbnailAdapter)listView.getAdapter();
					adapt.selectedItem = position;
					adapt.notifyDataSetChanged();							

					listView.smoothScrollToPosition(position);
				}
			}	
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void openReaderMenu(View anchorView) {
		try{
			if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				String pageNumber = getPageNumber();
				if (!TextUtils.isEmpty(pageNumber)) {
					HashMap<String, Object> omnitureParams = generateEditionOmniture(pageNumber);
					if (omnitureParams != null) {
						application.mOmnitureHandler.triggerEvent(getActivity(), "openedEditionMenu", omnitureParams);	
					}	
				}
			}
	
			// Custom items take ids 0 to n-1, which the default branch uses to look them up. The
			// resource menu's items are matched by their resource ids.
			PopupMenu popup = new PopupMenu(getActivity(), anchorView);		
			if (customMenuItems == null) {
				popup.inflate(R.menu.reader_main);
			} else {
				int size = customMenuItems.size();
				for (int i = 0; i < size; i++) {
					CustomMenuItem item = customMenuItems.get(i);
					popup.getMenu().add(0, i, 0, item.title);
				}
			}
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						switch (item.getItemId()) {
						case R.id.action_search:
							doSearch();
							return true;
						case R.id.action_dledition:
							downloadEdition();
							return true;
						case R.id.action_share:
							doShare();
							return true;
						case R.id.action_openLatestEdition:
							openLatestEdition();
							return true;
						default:
							if (item.getItemId() < customMenuItems.size()) {
								CustomMenuItem clickedItem = customMenuItems.get(item.getItemId());
								if (clickedItem != null) {
									// A "loadView" action opens a template view, while
									// "jumpToSection" jumps to the item's page label and sends a
									// section-jump tracking event. Other action names map to the
									// built-in commands.
									if (clickedItem.action.equalsIgnoreCase("loadView")) {
										CustomLoadViewMenuItem loadViewItem = (CustomLoadViewMenuItem)clickedItem;
										loadView(loadViewItem);
										return true;
									} else if (clickedItem.action.equalsIgnoreCase("jumpToSection")) {
										CustomSectionJumpMenuItem sectionItem = (CustomSectionJumpMenuItem)clickedItem;
										findAndJumpToPage(sectionItem.pageNumber);
										
										if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
											String pageNumber = getPageNumber();
											if (!TextUtils.isEmpty(pageNumber)) {
												HashMap<String, Object> omnitureParams = generateEditionOmniture(pageNumber);
												if (omnitureParams != null) {
													omnitureParams.put("readerMenuSection", clickedItem.title);
													application.mOmnitureHandler.triggerEvent(getActivity(), "editionSectionJump", omnitureParams);
												}	
											}
										}	
									} else { 
										switch (clickedItem.action) {
										case "showPages":
											showPages();
											return true;
										case "search":
											doSearch();
											return true;
										case "share":
											doShare();
											return true;
										case "downloadEdition":
											downloadEdition();
											return true;
										case "latestEdition":
											openLatestEdition();
											return true;
										}
									}
								}
							}
							break;
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					return false;
				}
			});
			
			popup.show();	
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	protected void loadView(CustomLoadViewMenuItem loadView) {
		try{
			String opacity = "";
			// opacity stays "" unless the cached template's root view has a default state for the
			// current orientation that supplies one.
			Template t = application.cachedTemplates.get(loadView.viewId);
			
			if (t != null) {
				ViewConfiguration root = t.viewConfigurations.get(t.rootIdentifier);
				if (root != null) {
					com.sollario.infinity.components.objectified.infinity.State chosenState = StateMinion.getChosenState(root, "default", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);				
					if (chosenState != null) {
						opacity = StateMinion.getNamedBinding("opacity", chosenState);	
					}
				}
			}	
			Intent intent = null;
			
			// The lightBox style wins over everything else. Otherwise an opacity of exactly "0"
			// selects the transparent activity.
			if (loadView.presentationStyle.equals("lightBox")) {
				intent = new Intent(getActivity(), LightBoxActivity.class);
				intent.putExtra("lightBox", true);
			} else {
				if (!opacity.equals("0")) {
					intent = new Intent(getActivity(), InfinityActivity.class);
				} else {
					intent = new Intent(getActivity(), TransparentInfinityActivity.class);
				}
			}
			
			// A cached template is passed as "viewId". An uncached one is passed under
			// "viewIdDownload" instead.
			if (t != null) {
				intent.putExtra("viewId", loadView.viewId);	
			} else {
				intent.putExtra("viewIdDownload", loadView.viewId);
			}
			
			FeedContent content = new FeedContent();
			content.strings = new HashMap<String, String>();
			content.strings.put("editionguid", editionGuid);
			content.strings.put("publicationguid", publicationGuid);
			intent.putExtra("itemDataBundle", content);
			startActivityForResult(intent, 776);			
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	protected void openLatestEdition() {
		try {
			PS_Edition serverEdition = application.getLatestEdition();
			
			// Does nothing when no latest edition is known or when it is already the open edition.
			// Otherwise it resets the state and cancels any progressive download before loading.
			if (serverEdition != null && !serverEdition.editionguid.equals(editionGuid)) {
				isLoaded = false;
				
				edition = serverEdition;
				editionGuid = edition.editionguid;
				publicationGuid = edition.pubguid;
				String key = publicationGuid + "." + editionGuid;
				horizontalPageNumber = 0;
				

				if (progressiveDownloader != null) {
					progressiveDownloader.cancel();
				}

				// For this app id, an edition not yet stored needs a network and a verified login.
				// A logged-in reader is verified again with the saved credentials, and a failed
				// check shows the login dialog.
				if (getString(R.string.config_appId).equals("2832")) {
					PS_EditionDataSource mDataSource = ((InfinityDownloadManager)application.getDownloadManager()).getEditionDataSource();
					if (mDataSource.getEdition(edition.editionguid) != null) {
						downloadEditionPages(edition.editionguid);
					} else {
						if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
							if (!application.isLoggedIn()) {
								showGELoginDialog(edition.editionguid);
							} else {
								final SharedPreferences prefs = getActivity().getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
								String email = prefs.getString("loginUsername", "");
								String password = prefs.getString("loginPassword", "");

								ProgressDialog mDialog = new ProgressDialog(getActivity());
								mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								GasEngineerLoginDialog.login(getActivity(), email, password, mDialog, "Verifying subsciption", new PS_LoginManager.LoginListener() {								
									@Override
									public void success() {
										downloadEditionPages(edition.editionguid);
									}
									@Override
									public void failure(String message) {
										Toast.makeText(getActivity(), "Your access has expired. Please renew your registration and log in again to read the latest edition.", Toast.LENGTH_SHORT).show();
										showGELoginDialog(edition.editionguid);
									}
								});
							}
						} else {
							Toast.makeText(getActivity(), "Please go online to open editions which have not been downloaded", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// For every other app the pages load directly.
					downloadEditionPages(edition.editionguid);
				}
			}	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**Triggers the current edition's search functionality
	 */
	public void doSearch() {
		try{
			// Search is only offered online. The current page label is added to the tracking
			// params passed to the search activity.
			if (application.isNetworkAvailable()) {
				Intent intent = new Intent(getActivity(), InfinityReaderSearchActivity.class);
				intent.putExtra("eGuid", edition.editionguid);
				intent.putExtra("query", "");
				intent.putExtra("foregroundColor", foregroundColour);
				
				if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
					HashMap<String, Object> omniParams = getOmnitureParams();		
					String pageNumber = getPageNumber();	
					omniParams.put("currentPage", pageNumber);
					intent.putExtra("omnitureParams", omniParams);
				}	
				startActivityForResult(intent, 778);	
			} else {
				Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	protected void downloadEdition() {
		try{
			// Same gate as openLatestEdition. A stored edition downloads straight away, otherwise
			// the reader must be online and logged in. A null guid passed to the login dialog
			// means that success downloads the edition.
			boolean isGasEngineers = getActivity().getString(R.string.config_appId).equals("2832");
			if (isGasEngineers) {
				PS_EditionDataSource mDataSource = ((InfinityDownloadManager)application.getDownloadManager()).getEditionDataSource();
				if (mDataSource.getEdition(edition.editionguid) != null) {
					reallyDownloadEdition();
				} else {
					if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
						if (!application.isLoggedIn()) {
							showGELoginDialog(null);
						} else {
							final SharedPreferences prefs = getActivity().getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
							String email = prefs.getString("loginUsername", "");
							String password = prefs.getString("loginPassword", "");
							ProgressDialog mDialog = new ProgressDialog(getActivity());
							mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							GasEngineerLoginDialog.login(getActivity(), email, password, mDialog, "Verifying subsciption", new PS_LoginManager.LoginListener() {
								@Override
								public void success() {
									reallyDownloadEdition();
								}
								@Override
								public void failure(String message) {
									Toast.makeText(getActivity(), "Your access has expired. Please renew your registration and log in again to download this edition.", Toast.LENGTH_SHORT).show();
									showGELoginDialog(null);
								}
							});
						}
					} else {
						Toast.makeText(getActivity(), "Please go online to open editions which have not been downloaded", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				reallyDownloadEdition();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void showGELoginDialog(final String editionGuid) {
		final GasEngineerLoginDialog dialog = new GasEngineerLoginDialog();
		dialog.setLoginListener(new PS_LoginManager.LoginListener() {						
			@Override
			public void success() {
				// A guid means the login was for opening a latest edition, while null means it was
				// for downloading the current one.
				if (editionGuid != null) {
					downloadEditionPages(editionGuid);
				} else {
					reallyDownloadEdition();
				}
				if (application.isTablet()) {
					dialog.dismiss();
				} else {
					getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commit();
				}
			}							
			@Override
			public void failure(String message) { }
		});
		// Tablets show a dialog. Phones add it as a full-screen fragment on android.R.id.content
		// with a back-stack entry, and success removes it the same way it was shown.
		if (application.isTablet()) {
			dialog.show(getActivity().getSupportFragmentManager(), "login");
		} else {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
		}
	}
	
	private void reallyDownloadEdition() {
		// Stops the page-by-page download so that only the download manager fetches the edition
		// from here on. The listener is registered once before the download starts.
		if (isProgressive) {
			progressiveDownloader.cancel();
		}
		downloadManager = application.getDownloadManager();
		if (downloadManager != null) { 
			if (downloadManager.downloadChangeListeners != null 
					&& !downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
				downloadManager.downloadChangeListeners.add(editionChangeListener);
			}
			downloadManager.downloadEdition(edition, getActivity());
		}
		
	}
	
	protected void doShare() {
		try{
			// Subject example: "<publication> <edition> - " followed by the share link for the
			// first page of the current label.
			String subject = edition.pubName + " " + edition.name + " - " + getShareText(getPageNumber());
			
			Intent sendIntent = new Intent();			
			sendIntent.setAction(Intent.ACTION_SEND);		
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT,  subject);	
			sendIntent.setType("text/plain");
			startActivity(sendIntent);	
			
			if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				HashMap<String, Object> omnitureParams = getOmnitureParams();
				application.mOmnitureHandler.triggerEvent(getActivity(), "socialShare", omnitureParams);	
			}	
		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}
	
	protected String getShareText( String pageNumber) {
		//Need to cleanse out the next page if its a double page entry, technically in essence we'll just share the first of the linked pages anyhow
		String[] split = pageNumber.split("-");
		if (split.length > 0) {
			pageNumber = split[0].trim();
		}	
		
		String shareUrl = getString(R.string.urls_shareLink);
		// The GUID and page number are inserted right after the "eid=" and "pnum=" markers of the
		// configured link. A link without a marker is left unchanged for that value.
		if (shareUrl.contains("eid=")) {
			shareUrl = shareUrl.replace("eid=", "eid=" + edition.editionguid);
		}
		
		if (shareUrl.contains("pnum=")) {
			shareUrl = shareUrl.replace("pnum=", "pnum=" + pageNumber);
		}
		
		return shareUrl;
	}
		
	/**Opens the pages overview, or toggles the thumbnail strip when that replaces it.*/
	protected void showPages() {
		try{
			boolean replacePagesWithThumbnails = getResources().getBoolean(R.bool.buildFlag_reader_replacePagesWithThumbnails);
			if (!replacePagesWithThumbnails) { 
				Bundle b = new Bundle();
				b.putString("eGuid", edition.editionguid);
				// The count is the number of columns, which the pages activity receives as a
				// string.
				b.putString("pageCount", getSimplePageCount());
				Intent newIntent = new Intent(getActivity(), InfinityPagesActivity.class);
				newIntent.putExtra("pagesBundle", b);
				startActivityForResult(newIntent, 779);	
			} else {
				if (thumbnailsContainer.getVisibility() != View.VISIBLE) {
					thumbnailsContainer.setVisibility(View.VISIBLE);
					thumbnailsContainer.stopTimer();
				} else {
					thumbnailsContainer.stopTimer();
					thumbnailsContainer.setVisibility(View.INVISIBLE);	
				}	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void toggleTutorial(boolean toggle) {
		if (tutorialClickListener != null) {
			tutorialClickListener.toggleVisibility(toggle);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);	
			
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {			
					// The result codes are read in resultCode, not requestCode. 780 jumps within
					// this edition. 781 loads another edition, found in the application's
					// publications, at a given pager index.
					switch (resultCode) {
						case 780:
							final int position = b.getInt("position", 0);
							// For right-to-left editions the returned position is mirrored against
							// the column count. With 12 columns, position 2 becomes 12 - 1 - 2 =
							// 9.
							jumpToPage(0, isRightToLeft ? Integer.parseInt(getSimplePageCount()) - 1 - position : position);					
							break;
						case 781:
							horizontalPageNumber = b.getInt("position", 0);
							editionGuid = b.getString("EDITIONGUID");
							// Scans every publication. The last edition with a matching GUID wins
							// and supplies publicationGuid.
							for (PS_Publication publication : application.publications) {
								for (PS_Edition pubEdition : publication.editions) {
									if (pubEdition.editionguid.equals(editionGuid)) {
										edition = pubEdition;
										publicationGuid = edition.pubguid;
									}
								}
							}
							// Clearing isLoaded makes the new feed load like a first open.
							isLoaded = false;
							downloadEditionPages(editionGuid);
							break;						
					}					
				}
			}		
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}
	
	@Override
	public void onDestroy() {	
		try {
			// Cancels the page download and unregisters the shared listener, so a destroyed
			// fragment no longer receives progress. super.onDestroy runs even if this throws.
			if (progressiveDownloader != null) {
				progressiveDownloader.cancel();
				progressiveDownloader = null;
			}	
			
			if (application != null) {
				InfinityDownloadManager downloadManager = application.getDownloadManager();
				if (downloadManager != null && downloadManager.downloadChangeListeners != null) {
					downloadManager.downloadChangeListeners.remove(editionChangeListener);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			super.onDestroy();
		}		
	}
	
	@Override
	public void onPause() {
		// Copies the saved index into preferences when bookmarking is enabled. mSharedPreferences
		// stays null until the first parse, so nothing is stored before a feed has loaded.
		String key = publicationGuid + "." + editionGuid;
		if (application.pageIndex.containsKey(key)) {
			int pageNumber = application.pageIndex.get(key);
			if (mSharedPreferences != null && getResources().getBoolean(R.bool.buildFlag_bookmarkReaderPages)) {
				mSharedPreferences.edit().putInt("HorizontalPage" + editionGuid, pageNumber).commit();
			}			
		}

		super.onPause();
	}
	
	public String getPageNumber() {
		String pageNumber = null;
		try {
			if (pageGroups != null && pageGroups.size() > 0) {
				// Right-to-left maps back to reading order. With 10 groups, horizontalPageNumber 9
				// gives position 0. An out-of-range position returns null.
				int position = isRightToLeft ? pageGroups.size() - horizontalPageNumber - 1 : horizontalPageNumber;
				if (position > -1 && position < pageGroups.size()) {
					ArrayList<ArrayList<ReaderPage>> pageGroup = pageGroups.get(position);
					if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// In double-paged landscape, position 3 gives "6 - 7" when the group has
						// two columns. Position 0 uses page 1. Single pages give position + 1.
						String left = position != 0 ? getMySection(position * 2,useSections) : getMySection(1,useSections);
						if (pageGroup.size() > 1) {	
							if (position != 0) {
								left += (" - " + getMySection(position * 2 + 1,useSections));
							} else {
								left += (" - " + getMySection(1,useSections));
							}						
						}										
						pageNumber = left;
					} else {
						pageNumber = getMySection(position + 1, useSections);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}					
		return pageNumber;
	}
	
	/**
	 * Counts columns, not ReaderPage entries, and returns "0" when no groups have loaded.
	 */
	protected String getSimplePageCount() {
		String retVal = "0";
		try{
			int simplePageCount = 0;
			if (pageGroups != null) {
				for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
					simplePageCount += group.size();
				}
			}
			
			retVal = Integer.toString(simplePageCount);
		}catch(Exception ex){ex.printStackTrace();}
		return retVal;
	}
	
	public String getPageCount() {
		String retVal = null;
		try{
			if (!useSections) {
				retVal = getSimplePageCount();	
			} else {
				if (sections != null && sections.length > 0) {
					// Converts the current item to a 1-based page. Double-paged item 3 becomes 7,
					// and single item 5 becomes 6.
					int pageNumber = horizontalPageNumber;
					if (isDoublePaged && getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
						pageNumber *= 2;
						pageNumber +=1;
					} else {
						pageNumber += 1;
					}
						
					int sectionPage = 0;			
					String previousName = "";		
					String finalName = "";
					int count = 0;
					// With sections "A:4","B:10" and 20 columns, page 6 stops at B and selects A,
					// so the result is 10 - 4 = 6. Page 13 passes both and selects the last
					// section B, so the result is 20 - 10 = 10. Page 3 leaves finalName empty and
					// returns null.
					for (String section : sections) {
						String[] items = section.split(":");
						String name = items[0];
						int value = Integer.parseInt(items[1]);
						if (pageNumber <= value) {
							finalName = previousName;
							break;
						} else {
							if (section.equals(sections[sections.length-1])) {
								finalName = name;
								break;
							} else {
								previousName = name;
								count += 1;
							}
						}
						
						sectionPage = value;
					}
					
					if (!finalName.equals("")) {
						int sectionCount = 0;
						String[] nextSection = sections[count].split(":");
						String nextName = nextSection[0];
						int nextValue = Integer.parseInt(nextSection[1]);
						if (nextName.equals(finalName)) {					
							for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
								sectionCount += group.size();
							}
							sectionCount -= nextValue;
						} else {
							sectionCount = nextValue - sectionPage;
						}
						
						retVal = Integer.toString(sectionCount);	
					}		
				} else {
					retVal = getSimplePageCount();
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
		return retVal;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)  {		
		try{
			super.onConfigurationChanged(newConfig);
			// Setting alreadyNotified stops the relayout from sending a tracking hit. Each call
			// flips isDoublePaged, and setDoublePaged regroups the columns for the new
			// orientation.
			alreadyNotified = true;
			setDoublePaged(!isDoublePaged);
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	protected String getMySection(int pageNumber, boolean useSections) {
		String section = "";
		try{
			// With sections "A:4","B:10", page 3 gives "3" because no section precedes it, page 6
			// gives "A2" and page 13 gives "B3". Without sections the plain number is returned.
			if (useSections && sections != null && sections.length > 0) {
				
				String indexSection = "";			
				String previousName = "";
				int value = 0;
				int sectionPage = 0;
				
				for (String item : sections) {
					String[] items = item.split(":");
					indexSection = items[0];
					value = Integer.parseInt(items[1]);
					
					if (pageNumber <= value) {
						return previousName += (pageNumber - sectionPage);
					}else{
						if (item.equals(sections[sections.length-1])) {
							return indexSection += (pageNumber -  value);
						} else {
							previousName = indexSection;
						}
					}
					
					sectionPage = value;
				}
			}else{
				section = Integer.toString(pageNumber);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return section;
	}
	
	protected void trackEditionOpen() {		
		try {
			// Sends "editionOpen" once per load. The page name follows the same custom-type,
			// fallback and placeholder rules as generateEditionOmniture.
			if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				HashMap<String, Object> omnitureParams = new HashMap<String, Object>();				
				omnitureParams.put("edition", edition);

				if (mOmnitureParams != null && mOmnitureParams.size() > 0) {
					HashMap<String, Object> convertedOmniParams = application.mOmnitureHandler.convertParams(mOmnitureParams);	
					if (convertedOmniParams != null) {
						omnitureParams.putAll(convertedOmniParams);
					} 
					
					Collection<Object> values = omnitureParams.values();
					if (values != null && values.size() > 0) {
						for (Map.Entry<String, Object> entry : omnitureParams.entrySet()) {				
							String key = entry.getKey();
							Object value = entry.getValue();
							if ("reader".equals(value)) {
								omnitureParams.put(key, "pageName");
							}
						}
					}					
				}
				
				String pageNumber = getPageNumber();
				omnitureParams.put("currentPage", pageNumber);
				
				Object pageName = null;
				HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
				if (customTypes != null && customTypes.size() > 0) {
					pageName = customTypes.get("editionPageName");	
				}			
				
				BasicActivity basicAct = (BasicActivity)getActivity();
				if (pageName instanceof String) {
					basicAct.omniture_pageName = (String)pageName;
				} else {
					String appName = this.application.getName();
					basicAct.omniture_pageName = appName + "-Digital Edition Reader-" + edition.name + "-Page" + pageNumber;					
				}
								
				if (basicAct.omniture_pageName.contains("%")) {
					basicAct.omniture_pageName = application.mOmnitureHandler.parsePlaceholders(basicAct.omniture_pageName, omnitureParams, edition);
				}
				omnitureParams.put("pageName", basicAct.omniture_pageName);
				
				application.mOmnitureHandler.triggerEvent(getActivity(), "editionOpen", omnitureParams); 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void savePageIndex() {
		try{
			// In double-paged landscape the item is doubled and then reduced by one. Item 3 gives
			// 6 - 1 = 5, which jumpToPage rounds back up to item 3. Item 0 gives -1, which is
			// clamped to 0.
			int pageIndex = horizontalPageNumber;
			if (isDoublePaged && getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
				pageIndex *= 2;
				if (pageIndex % 2 == 0) {
					pageIndex -= 1;
				}
			}
			
			pageIndex = pageIndex < 0 ? 0 : pageIndex;
			// The key is "publicationGuid.editionGuid". setDoublePaged and onPause read the value
			// back from this map.
			application.pageIndex.put(publicationGuid + "." + editionGuid, pageIndex);	
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	protected void generateSectionTitles() {
		try{
			if (customMenuItems != null && customMenuItems.size() > 0) {
				sectionTitles = new ArrayList<String>();
				
				for (CustomMenuItem item : customMenuItems) {
					// Only section-jump items are kept, each stored as "title:pageNumber". When no
					// custom items exist, sectionTitles is left as it was.
					if (item.action.equalsIgnoreCase("jumpToSection")) {
						CustomSectionJumpMenuItem sectionItem = (CustomSectionJumpMenuItem)item;
						if (sectionItem != null) {
							sectionTitles.add(sectionItem.title + ":" + sectionItem.pageNumber);
						}
					}
				}
				
				sectionTitles.trimToSize();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
}
