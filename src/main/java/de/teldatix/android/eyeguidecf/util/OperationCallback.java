/*
 * Generic callback that reports a tagged operation's result and error codes.
 */
package de.teldatix.android.eyeguidecf.util;

public interface OperationCallback<OPERATION_TAG> {
    void onResult(OPERATION_TAG operationTag, int result, int errorCodes);
}
