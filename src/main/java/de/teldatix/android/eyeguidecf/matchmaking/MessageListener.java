/*
 * Callbacks a chat view gets from the matchmaking layer: status changes, send results or loaded
 * responses, and message id changes.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

public interface MessageListener {
    public void onStatusChanged(String userId, int status);
    public void onSendFailed(String userId, String response, int statusCode, String error);
    public void onMessageIdChanged(String localId, String serverId, String message);
}
