/*
 * Binds search results to the platform's two-line list row, inflating a new row only when no
 * recycled view is passed in.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.List;

/**
 * Search hits as two-line rows: edition, date and page, then the matching text.
 */
public class V3_SearchAdapter extends ArrayAdapter<PS_SearchResult> {

    public V3_SearchAdapter(Context context, List<PS_SearchResult> results) {
        // The layout id given here is used only by ArrayAdapter's default getView, which is
        // overridden below.
        super(context, android.R.layout.simple_list_item_2, results);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // The first line joins name, a space, date, " - p. " and pnum; the second line shows the
        // matching text.
        PS_SearchResult result = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(result.name + " " + result.date + " - p. " + result.pnum);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(result.text);
        return convertView;
    }
}
