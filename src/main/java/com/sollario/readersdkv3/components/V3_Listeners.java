package com.sollario.readersdkv3.components;

/**
 * Callback interfaces of the reader SDK.
 */
public class V3_Listeners {
    public interface ProgressListener {
        public void updateProgress(Integer progress);
        /**
         * The spelling is kept as is; implementers must match it.
         */
        public void interupted();
        public void finished();
    }
}
