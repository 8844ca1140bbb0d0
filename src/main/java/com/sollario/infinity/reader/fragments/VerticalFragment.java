/*
 * Shows one PDF page, or a two-page spread, and lays template-driven overlay views and link
 * rectangles on top of it. The comma-separated URLs in pdfUrl are downloaded one by one into a
 * per-edition folder and, when double-paged, merged into one file, which is opened in the PDF view
 * control. When the document finishes loading, the view and presentation modes are set, atex
 * content is fetched after a short delay, and loadView downloads templates whose ViewMakers build
 * the overlays that adjustPosition, updateLayout and loopLayout then place. A single change
 * listener, handed to the tool manager, reloads templates on zoom and moves overlays on scroll.
 * Page identity, navigation flags and click listeners sit in public fields that onActivityCreated
 * reads, so callers set them before it runs; on recreation they come back from the bundle and from
 * static maps keyed by publication, edition and pid.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.tools.InfinityNewsdayReader_AtexLoader;
import com.sollario.infinity.reader.tools.InfinityToolManager;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.reader.tools.PDFUtils;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.links.PS_Link;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

/**
 * The application field used throughout is not declared here and comes from BasicFragment; it
 * supplies the network check, the download manager, HTTP retrievers, cache-buster storage and
 * tracking.
 */
public class VerticalFragment extends BasicFragment{

    public static final String TAG = "VerticalFragment";

    /**
     * Zoom the PDF view reports as soon as the document loads; loadTemplate passes it to
     * ViewMaker.setScreenDensity.
     */
    protected double normalZoom;
    public float screenDensity;

    /**
     * Orientation last read in loadTemplate; loopLayout uses it to choose each view's portrait or
     * landscape layout.
     */
    protected int orientation;
    /**
     * Zero-based position of this page in the reader. Links and the atex handler get it plus one,
     * getPageNumber doubles it for landscape spreads, and position 0 picks a different
     * presentation mode in setReaderOrientation. It is saved under the key "pageNumber".
     */
    public int horizontalPosition;
    /**
     * When true, pdfUrl holds the URLs of both halves of a spread, completeDps merges them into
     * one file, and zoom math divides the canvas width by two.
     */
    public boolean isDoublePaged;

    /**
     * Comma-separated page URLs. When it is null or empty, no PDF is opened and onActivityCreated
     * goes straight to loadView.
     */
    public String pdfUrl;
    public String publicationGuid;
    public String editionGuid;
    public String pid;
    /**
     * Comma-separated template ids, one per page side. loadView treats "0", "null" and "null,null"
     * as no template, and onSaveInstanceState leaves "0" out of the bundle.
     */
    public String viewId;

    /**
     * Each flag decides whether its arrow is shown and wired to its listener in onActivityCreated;
     * all four are saved in the bundle.
     */
    public boolean canGoLeft;
    public boolean canGoRight;
    public boolean canGoUp;
    public boolean canGoDown;

    /**
     * These listeners cannot go into a Bundle, so onSaveInstanceState stores them in the static
     * ClickListeners maps and onActivityCreated reads them back under the same key.
     */
    public View.OnClickListener pageClickListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;

    protected Handler mHandler;
    protected Template leftTemplate;
    protected Template rightTemplate;
    protected V3_Listeners.ProgressListener progressListener;
    protected V3_PDFViewCtrl mPDFView;
    protected Listeners.PDFChangeListener changeListener;

    /**
     * Canvas width and height captured when the document loads. Zoom is always the current canvas
     * width over this width: with 1000 at load and 2000 now, loadTemplate sets a zoom of 2.0.
     */
    protected double originalWidth;
    protected double originalHeight;
    /**
     * URL most recently popped from the download stack; onDestroy cancels its download when it is
     * non-empty.
     */
    protected String activeDownloadUrl;
    /**
     * Local path of the file to open. For one URL it is the downloaded file itself; for two it is
     * the merged file that completeDps writes.
     */
    protected String page;
    /**
     * Timestamp appended to the atex URL. failed() treats null as having no cached copy to try,
     * and tryLoadAtexFromCache sets it to null after dropping the parameter, which ends its retry.
     */
    protected String mCacheBuster;
    /**
     * Working folder for page files and cached atex, built as files dir + "/pdfs/" +
     * publicationGuid + "/" + editionGuid + "/".
     */
    protected String folderPath;
    protected String mAtexUrl;

    /**
     * False while atex for the first page of the view is fetched and rendered, true once the
     * second page has been started. This limits a layout pass to two atex loads;
     * setReaderOrientation resets it.
     */
    protected boolean doneAtexLeft = false;

    protected View leftView;
    protected ViewMaker leftViewMaker;
    protected View rightView;
    protected ViewMaker rightViewMaker;

    protected InfinityToolManager toolManager;
    /**
     * Page URLs still to download. They are popped from the top, so with "a,b" the URL "b" goes
     * first.
     */
    protected Stack<String> downloads;
    protected ViewGroup rootView;
    protected InfinityNewsdayReader_AtexLoader atexLoader;
    protected PS_HttpRetrieverV25 mAtexDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mAtexListener;

