/*
 * Names the SQLite table and columns that record downloads. It also holds the status value stored
 * once a download completes and its file name is known.
 */
package com.sollario.infinity.components.downloads.db;

import android.provider.BaseColumns;

public final class DownloadContract {

    /* Inner class that defines the table contents */
    public static abstract class DownloadEntry implements BaseColumns {
        public static final String TABLE_NAME = "entry";

        public static final String COLUMN_FILENAME = "fileName";
        public static final String COLUMN_URI = "uri";
        public static final String COLUMN_STATUS = "status";

        /**
         * Value written by SollarioDownloadManager.downloadComplete; rows saved at enqueue carry
         * status 1 instead.
         */
        public static final int STATUS_READY = 7;
    }

}
