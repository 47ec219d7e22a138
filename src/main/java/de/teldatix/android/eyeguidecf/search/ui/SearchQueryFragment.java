package de.teldatix.android.eyeguidecf.search.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.provider.WordCount;
import de.teldatix.android.eyeguidecf.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.search.SearchPage;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

/**
 * The search input page. Typing or tapping a suggested word opens the search results page.
 */
public final class SearchQueryFragment
extends EntityListFragment
{
    /**
     * perform the actual search
     * @param s search string extracted from user input
     */
    void runSearch ( String s )
    {
        // Runs before navigation, so the results page opens only after this page's preload is
        // marked finished.
        onPreloadFinished();

        // build uri for search results page
        Uri uri = AppUriBuilder.searchStringUri(s);
        // switch to search results page
        listener.openUri(uri);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Focus and the soft keyboard are requested 500 ms later. getActivity() is checked again inside the
        // callback because it runs after that delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                getSearchField().requestFocus();
                // show soft keyboard
                if ( getActivity() != null ) {
                    InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
                    if ( imgr != null ) {
                        imgr.showSoftInput(getSearchField(), 0);
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // hide soft keyboard
        InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is checked before its window token is read. Without a view there is nothing to hide
        // the keyboard from.
        if ( (imgr != null) && (getView() != null) )
            imgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int chosenAction, KeyEvent event)
    {
        // our convention says, that search button means "trigger search"
        if ( chosenAction == EditorInfo.IME_ACTION_SEARCH )
        {
            // require a minimum length of the search string
            if ( v.getText().toString().trim().length() >= 3 )
            {
                // track search query ...
                AnalyticsTracker.getInstance().trackAppSearchQuery(v.getText().toString());
                // ...and trigger search
                runSearch(v.getText().toString());
                // we handled the event
                return true;
            }
            else
            {
                // search string is too short
                Toast.makeText(getContext(), R.string.search_min_chars_hint, Toast.LENGTH_SHORT).show();
            }
        }

        // we *did not* handle the event
        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick ( AdapterView<?> adapterView, View view, int position, long l )
    {
        // Every item in this list is a WordCount. A tapped suggestion is searched as it is, with
        // no minimum-length check. Analytics gets both the word and the text typed so far.
        WordCount wc = (WordCount) ((SectionedListAdapter)adapterView.getAdapter()).getItem(position);
        // track search query used...
        AnalyticsTracker.getInstance().trackAppSearch(wc.getWord(), getSearchField().getText().toString());
        // ...and trigger search
        runSearch(wc.getWord());
    }

    /**
     * Filter changes have no effect on this page.
     */
    @Override
    public void onBeforeDataLoad(SearchPage.ChangeKind changeKind)
    {
    }
}