    /**
     * Posted to mHandler with a delay by setReaderOrientation; removing it before each post keeps
     * only one pending run.
     */
    protected Runnable atexLoaderRunnable;
    protected ProgressBar loadingSpinner;
    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected ImageView upArrow;
    protected ImageView downArrow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when inflating or a lookup throws, so the fragment then has no view; later
        // steps check mPDFView but use the arrows directly.
        ViewGroup vg = null;
        try{
            rootView = (ViewGroup) inflater.inflate(R.layout.view_pdfpage, container,false);
            mPDFView = (V3_PDFViewCtrl)rootView.findViewById(R.id.pdfPage_pdfView);
            // Black behind the page, with no per-page background colour of its own.
            mPDFView.setClientBackgroundColor(0, 0, 0, true);
            mPDFView.setupThumbnails(true, false, false, 0, 1024 * 1024 * 50, .1);
            mPDFView.setPageSpacing(0, 3, 0, 0);

            //set sensible zoom limits
            mPDFView.setZoomLimits(2, 1.0, 6.0);

            // The spinner is shown by loadPagePdf and hidden by the document load listener in
            // setupReader.
            loadingSpinner = (ProgressBar)rootView.findViewById(R.id.pdfPage_loadingSpinner);

            // The arrows live in the same root as the PDF view, so onActivityCreated calls
            // bringToFront to keep them above it.
            leftArrow = (ImageView)rootView.findViewById(R.id.pdfPage_arrow_left);
            rightArrow = (ImageView)rootView.findViewById(R.id.pdfPage_arrow_right);
            upArrow = (ImageView)rootView.findViewById(R.id.pdfPage_arrow_right_up);
            downArrow = (ImageView)rootView.findViewById(R.id.pdfPage_arrow_right_down);

            vg = rootView;
        }catch(Exception e){ e.printStackTrace(); }
        return  vg;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try{
            savedInstanceState.putString("pdfUrl", pdfUrl);
            // A viewId of "0" is not saved, so after restore it reads back as null and loadView
            // treats it the same way, as no template.
            if (viewId != null && !viewId.equals("0")){
                savedInstanceState.putString("viewId", viewId);
            }
            savedInstanceState.putString("publicationGuid", publicationGuid);
            savedInstanceState.putString("editionGuid", editionGuid);
            savedInstanceState.putString("pid", pid);
            savedInstanceState.putBoolean("isDoublePaged", isDoublePaged);
            savedInstanceState.putInt("pageNumber", horizontalPosition);
            savedInstanceState.putBoolean("canGoUp", canGoUp);
            savedInstanceState.putBoolean("canGoDown", canGoDown);
            savedInstanceState.putBoolean("canGoLeft", canGoLeft);
            savedInstanceState.putBoolean("canGoRight", canGoRight);

            //Listeners can't go into the bundle, so keep them keyed by page for restoring in onActivityCreated
            String key = publicationGuid + editionGuid + pid ;
            ClickListeners.clickListeners.put(key,pageClickListener);
            ClickListeners.upClickListeners.put(key,goUpListener);
            ClickListeners.downClickListeners.put(key,goDownListener);
            ClickListeners.leftClickListeners.put(key,goLeftListener);
            ClickListeners.rightClickListeners.put(key,goRightListener);

            // The parent's state is saved after this fragment's keys are written into the same
            // bundle.
            super.onSaveInstanceState(savedInstanceState);
        }catch(Exception e){ e.printStackTrace(); }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try{
            super.onActivityCreated(savedInstanceState);

            // Created on the thread that calls onActivityCreated, the main thread, so posted atex
            // and PDF-loading work runs there.
            mHandler = new Handler();
            atexLoaderRunnable = new Runnable() {
                @Override
                public void run() {
                    downloadAtex();
                }
            };

            // A null bundle means first creation: the public fields already hold what the caller
            // set, and nothing is read back.
            if (savedInstanceState != null) {
                pdfUrl = savedInstanceState.getString("pdfUrl");
                editionGuid = savedInstanceState.getString("editionGuid");
                pid = savedInstanceState.getString("pid");
                publicationGuid = savedInstanceState.getString("publicationGuid");
                viewId = savedInstanceState.getString("viewId");
                isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
                horizontalPosition = savedInstanceState.getInt("pageNumber");
                canGoUp = savedInstanceState.getBoolean("canGoUp");
                canGoDown = savedInstanceState.getBoolean("canGoDown");
                canGoLeft = savedInstanceState.getBoolean("canGoLeft");
                canGoRight = savedInstanceState.getBoolean("canGoRight");
                // Must match the key built in onSaveInstanceState; a page whose listeners were
                // never stored gets no arrow or tap actions.
                String key = publicationGuid + editionGuid + pid ;
                pageClickListener = ClickListeners.clickListeners.get(key);
                goUpListener = ClickListeners.upClickListeners.get(key);
                goDownListener = ClickListeners.downClickListeners.get(key);
                goLeftListener = ClickListeners.leftClickListeners.get(key);
                goRightListener = ClickListeners.rightClickListeners.get(key);
            }

            // One listener is shared by the tool manager for both overlay sides; setupPdfTools
            // attaches it, so it must exist before the tools are set up.
            changeListener = new Listeners.PDFChangeListener() {

                @Override
                public void scaleStart() {
                    if(leftViewMaker != null){
                        leftViewMaker.hideAllOverlaidViews();
                    }
                }

                @Override
                public void scaleChange() {
                    // Each half of a spread gets half the canvas width. With originalWidth 1000
                    // and a double-paged canvas of 3000, the width is 1500 and the zoom 1.5.
                    int calculatedWidth = (int) (mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));
                    double zoom = (double) calculatedWidth / originalWidth;
                    if(toolManager != null){
                        toolManager.calculatedZoom = zoom;
                    }
                    if(leftViewMaker != null){
                        loadTemplate(leftViewMaker, true);
                    }
                    if(rightViewMaker != null){
                        loadTemplate(rightViewMaker, false);
                    }
                }

                @Override
                public void scaleFinished() {
                    // Clearing isReady and isLoading before reloading lets the ViewMaker build
                    // again at the final zoom; scaleChange reloads without clearing them.
                    if(leftViewMaker != null){
                        leftViewMaker.isReady = false;
                        leftViewMaker.isLoading = false;
                        loadTemplate(leftViewMaker,true);
                    }
                    if(rightViewMaker != null){
                        rightViewMaker.isReady = false;
                        rightViewMaker.isLoading = false;
                        loadTemplate(rightViewMaker,false);
                    }
                }

                @Override
                public void moved() {
                    // Scrolling moves the page, so the overlays are placed again over the page
                    // origins.
                    adjustPosition();
                }

                @Override
                public void tapped() {
                    // A single tap on the page goes to the caller's page listener, with the PDF
                    // view as the clicked view.
                    if (pageClickListener != null){
                        pageClickListener.onClick(mPDFView);
                    }
                }
            };

