/*
 * Callback contract for content pack work: every callback can be polled for cancellation and
 * receives progress as a pack, a Phase and total and processed counts. The nested interfaces add
 * the result and failure methods for listing packs, for plain success or failure, and for a
 * Boolean outcome.
 */
package de.teldatix.android.eyeguidecf.content;

import java.util.List;

public interface PackCallback {
    public enum Phase {
        INIT, DOWNLOAD, UPDATE, CLEANUP;
    }

    public interface ListCallback extends PackCallback {
        public void onListLoaded(String currentLanguage, List<PackInfo> items);
        public void onListFailure(Exception cause);
    }

    public interface FailureCallback extends PackCallback {
        public void onFailed(Throwable cause);
        public void onFinished();
    }

    public interface ErrorCallback extends PackCallback {
        public void onError(Exception cause);
        public void onDone();
    }

    public interface ResultCallback extends PackCallback {
        public void onResult(Boolean result);
        public void onResultFailure(Exception cause);
    }

    /**
     * Lets long-running work poll whether it should stop.
     */
    public boolean isCanceled();
    public void onStateChanged(PackInfo packInfo, Phase phase, int total, int processed);
}
