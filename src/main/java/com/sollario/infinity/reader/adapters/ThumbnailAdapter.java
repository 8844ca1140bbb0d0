/*
 * Shows the thumbnails of one page group as rows of a list. The caller sets the public fields
 * before the list binds, as ThumbnailGroupAdapter does. getView reuses a holder kept in the row's
 * tag. It loads each preview from a cached file under rootDir when that file exists, and from the
 * network otherwise. It highlights selectedItem and labels the row with either a section label or
 * displayNumber plus a letter suffix. One shared click listener reads the row's current index from
 * the holder and reports it together with pageGroup.
 */
package com.sollario.infinity.reader.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
    protected static final String TAG = "ThumbnailAdapter";


    public Listeners.ThumbClickListener pageClickListener;
    public ArrayList<ReaderPage> thumbnails;
    public String highlightColour;
    /**
     * -1 highlights no row; ThumbnailGroupAdapter sets 0 to highlight only the first thumbnail of
     * the selected group.
     */
    public int selectedItem = -1;
    /**
     * One page number shared by every row of this list; when there is more than one thumbnail,
     * each row adds a letter suffix to it.
     */
    public int displayNumber;
    public int pageGroup;
    public boolean usePageNumsFromPageGroups = false;
    public String[] sections;
    public ImageLoader mLocalImageLoader;
    public String rootDir;
    /**
     * Suffix alphabet: positions 0 to 25 take one letter, and later positions take two letters
     * built from position / 26 - 1 and position % 26.
     */
    public static final String[] letters = {"a", "b", "c", "d", "e", "f",
            "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
            "t", "u", "v", "w", "x", "y", "z"};


    /**
     * A null list yields zero rows, which the group adapter relies on when it sets thumbnails to
     * null for a missing right side.
     */
    public int getCount() {
        return thumbnails != null ? thumbnails.size() : 0;
    }

    public ReaderPage getItem(int position) {
        return thumbnails.get( position );
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Any exception in binding is printed and swallowed, so a partly bound row is still returned
     * rather than crashing the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if( convertView == null )
                convertView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.view_thumbnail, parent, false );

            ThumbnailHolder holder = (ThumbnailHolder) convertView.getTag();
            NetworkImageView imageView;
            if( holder != null ) {
                imageView = holder.imageView;
            }
            else {
                imageView = (NetworkImageView) convertView.findViewById( R.id.thumbnail_imageView );
                TextView paginator = (TextView) convertView.findViewById( R.id.pagination );

                holder = new ThumbnailHolder();
                holder.imageView = imageView;
                holder.pagination = paginator;

                convertView.setTag( holder );
            }

            // Rewritten on every bind so that a recycled row reports its new position when
            // clicked.
            holder.page = position;
            ReaderPage readerPage = getItem( position );
            ImageLoader imageLoader = RequestQueueSingleton.getInstance().getImageLoader();
            imageView.setDefaultImageResId( R.drawable.thumb );
            imageView.setErrorImageResId( R.drawable.thumb );

            // An invalid preview URL gets a fixed placeholder; a null URL cancels any request a
            // recycled row still has for another page.
            if( URLUtil.isValidUrl( readerPage.preview ) ) {
                // The cache file name is the MD5 of the preview URL appended straight to rootDir,
                // with no separator inserted.
                String thumbnailPath = rootDir + StaticUtils.makeMd5( readerPage.preview );

                if( thumbnailExists( thumbnailPath ) ) {
                    Uri localUri = Uri.fromFile( new File( thumbnailPath ) );
                    // Cached files go through mLocalImageLoader as a file URI, while remote
                    // previews use the shared request-queue loader.
                    imageView.setImageUrl( localUri.toString(), mLocalImageLoader );
                }
                else
                    imageView.setImageUrl( readerPage.preview, imageLoader );
            }
            else {
                imageView.setImageUrl( null, imageLoader );
                imageView.setImageResource( R.drawable.invalid_url_preview );
            }


            convertView.setOnClickListener( clickListener );

            if( position == selectedItem ) {
                convertView.setBackgroundResource( R.drawable.thumb_highlight );

                // Color.parseColor throws on a string it can't parse, and the outer catch then
                // skips the page label for this row.
                if( highlightColour != null )
                    convertView.getBackground().setColorFilter( Color.parseColor( highlightColour ), PorterDuff.Mode.SRC_ATOP );
            }
            else
                convertView.setBackgroundResource( 0 );

            String mySection = getMySection();
            if (usePageNumsFromPageGroups && !TextUtils.isEmpty(mySection)) {
                if (readerPage != null)
                    holder.pagination.setText(mySection);
            } else {
                holder.pagination.setText(String.valueOf(displayNumber));
                // Example with displayNumber 3: position 0 gives "3a", 25 gives "3z", 26 gives
                // "3aa" and 27 gives "3ab", because the letter from position / 26 - 1 comes first.
                if (thumbnails.size() > 1) {
                    String pagination = holder.pagination.getText().toString();
                    if (holder.page > 25) {
                        int firstLetterIndex = (holder.page % 26);
                        int secondLetterIndex = holder.page / 26 - 1;

                        holder.pagination.setText(pagination + letters[secondLetterIndex] + letters[firstLetterIndex]);
                    } else
                        holder.pagination.setText(pagination + letters[holder.page]);
                }
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        return convertView;
    }


    /**
     * Any exception while checking the path counts as "not cached", so the preview falls back to
     * the network URL.
     */
    protected boolean thumbnailExists( String thumbnailPath ) {
        boolean thumbnailExists = false;
        try {
            File thumbFile = new File( thumbnailPath );
            thumbnailExists = thumbFile.exists();
        }
        catch( Exception ex ) {}

        return thumbnailExists;
    }

    // Sections are "name:page" entries; builds the label from them for displayNumber
    protected String getMySection() {

        try {
            if( sections != null && sections.length > 0 ) {
                int previousSectionEndPage = 0;
                String previousSectionName = "";

                for( String section : sections ) {
                    String[] thisSection = section.split( ":" );

                    String sectionName = thisSection[0];
                    int sectionEndPage = Integer.parseInt( thisSection[1] );

                    if( displayNumber <= sectionEndPage )
                        return previousSectionName + (displayNumber-previousSectionEndPage);

                    else if( section.equals( sections[sections.length-1] ) )
                        return sectionName + (displayNumber-sectionEndPage);

                    previousSectionName = sectionName;
                    previousSectionEndPage = sectionEndPage;
                }
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * A single instance serves every row; a null pageClickListener or a missing holder throws
     * inside the try and is only printed.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                ThumbnailHolder holder = (ThumbnailHolder) view.getTag();
                pageClickListener.pageClicked( holder.page, pageGroup );
            }
            catch(Exception ex ) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Caches one row's views; page is the row's current position, read by the click listener.
     */
    static class ThumbnailHolder {
        public NetworkImageView imageView;
        public TextView pagination;
        public int page;
    }
}
