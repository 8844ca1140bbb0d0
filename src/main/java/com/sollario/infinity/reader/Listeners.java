/*
 * Declares the callback interfaces that reader components use to report events such as URI taps,
 * finished rendering, loaded popovers, parsed editions, gestures and thumbnail clicks. Only the
 * contracts appear here. The thumbnail adapters in this package call ThumbClickListener.
 */
package com.sollario.infinity.reader;

import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

public class Listeners{
    public interface UriClickHandler {
        public void handleUri(String uri);
    }

    public interface RenderingFinishedListener {
        public void renderingFinished();
    }

    public interface TutorialClickListener {
        public void toggleVisibility( boolean checked);
    }

    public interface PopoverLoadedListener {
        public void loaded( Popover popover, int page );

        public void textSizeChanged( int position );
    }

    public interface GetPageLinksListener {

        public void gotLinkObjects( ArrayList<PS_Link> links);

    }

    /**
     * The thumbnail adapters call this with the clicked row's index in its own thumbnail list and
     * the position of the page group that holds it.
     */
    public interface ThumbClickListener {
        public void pageClicked(int page, int pageGroup);
    }

    public interface PDFChangeListener {
        public void tapped();

        public void scaleChange();

        public void scaleStart();

        public void scaleFinished();

        public void moved();
    }

    public interface EditionParserListener {

        public void failed();

        public void editionParsed( Object[] editionInfo );
    }
}