            //get working folder
            folderPath = getActivity().getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
            // page is built from folderPath, so folderPath must be set first. Setup is posted 10
            // ms later on the fragment's view; with no URL, loadView runs at once and sizes
            // templates from the view rather than the PDF page.
            if (pdfUrl != null && !pdfUrl.equalsIgnoreCase("")){
                //was passed the url
                page = getDoublePagePdf();
                getView().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        setupReader();
                    }
                },10);
            }else{
                loadView();
            }

            // Each arrow is shown only when its flag is set; a listener restored as null leaves a
            // visible arrow that does nothing.
            if(canGoUp){
                upArrow.setVisibility(View.VISIBLE);
                upArrow.bringToFront();
                upArrow.setOnClickListener(goUpListener);
            }
            else{
                upArrow.setVisibility(View.GONE);
            }

            if(canGoDown){
                downArrow.setVisibility(View.VISIBLE);
                downArrow.bringToFront();
                downArrow.setOnClickListener(goDownListener);
            }
            else{
                downArrow.setVisibility(View.GONE);
            }

            if(canGoLeft){
                leftArrow.setVisibility(View.VISIBLE);
                leftArrow.bringToFront();
                leftArrow.setOnClickListener(goLeftListener);
            }
            else{
                leftArrow.setVisibility(View.GONE);
            }

            if(canGoRight){
                rightArrow.setVisibility(View.VISIBLE);
                rightArrow.bringToFront();
                rightArrow.setOnClickListener(goRightListener);
            }
            else{
                rightArrow.setVisibility(View.GONE);
            }

        }catch(Exception e){ e.printStackTrace(); }
    }


    /**
     * The load listener is registered before the file is opened or downloaded, so it is in place
     * when setDoc finishes. Capturing normalZoom and the original canvas size before loadView
     * matters, because templates and overlay layout divide by originalWidth.
     */
    protected void setupReader(){
        try{
            if (mPDFView != null){
                mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
                    @Override
                    public void onDocumentLoaded() {
                        try{
                            // Modes are set first so that the canvas size read below reflects
                            // them.
                            setReaderOrientation();
                            if(loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE){
                                loadingSpinner.setVisibility(View.GONE);
                            }
                            normalZoom = mPDFView.getZoom();
                            originalWidth = mPDFView.getCanvasWidth();
                            originalHeight = mPDFView.getCanvasHeight();
                            loadView();

                        }catch(Exception e){ e.printStackTrace(); }
                    }
                });

                // Tools are created here even before templates arrive, so taps and links work on a
                // page without overlays.
                setupPdfTools();
            }
            // When the merged or single file is already on disk, nothing is downloaded. Otherwise
            // every URL is fetched, and the last step of that chain merges or loads the file.
            if(!pdfExists(page)){
                downloadPage();
            }else{
                loadPagePdf();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Does nothing until setupPdfTools has created the tool manager. Each overlay's top-left
     * margin is set to the screen position of page-space point (0,0) on page 1 or 2, minus the
     * canvas height for y. For example, a screen y of 1800 with a canvas height of 2000 gives a
     * top margin of -200.
     */
    protected void adjustPosition(){
        try{
            if(toolManager != null){
                //left view
                double[] pos = mPDFView.convPagePtToScreenPt(0, 0, 1);
                int x = (int) pos[0];
                int y = (int) (pos[1] - mPDFView.getCanvasHeight() );

                if(leftView != null){
                    //adjust page margins
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    leftView.setLayoutParams(params);
                }

                //right view
                pos = mPDFView.convPagePtToScreenPt(0, 0, 2);
                x = (int) pos[0];
                y = (int) (pos[1] - mPDFView.getCanvasHeight() );

                if(rightView != null){
                    //adjust page margins
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    rightView.setLayoutParams(params);
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    protected void downloadPage(){
        try{
            // Its finished callback would start the next download, but the download chain below
            // works without it.
            progressListener = new V3_Listeners.ProgressListener() {
                @Override
                public void updateProgress(Integer progress) {}

                @Override
                public void finished() {
                    downloadSinglePage();
                }

                @Override
                public void interupted() {}
            };

            // A new stack on each call, so calling again starts over from the full URL list.
            downloads = new Stack<>();
            String[] urls = pdfUrl.split(",");
            Collections.addAll(downloads,urls);
            downloadSinglePage();
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Downloads pages one at a time through recursion. Each call pops one URL and then skips it if
     * it already exists, starts an async download whose callbacks call back in, or skips it when
     * offline. An empty stack ends the chain with a merge or a load, and a detached fragment stops
     * it without loading.
     */
    protected void downloadSinglePage(){
        try{
            if (isAdded()){
                if (downloads.size() > 0){
                    activeDownloadUrl = downloads.pop();

                    // The local file name is the MD5 of the URL, which completeDps and
                    // getDoublePagePdf rebuild the same way.
                    String localPid = StaticUtils.makeMd5(activeDownloadUrl);
                    File existingFile = new File(folderPath + localPid);

                    // An existing file is skipped synchronously, so the recursion is never deeper
                    // than the number of URLs.
                    if (existingFile.exists()){
                        downloadSinglePage();
                    }else{
                        if (application.isNetworkAvailable()){
                            String fileName = folderPath + localPid;
                            // Handed back as extraContent in the callbacks: index 0 is the target
                            // path and index 1 is the source URL.
                            Object[] packet = new Object[]{ fileName, activeDownloadUrl};
                            application.mNewsdayDownloadManager.download(activeDownloadUrl, "Downloading Page", StaticUtils.makeMd5(activeDownloadUrl), new com.sollario.infinity.components.Listeners.ManagedDownloadListener() {
                                @Override
                                public void progressUpdate(int i, Object[] extraContent) { }

                                @Override
                                public void downloadFailed(Object[] extraContent, DownloaderException e) {
                                    //move on to the next page
                                    downloadSinglePage();
                                }

                                @Override
                                public void downloadComplete(long id, String uri, Object[] extraContent) {
                                    try{
                                        // openFileDescriptor throws when the downloaded URI cannot
                                        // be opened, which sends control to the catch, and that
                                        // moves on to the next page.
                                        application.getContentResolver().openFileDescriptor(Uri.parse(uri), "r").close();
                                        File newFile = new File((String) extraContent[0]);
                                        // mkdirs also creates a directory at the file's own path.
                                        // The delete below removes that empty directory so that
                                        // FileOutputStream can create the file there.
                                        newFile.mkdirs();
                                        // copy the file to file system since PDFTron's lib uses the file path as unique document identifier
                                        if (newFile.exists()) newFile.delete();

                                        try (InputStream in = application.getContentResolver().openInputStream(Uri.parse(uri));
                                             OutputStream out = new FileOutputStream(newFile)) {
                                            // Copies in 1024-byte chunks until read returns -1 at
                                            // end of stream; try-with-resources closes both
                                            // streams even when the copy throws.
                                            byte[] buf = new byte[1024];
                                            int len;

                                            while ((len = in.read(buf)) > 0) {
                                                out.write(buf, 0, len);
                                            }
                                            out.flush();
                                        }

                                        // The manager is told, by source URL, that the file is no
                                        // longer needed once the copy exists in the page folder.
                                        if(application != null && application.mNewsdayDownloadManager != null){
                                            String url = (String)extraContent[1];
                                            application.mNewsdayDownloadManager.fileNoLongerNeeded(url);
                                        }
                                        if (isAdded()){
                                            downloadSinglePage();
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        // A failed copy moves on to the next page, as a failed download does.
                                        if (isAdded()){ downloadSinglePage(); }
                                    }
                                }
                            },packet);
                        }else{
                            // When offline, this URL is skipped; completeDps and loadPagePdf still
                            // check that the file exists before using it.
                            downloadSinglePage();
                        }
                    }
                }else{
                    // Every URL has been handled, though some may have failed; a spread must be
                    // merged before anything can be opened.
                    if (isDoublePaged){
                        completeDps();
                    }else{
                        loadPagePdf();
                    }
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Merges the downloaded halves into the file at page, then loads it. If the first half is
     * missing nothing happens and the spinner is never shown. If the second half is missing no
     * merge runs, but loadPagePdf still checks that page exists.
     */
    protected void completeDps(){
        try{
            String[] pids = pdfUrl.split(",");
            String fileName = folderPath + StaticUtils.makeMd5(pids[0]);
            if (pdfExists(fileName)){
                if (pids.length > 1){
                    String fileName2 = folderPath + StaticUtils.makeMd5(pids[1]);
                    if (pdfExists(fileName2)){
                        PDFUtils.makeDoublePage(fileName, fileName2, page);
                    }
                }else{
                    // A one-URL spread passes its single file as the second argument.
                    PDFUtils.makeDoublePage("", fileName, page);
                }
                loadPagePdf();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Builds the local path of the file to display. Two URLs u1,u2 give folderPath + md5(u1) + "_"
     * + md5(u2); one URL gives folderPath + md5(u1), the downloaded file itself, so no merge is
     * needed. Any URLs past the second are ignored, and an exception returns "".
     */
    protected String getDoublePagePdf(){
        String result = "";
        try{
            String[] pids = pdfUrl.split(",");
            if (pids.length > 1){
                result = folderPath + StaticUtils.makeMd5(pids[0]) + "_" + StaticUtils.makeMd5(pids[1]);
            }else{ result = folderPath + StaticUtils.makeMd5(pids[0]); }
        }catch(Exception e){ e.printStackTrace(); }
        return  result;
    }

    /**
     * Shows the spinner and opens the file 333 ms later. If page does not exist, the spinner stays
     * up and nothing is opened.
     */
    protected void loadPagePdf(){
        try{
            if (isAdded() && mPDFView != null){
                if(loadingSpinner != null){
                    if(loadingSpinner.getVisibility() != View.VISIBLE){
                        loadingSpinner.setVisibility(View.VISIBLE);
                    }
                    loadingSpinner.bringToFront();
                }

                if (pdfExists(page)){
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            try{
                                // Checked again after the delay, because the fragment may have
                                // been detached or destroyed in the meantime.
                                if (isAdded() && mPDFView != null){
                                    // Opens the document from its path; setDoc then triggers the
                                    // load listener registered in setupReader.
                                    PDFDoc doc = new PDFDoc(page);
                                    mPDFView.setDoc(doc);
                                }
                            }catch(Exception d){
                                deleteBadFile();
                            }
                        }
                    },333);
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    //The pdf couldn't be opened, so delete it and let it be downloaded again next time
    protected void deleteBadFile(){
        try{
            // Only the file at page is removed. For a spread the downloaded halves stay, so the
            // next setupReader skips their downloads and completeDps merges them again.
            File badFile = new File(page);
            if (badFile.exists()){ badFile.delete(); }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Loads overlay templates only when the build flag is on and viewId names at least one
     * template; otherwise it just makes sure the PDF tools exist. Templates are requested at the
     * size of the PDF's first page when a document is open, otherwise at the fragment view's size.
     */
    protected void loadView(){
        try{
            boolean loadInfinity = getResources().getBoolean(R.bool.buildFlag_reader_loadInfinity);
            if (loadInfinity){
                if (viewId != null && !viewId.equals("0") && !viewId.equals("null") && !viewId.equals("null,null")){
                    String[] viewIds = viewId.split(",");
                    if (viewIds.length > 0){
                        final TemplateDownloader templateDownloader = new TemplateDownloader();
                        templateDownloader.appId = getString(R.string.config_appId);
                        templateDownloader.platformId = application.getTemplateApplicationPlatform();
                        templateDownloader.accountId = application.getAccountId();
                        templateDownloader.packageName = application.getPackageName();
                        templateDownloader.context = getActivity();

                        if (mPDFView != null && mPDFView.getDoc() != null){
                            // Sized in PDF page units from page 1, and passed as both template
                            // size and screen size.
                            int ph = (int) mPDFView.getDoc().getPage(1).getPageHeight();
                            int pw = (int) mPDFView.getDoc().getPage(1).getPageWidth();
                            templateDownloader.width = Integer.toString(pw);
                            templateDownloader.screenWidth = templateDownloader.width;
                            templateDownloader.height = Integer.toString(ph);
                            templateDownloader.screenHeight = templateDownloader.height;
                        }else{
                            // Without a document, a spread gives each side half of the view: a
                            // 1600-pixel-wide view requests width "800".
                            if (isDoublePaged){ templateDownloader.width = Integer.toString(getView().getWidth() / 2); }
                            else{ templateDownloader.width = Integer.toString(getView().getWidth()); }
                            templateDownloader.screenWidth = templateDownloader.width;
                            templateDownloader.height = Integer.toString(getView().getHeight());
                            templateDownloader.screenHeight = templateDownloader.height;
                        }

                        templateDownloader.templatesListener = new com.sollario.infinity.components.Listeners.TemplatesListener() {
                            @Override
                            public void templatesLoaded(HashMap<String, Template> templates) {
                                try {
                                    // The map is keyed by template id. The first id is always the
                                    // left template; the second is used only on a spread. An empty
                                    // result falls back to the tools alone.
                                    if (templates.size() > 0) {
                                        String[] viewIds = viewId.split(",");
                                        leftTemplate = templates.get(viewIds[0]);

                                        if (isDoublePaged && viewIds.length > 1) {
                                            rightTemplate = templates.get(viewIds[1]);
                                        }
                                        // A missing id gives a null template, and then no
                                        // ViewMaker is built for that side.
                                        if (leftTemplate != null) {
                                            setupLeftViewMaker();
                                            loadTemplate(leftViewMaker, true);
                                        }

                                        if (rightTemplate != null) {
                                            setupRightViewMaker();
                                            loadTemplate(rightViewMaker, false);
                                        }
                                    } else {
                                        addClickHandler();
                                    }
                                } catch(Exception e){ e.printStackTrace(); }
                            }

                            @Override
                            public void errored() {}
                        };

                        // The downloader receives the ids as a list of Objects in viewId order.
                        ArrayList<Object> ids = new ArrayList<>();
                        Collections.addAll(ids,viewIds);
                        ids.trimToSize();
                        templateDownloader.downloadTemplates(ids);
                    }
                }else{ addClickHandler(); }
            }else{ addClickHandler(); }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Creates the tools once; repeated calls leave the existing tool manager in place.
     */
    protected void addClickHandler(){
        if(toolManager == null){
            setupPdfTools();
        }
    }


    /**
     * Chooses page view and presentation modes from the spread flag, the orientation and the page
     * shape, then restarts atex loading. A spread in portrait uses modes 1/1. In landscape it uses
     * view mode 0, with presentation mode 5 for position 0 and 3 otherwise. A single page always
     * uses presentation 1, with view mode 1 in landscape or for a page wider than tall in
     * portrait, and 2 otherwise.
     */
    protected void setReaderOrientation(){
        try{
            if (isDoublePaged){
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    mPDFView.setPageViewMode(1);
                    mPDFView.setPagePresentationMode(1);
                }else{
                    mPDFView.setPageViewMode(0);
                    if(horizontalPosition == 0){
                        mPDFView.setPagePresentationMode(5);
                    }
                    else{
                        mPDFView.setPagePresentationMode(3);
                    }
                }

            }
            else {
                mPDFView.setPagePresentationMode(1);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    PDFDoc doc = mPDFView.getDoc();
                    if(doc != null){
                        if (doc.getPageCount() > 0){
                            Page page = doc.getPage(1);
                            if (page != null){
                                double pageWidth = page.getPageWidth();
                                double pageHeight = page.getPageHeight();
                                if (pageWidth > pageHeight){
                                    mPDFView.setPageViewMode(1);
                                }else{
                                    mPDFView.setPageViewMode(2);
                                }
                            }
                        }
                    }else{
                        // With no document yet, portrait falls back to view mode 2, the same as a
                        // tall page.
                        mPDFView.setPageViewMode(2);
                    }
                }else{
                    mPDFView.setPageViewMode(1);
                }
            }

            boolean loadAtex = getResources().getBoolean(R.bool.buildFlag_reader_loadAtex);
            if (loadAtex){
                // Both atex passes restart from the first page, and any pending run is dropped
                // before the new one is posted 350 ms later.
                doneAtexLeft = false;
                mHandler.removeCallbacks(atexLoaderRunnable);
                mHandler.postDelayed(atexLoaderRunnable , 350);
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Returns false for any failure; a null name makes the File constructor throw, which is caught
     * and gives false.
     */
    protected boolean pdfExists(String fileName){
        boolean result = false;
        try{
            File existingPdf = new File(fileName);
            result = existingPdf.exists();
        }catch(Exception e){ }
        return result;
    }

    @Override
    public void onPause() {
        try{
            if(mPDFView != null){
                // The view is paused before the parent's onPause; on resume it restarts after the
                // parent, and the overlays resume too.
                mPDFView.pause();
            }
            super.onPause();
        }catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onResume() {
        try{
            super.onResume();
            if(mPDFView != null){
                mPDFView.resume();
            }
            if(leftViewMaker != null){
                leftViewMaker.processOnResume();
            }
            if(rightViewMaker != null){
                rightViewMaker.processOnResume();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onDestroy() {
        try{
           // Closing the document first also cancels the atex loader, which holds a reference to
           // it.
           closeDoc();

            if(!TextUtils.isEmpty(activeDownloadUrl)){
                // Cancels the download of the last URL popped, using a generic exception error.
                application.mNewsdayDownloadManager.cancelDownload(activeDownloadUrl, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
            }

            // Overlay makers are released only inside this check, that is, when tools were
            // created.
            if(toolManager != null){
                leftView = null;
                if(leftViewMaker != null){
                    leftViewMaker.destroy();
                    leftViewMaker = null;
                }
                rightView = null;
                if(rightViewMaker != null){
                    rightViewMaker.destroy();
                    rightViewMaker = null;
                }
            }
            if(mPDFView != null){
                // Clears the loader's context and the tool manager's reader fragment so they no
                // longer refer to the activity or the reader.
                if(atexLoader != null){
                    atexLoader.context = null;
                }
                mPDFView.setToolManager(null);
                if(toolManager != null){
                    toolManager.readerFragment = null;
                    toolManager = null;
                }
                mPDFView.closeTool();
                // Overlays added by loopLayout are children of the PDF view and are removed before
                // it is detached and destroyed.
                if(mPDFView.getChildCount() > 0){
                    mPDFView.removeAllViews();
                }
                rootView.removeView(mPDFView);
                mPDFView.destroy();
                // Later callbacks check mPDFView for null, so clearing it stops them from touching
                // the destroyed view.
                mPDFView = null;
            }
            super.onDestroy();
        }catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onLowMemory() {
        try{
            super.onLowMemory();
            if(mPDFView != null){
                mPDFView.purgeMemory();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * The loader is cancelled before the document closes so that it stops working on the closed
     * document.
     */
    protected void closeDoc(){
        try{
            if(mPDFView != null){
                if(atexLoader != null){
                    atexLoader.cancel();
                }
                mPDFView.closeDoc();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Prepares a ViewMaker with the current orientation, zoom and template for one side and asks
     * it to build the overlays. Here zoom is the full canvas width over originalWidth, not halved
     * for spreads. The link listener marks each link as a rectangle on this page and hands the
     * list to a link loader for that side. A side with a null template throws and is caught.
     */
    public void loadTemplate(final ViewMaker viewMaker, final boolean isLeft){
        try{
            if (isAdded() && mPDFView != null){
                orientation = getActivity().getResources().getConfiguration().orientation;
                viewMaker.orientation = orientation;
                //Set Zoom to compensate for page scale
                viewMaker.zoom = mPDFView.getCanvasWidth() / originalWidth;
                viewMaker.setScreenDensity((float) normalZoom);
                viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                if (isLeft){
                    viewMaker.template = leftTemplate;
                    viewMaker.viewConfigurations = leftTemplate.viewConfigurations;
                }else{
                    viewMaker.template = rightTemplate;
                    viewMaker.viewConfigurations = rightTemplate.viewConfigurations;
                }

                final Listeners.GetPageLinksListener linkListener = new Listeners.GetPageLinksListener() {
                    @Override
                    public void gotLinkObjects(ArrayList<PS_Link> thisList) {
                        try {
                            for (PS_Link link : thisList){
                                // Link pages are one-based: position 4 gives page 5.
                                link.page = horizontalPosition+1;
                                link.isRect = true;
                            }
                            if (mPDFView != null){
                                Infinity_LinkLoader linkLoader = new Infinity_LinkLoader(getActivity(), thisList, mPDFView);
                                // The side flag tells the loader which half of a spread the links
                                // belong to; update then redraws the view with the new links.
                                linkLoader.processPage(isLeft);
                                mPDFView.update();
                                linkLoader.destroy();
                                System.gc();
                            }
                        }catch(Exception e1){ e1.printStackTrace(); }
                    }
                };

                viewMaker.loadTemplateVerticalFrag(linkListener);
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Builds the tool manager, tying it to the reader fragment of the host reader activity when
     * there is one, and installs it on the PDF view. When the build flag is set, it also adds a
     * URI handler that turns link payloads into article popups, tracked external links, SMS
     * intents or browser intents.
     */
    protected void setupPdfTools(){
        try{
            if (mPDFView != null && isAdded()){
                ReaderView target = getActivity() instanceof InfinityReaderActivity ? ((InfinityReaderActivity) getActivity()).getReaderView() : null;
                if (target != null && target.readerFragment != null){ toolManager = new InfinityToolManager(mPDFView, target.readerFragment); }
                else{ toolManager = new InfinityToolManager(mPDFView); }

                toolManager.changeListener = changeListener;
                if (getResources().getBoolean(R.bool.buildFlag_reader_handleUriInternally)){
                    toolManager.uriClickHandler = new Listeners.UriClickHandler() {
                        @Override
                        public void handleUri(String uri) {
                            try{
                                // A payload starting with "{" is parsed as JSON; anything else is
                                // treated as a plain link.
                                if (uri.startsWith("{")){
                                    JSONObject rootObject = new JSONObject(uri);
                                    if (rootObject != null){
                                        String type = rootObject.optString("type");
                                        boolean shouldUseFileId = getResources().getBoolean(R.bool.buildFlag_reader_shouldUseFileIdForPopovers);
                                        // With the file-id flag on, an ARTICLE whose "file" is
                                        // non-empty opens that id directly, and the tracking value
                                        // is not read.
                                        if (type.equalsIgnoreCase("ARTICLE") && shouldUseFileId){
                                            String id = rootObject.optString("file");
                                            if (!TextUtils.isEmpty(id)){ showArticlePopup(id); return; }
                                        }

                                        String trackingValue = rootObject.optString("tracking");
                                        // Tracking is split on "_" and only the first two parts
                                        // count: "mo_12_3" opens article "12", while "ll_x" opens
                                        // the "target" link.
                                        String[] splitId = trackingValue.split("_");
                                        if (splitId.length > 1){
                                            if (splitId[0].equals("mo")){ showArticlePopup(splitId[1]);}
                                            else if (splitId[0].equals("ll")){
                                                String target = rootObject.optString("target");

                                                application.trackExternalLink(getActivity(),target);

                                                if (!target.startsWith("http://") && !target.startsWith("https://") && !target.contains("tel:") && !target.startsWith("sms:")){ target = "http://" + target; }
                                                Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                                if (target.startsWith("sms:")){ openBrowser = new Intent(Intent.ACTION_SENDTO, Uri.parse(target)); }
                                                // If no app handles the intent, startActivity throws
                                                // and the catch below swallows it.
                                                startActivity(openBrowser);
                                            }
                                        }
                                    }
                                }else{
                                    if (!uri.startsWith("http://") && !uri.startsWith("https://") && !uri.contains("tel:") && !uri.contains("sms:")){ uri = "http://" + uri; }
                                    Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    if (uri.startsWith("sms:")){ openBrowser = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)); }
                                    startActivity(openBrowser);
                                }
                            }catch(Exception e){ e.printStackTrace(); }
                        }
                    };
                }
                mPDFView.setToolManager(toolManager);
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Opens an article in FragmentHolderActivity hosting ReaderPopoverFragment, starting at
     * targetId. It passes along the edition, the toolbar flag, the reader's section titles and,
     * when tracking is configured, the reader's tracking parameters. The result comes back to
     * onActivityResult with request code 785.
     */
    protected void showArticlePopup(String targetId){
        try{
            Intent intent = new Intent(getActivity(), FragmentHolderActivity.class);
            intent.putExtra("loadThisFragment", ReaderPopoverFragment.class.getName());
            intent.putExtra("startingId", targetId);
            intent.putExtra("editionGuid", editionGuid);
            intent.putExtra("allowRotation", true);
            boolean articlesHaveToolbar = getResources().getBoolean(R.bool.buildFlag_reader_articlesHaveToolbar);
            intent.putExtra("showTopToolBar", articlesHaveToolbar);

            if (toolManager != null && toolManager.readerFragment != null){
                if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null){
                    HashMap<String, Object> extraData = toolManager.readerFragment.getOmnitureParams();
                    if (extraData != null){ intent.putExtra("omnitureParams", extraData); }
                }
                if (toolManager.readerFragment.sectionTitles != null){
                    intent.putStringArrayListExtra("editionSections", toolManager.readerFragment.sectionTitles);
                }
            }
            // Gives the popover the same per-edition folder that this fragment uses for pages and
            // atex.
            intent.putExtra("cachePath", application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/");
            startActivityForResult(intent, 785);
        }catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);

            // Modes are reapplied and atex reloaded for the new orientation before the overlays
            // rotate.
            setReaderOrientation();

            if (leftViewMaker != null){
                leftViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                leftViewMaker.eventMinion.doRotation();
            }

            if (rightViewMaker != null){
                rightViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                rightViewMaker.eventMinion.doRotation();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Creates the left ViewMaker on the root view. When its views are ready, it makes sure the
     * tools exist before adjustPosition, which does nothing without them. It then shows, places
     * and sizes the generated view.
     */
    protected void setupLeftViewMaker(){
        try{
            leftViewMaker = new ViewMaker(this, rootView);
            leftViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View generatedView) {
                    try{
                        //set up the pdf tools if that hasn't happened yet
                        if (toolManager == null){
                            setupPdfTools();
                        }
                        leftView = generatedView;
                        generatedView.setVisibility(View.VISIBLE);
                        generatedView.bringToFront();
                        adjustPosition();
                        updateLayout(generatedView, leftViewMaker);
                    }catch(Exception e){ e.printStackTrace(); }
                }
            };
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * The same sequence for the right half of a spread, using rightView and rightViewMaker.
     */
    protected void setupRightViewMaker(){
        try{
            rightViewMaker = new ViewMaker(this, rootView);
            rightViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View generatedView) {
                    try{
                        //set up the pdf tools if that hasn't happened yet
                        if (toolManager == null){
                            setupPdfTools();
                        }

                        rightView = generatedView;
                        generatedView.setVisibility(View.VISIBLE);
                        generatedView.bringToFront();
                        adjustPosition();
                        updateLayout(generatedView, rightViewMaker);
                    }catch(Exception e){ e.printStackTrace(); }
                }
            };
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Scales a template's root to fit this page side and lays out its view tree. The root's
     * portrait or landscape layout is taken from viewMaker.isPortrait, using the other one when it
     * is missing. The height is clamped to the canvas, the width then follows the aspect ratio,
     * and the larger axis factor is passed down.
     */
    protected void updateLayout(View generatedView, ViewMaker viewMaker){
        try{
            try{
                // Computed the same way as in scaleChange, so the tool manager's zoom matches
                // whichever path ran last.
                int calculatedWidth = (int) (mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));
                double zoom = (double) calculatedWidth / originalWidth;
                if(toolManager != null){
                    toolManager.calculatedZoom = zoom;
                }

                ViewConfiguration rootConfiguration = viewMaker.viewConfigurations.get(viewMaker.template.rootIdentifier);
                LayoutConfiguration rootLayout;
                if(viewMaker.isPortrait){
                    rootLayout = rootConfiguration.portraitConfiguration;
                }
                else{
                    rootLayout = rootConfiguration.landscapeConfiguration;
                }
                if(rootLayout == null){
                    if(viewMaker.isPortrait == false){
                        rootLayout = rootConfiguration.portraitConfiguration;
                    }
                    else{
                        rootLayout = rootConfiguration.landscapeConfiguration;
                    }
                }

                double ratio = (double)rootLayout.position.width / (double)rootLayout.position.height;
                double oldWidth = (double)rootLayout.position.width;
                double oldHeight = (double)rootLayout.position.height;

                // Width divided by its own aspect ratio equals the template height, so the clamp
                // only applies when the template is taller than the canvas.
                int calcHeight = (int)(rootLayout.position.width / ratio);
                if(calcHeight > mPDFView.getCanvasHeight()){
                    calcHeight = (int)mPDFView.getCanvasHeight();
                    // Example: a 1000x1500 root on a 1600-wide spread with a 1200-high canvas
                    // gives a width of 800, a height clamped to 1200, a width of 1200 × 0.667 =
                    // 800, and factors 0.8 and 0.8.
                    calculatedWidth = (int)(calcHeight * ratio);
                }

                double screenAdjustmentX = (double) calculatedWidth / oldWidth;
                double screenAdjustmentY = (double)calcHeight / oldHeight;

                // A zoom below 1 is raised to 1, so overlays never shrink below template size
                // through zoom; screenAdjustment still scales them.
                if(zoom < 1){
                    zoom = 1;
                }
                loopLayout(generatedView, mPDFView, zoom, viewMaker, Math.max(screenAdjustmentX, screenAdjustmentY));
            }catch(IllegalStateException e1){ e1.printStackTrace(); }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Lays out a view tree from the bottom up: children first, then the view itself. It places
     * each tagged view at its template position times zoom and screenAdjustment, makes it visible,
     * raises it, and adds it to parent when it has none. For the top call, parent is the PDF view.
     */
    protected void loopLayout(View view, ViewGroup parent, double zoom, ViewMaker viewMaker, double screenAdjustment){
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            int length = viewGroup.getChildCount();
            if(length > 0){
                for(int i = 0; i < length; i++){
                    View childView = viewGroup.getChildAt(i);
                    // Children receive zoom before this level multiplies it, so every view is
                    // scaled once, not once per level of depth.
                    loopLayout(childView, viewGroup, zoom, viewMaker,screenAdjustment);
                }
            }
        }

        // The tag is the template id; ids not in the shared configurations are looked up in the
        // ViewMaker's unique ones.
        String id = (String) view.getTag();
        ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);
        if(viewConfiguration == null){
            viewConfiguration = viewMaker.uniqueConfigurations.get(id);
        }
        LayoutConfiguration layoutConfig;
        if(viewConfiguration != null){
            // Uses the fragment's orientation set in loadTemplate, unlike updateLayout, which uses
            // the ViewMaker's flag.
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                layoutConfig = viewConfiguration.portraitConfiguration;
            } else{
                layoutConfig = viewConfiguration.landscapeConfiguration;
            }
            if(layoutConfig == null){
                if(orientation != Configuration.ORIENTATION_PORTRAIT){
                    layoutConfig = viewConfiguration.portraitConfiguration;
                } else{
                    layoutConfig = viewConfiguration.landscapeConfiguration;
                }
            }
            zoom *= screenAdjustment;
            // Example: x = 100 with zoom 1.5 and adjustment 0.8 places the view at 120, and each
            // value is truncated to an int.
            double x = layoutConfig.position.x * zoom;
            double y = layoutConfig.position.y * zoom;
            double w = layoutConfig.position.width * zoom;
            double h = layoutConfig.position.height * zoom;
            int xx = (int)x;
            int yy = (int)y;
            int ww = (int)w;
            int hh = (int)h;
            // layout takes edges, so the right and bottom are the position plus the size.
            view.layout(xx, yy, xx + ww, yy + hh);
        }
        // Views with no configuration are still shown and raised; only their position is left
        // alone.
        if(view.getVisibility() != View.VISIBLE){
            view.setVisibility(View.VISIBLE);
        }
        view.bringToFront();
        if (view.getParent() == null) parent.addView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            super.onActivityResult(requestCode, resultCode, data);
            // Only result code 777 is forwarded, to both sides, whatever the request code.
            if (resultCode == 777){
                if(leftViewMaker != null){
                    leftViewMaker.onActivityResult(requestCode,resultCode,data);
                }
                if(rightViewMaker != null){
                    rightViewMaker.onActivityResult(requestCode,resultCode,data);
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Fetches atex for one page of the view. The URL is built from a string resource by filling in
     * {EGUID}, {PNUM} and {CACHE_BUSTER}. Online, a fresh timestamp is saved per edition and page
     * so that an offline run can rebuild the same URL. A successful result is parsed; a failure
     * tries the local cache, or moves on to the next page.
     */
    protected void downloadAtex(){
        try{
            if (isAdded()){
                mAtexUrl = getString(R.string.urls_atex);
                mAtexUrl = mAtexUrl.replace("{EGUID}", editionGuid);

                String pageNumber = getPageNumber();
                mAtexUrl = mAtexUrl.replace("{PNUM}", pageNumber);
                // Reset before each attempt; one of the two branches below then replaces it.
                mCacheBuster = "";

                mAtexListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String result, boolean fromCache) {
                        if (isAdded() && mPDFView != null && mPDFView.getDoc() != null){
                            try{
                                parseAtex(result, fromCache);
                                // Reports the successful parse to the retriever under "feeds",
                                // with whether it came from cache.
                                if (mAtexDownloader != null){ mAtexDownloader.fileParsedCorrectly(getActivity(), mAtexUrl, "feeds", fromCache); }
                            }catch(Exception e){ e.printStackTrace(); }
                        }
                    }

                    @Override
                    public void failed(DownloaderException dex) {
                        try{
                            // A null buster skips the cache and moves straight on.
                            if (mCacheBuster != null){ tryLoadAtexFromCache(); }
                            else{ downloadNextAtex(); }
                        }catch(Exception e){ e.printStackTrace(); }
                    }

                    @Override
                    public void cancelled() { }
                };

                if (application.isNetworkAvailable()){
                    mCacheBuster = Long.toString(System.currentTimeMillis());
                    mAtexUrl = mAtexUrl.replace("{CACHE_BUSTER}", mCacheBuster);
                    application.saveCacheBuster(editionGuid, pageNumber, mCacheBuster);
                }else{
                    mCacheBuster = application.getCacheBuster(editionGuid, pageNumber);
                    // With no saved buster, the whole "&cacheBuster=" parameter is removed, not
                    // just the placeholder.
                    if (TextUtils.isEmpty(mCacheBuster)){ mAtexUrl = mAtexUrl.replace("&cacheBuster={CACHE_BUSTER}", ""); }
                    else{ mAtexUrl = mAtexUrl.replace("{CACHE_BUSTER}", mCacheBuster); }
                }

                mAtexDownloader = application.getHttpRetriever(getActivity(), mAtexUrl, mAtexListener);
                if (mAtexDownloader != null){ mAtexDownloader.execute(); }
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Starts the second page's atex only once per pass and only when the open document has more
     * than one page.
     */
    protected void downloadNextAtex(){
        try{
            if (isAdded() && mPDFView != null && mPDFView.getDoc() != null){
                if (!doneAtexLeft && mPDFView.getDoc().getPageCount() > 1){
                    doneAtexLeft = true;
                    downloadAtex();
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Looks for a cached file named by the MD5 of the current atex URL. If none exists and the URL
     * still carries a buster, it strips the parameter, sets the buster to null and tries once
     * more. With nothing cached either way, it goes on to the next page. Recursion is at most two
     * levels deep, because an empty buster ends it.
     */
    protected void tryLoadAtexFromCache(){
        try{
            String md5 = StaticUtils.makeMd5(mAtexUrl);
            File md5File = new File(folderPath + md5);
            if (md5File.exists()){
                String fileContent = StaticUtils.loadFileAsString(getActivity(), md5File.getAbsolutePath());
                if (!TextUtils.isEmpty(fileContent)){ parseAtex(fileContent, true); }
            }else if (!TextUtils.isEmpty(mCacheBuster)){
                mAtexUrl = mAtexUrl.replace("&cacheBuster=" + mCacheBuster, "");
                mCacheBuster = null;
                tryLoadAtexFromCache();
            }else{
                // Nothing cached either way: move on to the right page's atex.
                downloadNextAtex();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Parses atex XML into objects and hands them to one loader created on first use, bound to the
     * current document and view. pnum is 1 on the first pass and 2 on the second. When rendering
     * finishes, the loader's listener starts the second pass the same way downloadNextAtex does.
     */
    protected void parseAtex(String result, boolean fromCache){
        try{
            if (isAdded() && mPDFView != null && mPDFView.getDoc() != null){
                // The loader keeps the document it was given here; onDestroy clears its context
                // and closeDoc cancels it.
                if (atexLoader == null){
                    atexLoader = new InfinityNewsdayReader_AtexLoader();
                    atexLoader.context = getActivity();
                    atexLoader.handler = new Handler(Looper.getMainLooper());
                    atexLoader.viewCtrl = mPDFView;
                    atexLoader.doc = mPDFView.getDoc();

                    atexLoader.renderingFinishedListener = new Listeners.RenderingFinishedListener() {
                        @Override
                        public void renderingFinished() {
                            try{
                                if (isAdded() && mPDFView != null && mPDFView.getDoc() != null){
                                    if (!doneAtexLeft && mPDFView.getDoc().getPageCount() > 1){
                                        doneAtexLeft = true;
                                        downloadAtex();
                                    }
                                }
                            }catch(PDFNetException p){ p.printStackTrace(); }
                            catch(Exception e){ e.printStackTrace(); }
                        }
                    };
                }

                atexLoader.pnum = doneAtexLeft == false ? 1 : 2;
                // The handler always gets position plus one as pid, even on the second pass, when
                // the URL used getPageNumber's value.
                int pageNumber = horizontalPosition + 1;
                String pid = Integer.toString(pageNumber);

                PS_AtexHandler atexHandler = new PS_AtexHandler(editionGuid, "", pid, application.getName());
                List<PS_AtexHandler.AtexObject> atexObjects = atexHandler.parse(result);

                // Objects are passed to the loader in reverse of the order parsed.
                Collections.reverse(atexObjects);
                atexLoader.load(atexObjects);
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Returns the page number for the atex URL. Only a landscape spread doubles: position 3 gives
     * "6" on the first pass and "7" on the second, while position 0 gives "1" on both. Otherwise
     * it returns position plus one. Returns null when reading the configuration throws.
     */
    protected String getPageNumber(){
        String result = null;
        try{
            if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                if (horizontalPosition != 0){ result = doneAtexLeft == false ? Integer.toString(horizontalPosition * 2) : Integer.toString((horizontalPosition * 2 + 1)); }
                else{ result = "1"; }
            }else{ result = Integer.toString(horizontalPosition + 1); }
        }catch(Exception e){ e.printStackTrace(); }
        return result;
    }
}
