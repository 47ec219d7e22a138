package de.teldatix.android.eyeguidecf.data.sync;

/**
 * Progress of an export.
 */
public interface CountListener {
    /** A new step begins; messageResId names it. */
    void onProgress(int messageResId);

    /** Sets the number of items the step will process. */
    void onTotal(int total);

    /** Absolute progress within the step. */
    void onPosition(int value);

    /** Progress advanced by delta items. */
    void onAdvanced(int delta);
}
