package com.sollario.readersdkv3.sql.models;

import com.sollario.readersdkv3.xml.editions.PS_Edition;

/**
 * A stored edition with its download progress (0..100) and state (1 downloading, 4 complete).
 */
public class PS_EditionModel extends PS_Edition {
    /**
     * Compared against 4 to tell a complete edition from one still downloading.
     */
    public int download_state;
    public int download_progress;
}
