/*
 * Shows a grid with one cell per page of an edition. Each cell has a thumbnail and a label. The
 * cell count comes from the "pageCount" extra, and the thumbnail URLs arrive later from the
 * edition's page list, parsed by EditionParser. The adapter reads previews by position, so cells
 * render with no image until loadPreviews fills the list. Tapping a cell ends the activity and
 * returns its position.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.httputils.PS_HttpRetrieverV25;

import java.util.ArrayList;

/**
 * Pages overview of an edition (extra "pagesBundle": eGuid, pageCount): a grid of the page
 * thumbnails; a tap returns result 780 with "position" (the column index) to the reader.
 */
public class InfinityPagesActivity extends BasicActivity
{
	/**
	 * Sets the grid size independently of how many previews have arrived.
	 */
	protected int pageCount;
	protected ArrayList<String> previews = new ArrayList<>();
	protected BaseAdapter adapter;

	@Override
	protected int getLayout()
	{
		return R.layout.activity_pages;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			Bundle b = getIntent().getBundleExtra("pagesBundle");
			// When the extra is missing, the count is 0 and the grid is empty.
			pageCount = Integer.parseInt(b.getString("pageCount", "0"));
			adapter = new BaseAdapter()
			{
				public int getCount() { return pageCount; }

				public Object getItem(int position) { return position; }

				public long getItemId(int position) { return position; }

				public View getView(int position, View convertView, ViewGroup parent)
				{
					// A recycled cell keeps its two children: index 0 is the image and index 1 is
					// the label. Positions past the end of previews get a null URL and no image.
					LinearLayout cell = (LinearLayout) convertView;
					if (cell == null)
					{
						float scale = StaticUtils.getScreenDensityScale(InfinityPagesActivity.this);
						cell = new LinearLayout(InfinityPagesActivity.this);
						cell.setOrientation(LinearLayout.VERTICAL);
						cell.setGravity(Gravity.CENTER_HORIZONTAL);
						// The thumbnail is 90x120 dp scaled by density; for example, a scale of
						// 2.0 gives 180x240 px.
						cell.addView(new NetworkImageView(InfinityPagesActivity.this), new LinearLayout.LayoutParams((int) (90 * scale), (int) (120 * scale)));
						TextView label = new TextView(InfinityPagesActivity.this);
						label.setTextColor(Color.BLACK);
						cell.addView(label);
					}
					((TextView) cell.getChildAt(1)).setText(getString(R.string.pages_label, position + 1));
					((NetworkImageView) cell.getChildAt(0)).setImageUrl(position < previews.size() ? previews.get(position) : null,
							RequestQueueSingleton.getInstance().getImageLoader());
					return cell;
				}
			};
			GridView grid = (GridView) findViewById(R.id.pages_grid);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The position is the grid index, which equals the column index in previews.
					setResult(780, new Intent().putExtra("position", position));
					finish();
				}
			});
			loadPreviews(b.getString("eGuid"));
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/** The thumbnails come from the edition's page list: the first page of each column. */
	protected void loadPreviews(String editionGuid)
	{
		String url = application.serverUrl(R.string.urls_editionPages).replace("{EGUID}", editionGuid);
		// Failure and cancellation are ignored, so the grid keeps its labels with no thumbnails.
		application.getHttpRetriever(this, url, new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
		{
			public void finished(String data, boolean fromCache)
			{
				EditionParser parser = new EditionParser();
				parser.listener = new Listeners.EditionParserListener()
				{
					public void failed() { }

					@SuppressWarnings("unchecked")
					public void editionParsed(Object[] parsed)
					{
						// The list is rebuilt in place because the adapter reads this same list.
						previews.clear();
						// parsed[0] holds groups of columns of pages, and each column adds one
						// preview in order.
						for (ArrayList<ArrayList<ReaderPage>> group : (ArrayList<ArrayList<ArrayList<ReaderPage>>>) parsed[0])
							for (ArrayList<ReaderPage> column : group)
								previews.add(column.isEmpty() ? null : column.get(0).preview);
						adapter.notifyDataSetChanged();
					}
				};
				parser.execute(data);
			}

			public void cancelled() { }

			public void failed(DownloaderException ex) { }
		}).execute();
	}
}
