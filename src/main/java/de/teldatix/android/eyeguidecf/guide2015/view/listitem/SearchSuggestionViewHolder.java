/*
 * Binds a search suggestion row showing the suggested word and, when it has matches, a count
 * followed by a localized "results" label. Suggestion rows have no image, so the image hook does
 * nothing.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.provider.WordCount;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;

public class SearchSuggestionViewHolder extends BaseHolder {

    final TextView suggestionText;
    final TextView suggestionInfo;

    public SearchSuggestionViewHolder(View view) {
        super(view, 7);

        suggestionText = ViewFinder.findTextView(view, R.id.list_item_search_suggestion_text);
        suggestionInfo = ViewFinder.findTextView(view, R.id.list_item_search_suggestion_info);
    }

    @Override
    public void bind(Item entity) {
        final WordCount wordCount = (WordCount) entity;
        this.suggestionText.setText(wordCount.getWord());

        // information with num of results
        String countInfo = "";
        // A count of 12 gives "12 " plus the label. A count of zero leaves the empty string, which
        // still overwrites text left from an earlier bind.
        if (wordCount.getDistinctCount() > 0) {
            countInfo = wordCount.getDistinctCount().toString() + " "
                    + EyeGuideCFApp.getInstance().getString(R.string.search_num_results);
        }

        suggestionInfo.setText(countInfo);
    }

    /**
     * Intentionally empty, because suggestions carry no image to load.
     */
    @Override
    protected void bindImage(Item entity) {

    }

}
