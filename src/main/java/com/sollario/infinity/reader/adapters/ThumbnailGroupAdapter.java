/*
 * Lists page groups, with each row holding nested ListViews driven by ThumbnailAdapter. In
 * single-page mode a row shows side 0 of its group, and each bind builds a new adapter. In
 * double-page mode a row has left and right lists whose adapters are created once per row view,
 * kept in the holder and rebound to each new position. Their configuration fields are copied only
 * when the holder is built, so later changes to highlightColour, listener, rootDir, loader,
 * sections or the page-number flag reach only new row views. Both modes derive page numbers from
 * the position, reversing the order when rightToLeftReader is set.
 */
package com.sollario.infinity.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class ThumbnailGroupAdapter extends BaseAdapter {
    public Listeners.ThumbClickListener pageClickListener;
    /**
     * Group, then side (0 is left, 1 is right), then that side's pages.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public String highlightColour;
    public String[] sections;
    public boolean isDoublePaged;
    public boolean rightToLeftReader;
    public ImageLoader mLocalImageLoader;
    public String rootDir;
    /**
     * Position of the group to highlight; -1 highlights none.
     */
    public int selectedGroup = -1;
    public boolean usePageNumsFromPageGroups = false;


    public int getCount() {
        return pageGroups != null ? pageGroups.size() : 0;
    }

    public ArrayList<ArrayList<ReaderPage>> getItem(int position) {
        return pageGroups.get( position );
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Every row has the same type at any one time; registering two types keeps recycled single and
     * double layouts apart if isDoublePaged changes.
     */
    @Override
    public int getItemViewType(int position) {
        return isDoublePaged ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if( !isDoublePaged ) {
                if (convertView == null)
                    convertView = LayoutInflater.from( parent.getContext() ).inflate(R.layout.view_thumbnailgroup, parent, false);


                ThumbnailGroupHolder holder = (ThumbnailGroupHolder) convertView.getTag();
                ListView listView;
                if (holder != null)
                    listView = holder.listView;
                else {
                    listView = (ListView) convertView.findViewById(R.id.thumbnails_listView);
                    holder = new ThumbnailGroupHolder();
                    holder.listView = listView;

                    convertView.setTag(holder);
                }

                // Only side 0 is shown in this mode, so any second side of the group is not
                // displayed.
                ThumbnailAdapter adapter = new ThumbnailAdapter();
                adapter.highlightColour = highlightColour;
                adapter.sections = sections;
                adapter.usePageNumsFromPageGroups = usePageNumsFromPageGroups;
                // In right-to-left mode with 5 groups, position 0 gets 5 and position 4 gets 1,
                // while left-to-right gives position+1.
                adapter.displayNumber = rightToLeftReader ? (getCount()-position) : (position+1);
                adapter.pageGroup = position;
                adapter.pageClickListener = pageClickListener;
                adapter.thumbnails = getItem( position ).get( 0 );
                adapter.rootDir = rootDir;
                adapter.mLocalImageLoader = mLocalImageLoader;

                if( selectedGroup == position )
                    adapter.selectedItem = 0;
                else
                    adapter.selectedItem = -1;

                listView.setAdapter(adapter);
            }
            else {
                if( convertView == null )
                    convertView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.view_doublethumbnailgroup, parent, false );


                DoubleThumbHolder holder = (DoubleThumbHolder) convertView.getTag();
                ListView leftListView, rightListView;
                ThumbnailAdapter leftAdapter, rightAdapter;
                if( holder != null ) {
                    leftListView = holder.leftList;
                    leftAdapter = holder.leftAdapter;

                    rightListView = holder.rightList;
                    rightAdapter = holder.rightAdapter;
                }
                else {
                    // Configuration is copied into the child adapters here only, at the moment
                    // this row view is first inflated.
                    leftListView = (ListView) convertView.findViewById( R.id.thumbnails_listView_left );
                    leftAdapter = new ThumbnailAdapter();

                    leftAdapter.highlightColour = highlightColour;
                    leftAdapter.pageClickListener = pageClickListener;
                    leftAdapter.rootDir = rootDir;
                    leftAdapter.mLocalImageLoader = mLocalImageLoader;
                    leftAdapter.usePageNumsFromPageGroups = usePageNumsFromPageGroups;
                    leftAdapter.sections = sections;

                    holder = new DoubleThumbHolder();
                    holder.leftAdapter = leftAdapter;
                    holder.leftList = leftListView;

                    rightListView = (ListView) convertView.findViewById( R.id.thumbnails_listView_right );
                    rightAdapter = new ThumbnailAdapter();
                    rightAdapter.highlightColour = highlightColour;
                    rightAdapter.pageClickListener = pageClickListener;
                    rightAdapter.rootDir = rootDir;
                    rightAdapter.mLocalImageLoader = mLocalImageLoader;
                    rightAdapter.usePageNumsFromPageGroups = usePageNumsFromPageGroups;
                    rightAdapter.sections = sections;

                    holder.rightAdapter = rightAdapter;
                    holder.rightList = rightListView;

                    convertView.setTag(holder);
                }


                // Left-to-right with 4 groups: position 0 gives left 1, and position 3 gives left
                // 6 and right 7. Right-to-left with 4 groups: position 0 gives 6 and 7, and
                // position 3, a single page, gives 1.
                ArrayList<ArrayList<ReaderPage>> pageGroup = getItem( position );

                leftAdapter.thumbnails = pageGroup.get( 0 );

                // Right-to-left groups are numbered as their left-to-right position
                // (getCount() - position - 1): the cover 1, a spread 2n and 2n+1, a lone last page 2n.
                if( rightToLeftReader ) {
                    // A one-sided group other than the last position is treated as a lone final
                    // page and numbered 2n.
                    if (pageGroup.size() > 1)
                        leftAdapter.displayNumber = (getCount() - position - 1) * 2;
                    else
                        leftAdapter.displayNumber = position == getCount() - 1 ? 1 : (getCount() - position - 1) * 2;
                }
                else
                    leftAdapter.displayNumber = position == 0 ? 1 : position*2;

                leftAdapter.pageGroup = position;

                if( selectedGroup == position )
                    leftAdapter.selectedItem = 0;
                else
                    leftAdapter.selectedItem = -1;


                // The same adapter instance is reused across positions, so it is notified of its
                // new data before being reattached to the list.
                leftAdapter.notifyDataSetChanged();
                leftListView.setAdapter( leftAdapter );

                // A group whose left side is empty collapses the left list instead of leaving a
                // blank column.
                if( leftAdapter.thumbnails.size() > 0 ) {
                    if( leftListView.getVisibility() != View.VISIBLE )
                        leftListView.setVisibility( View.VISIBLE );
                }
                else {
                    if( leftListView.getVisibility() != View.GONE )
                        leftListView.setVisibility( View.GONE );
                }

                // Without a second side, thumbnails is set to null, so the right adapter reports
                // zero rows; its displayNumber and pageGroup stay as last set but are never shown.
                if( pageGroup.size() > 1 ) {
                    rightAdapter.thumbnails = pageGroup.get( 1 );

                    if( rightToLeftReader )
                        rightAdapter.displayNumber = (getCount()-position-1)*2+1;
                    else
                        rightAdapter.displayNumber = position*2+1;

                    rightAdapter.pageGroup = position;
                }
                else
                    rightAdapter.thumbnails = null;

                // Selection highlights the first thumbnail on both sides of the selected group.
                if( selectedGroup == position )
                    rightAdapter.selectedItem = 0;
                else
                    rightAdapter.selectedItem = -1;

                rightAdapter.notifyDataSetChanged();
                rightListView.setAdapter( rightAdapter );

                if( rightAdapter.thumbnails != null && rightAdapter.thumbnails.size() > 0 ) {
                    if( rightListView.getVisibility() != View.VISIBLE )
                        rightListView.setVisibility( View.VISIBLE );
                }
                else {
                    if( rightListView.getVisibility() != View.GONE )
                        rightListView.setVisibility( View.GONE );
                }
            }
        }
        catch(Exception ex ) {
            ex.printStackTrace();
        }

        return convertView;
    }


    /**
     * Caches the single-page row's nested list view.
     */
    static class ThumbnailGroupHolder {
        public ListView listView;
    }

    /**
     * Caches both nested lists together with the adapters that are reused for every position this
     * row view is bound to.
     */
    static class DoubleThumbHolder {
        public ListView leftList;
        public ThumbnailAdapter leftAdapter;
        public ListView rightList;
        public ThumbnailAdapter rightAdapter;
    }
}
