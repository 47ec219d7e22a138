/*
 * Shows a matchmaking list with text filtering switched off and keeps message counters current
 * while the fragment is started. Between onStart and onStop it is registered with the
 * MatchmakingManager singleton. Each status change with a message id goes to the controller, which
 * is cast to ChatSearch. A request to enter edit mode opens the list URI through the host listener
 * instead, and edit mode is left right after the content view is built.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.search.ChatSearch;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class MatchmakingOverviewFragment extends MatchmakingListFragment implements MessageListener {

    public MatchmakingOverviewFragment() {
        textWatchDisabled = true;

    }

    @Override
    protected void startEditMode() {
        if (listener != null) {
            listener.openUri(AppUriBuilder.listUri());
        }
    }

    @Override
    public int getContentType() {
        return -1;
    }

    @Override
    public void populateMenu(Menu menu) {

    }

    @Override
    public void onSendFailed(String messageId, String identifier, int infoId, String info) {

    }

    @Override
    public void onMessageIdChanged(String messageId, String mmType, String recipientId) {

    }

    @Override
    public void onStatusChanged(String messageId, int status) {
        // Updates without a message id are dropped. The cast throws if the controller is not a
        // ChatSearch.
        if (messageId != null) {
            ((ChatSearch) getController()).updateCounter(messageId, status);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {

        View view = super.createContentView(inflater, container, savedInstanceState);
        // leave edit mode once the view has been created
        stopEditMode();
        return view;
    }

    @Override
    public void refresh() {
        super.refresh();

        // don't show the preview because we disabled the TextWatcher in this fragment
        filterPreview.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        // Each onStart registration is removed in onStop, so no status callbacks reach a stopped
        // fragment.
        MatchmakingManager.getInstance().addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        MatchmakingManager.getInstance().removeListener(this);
        super.onStop();
    }
}
