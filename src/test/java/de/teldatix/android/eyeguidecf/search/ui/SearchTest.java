/*
 * Robolectric tests that open the search screens through app URIs with AppRunner, type into the
 * query field and read back the suggestion list, the result tabs and the detail page a hit leads
 * to. Fragments are looked up afresh with current() after every step, because typing, the search
 * key and taps replace the shown fragment. type(), waitForResults() and the settle call in the
 * detail test all poll through settle(), which runs AppRunner.settle() until a condition holds or
 * 20 rounds have passed. listIn() and webUrls() walk the view tree to reach the list and the
 * WebViews under a fragment.
 */
package de.teldatix.android.eyeguidecf.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.detail.ExhibitorDetailsFragment;
import de.teldatix.android.eyeguidecf.provider.WordCount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The search of the sample fair, from its app URIs: the input page with word suggestions from
 * WORDLIST, and the results page with one tab per type.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void typingSuggestsWordsAndATapOpensTheResults() {
        // A dbsearch URI without searchStr opens the query page and not the results.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch");
        type(main, "coat");
        // nearest to the typed text first
        assertEquals(Arrays.asList("Coater", "coating", "Coatings"), suggestions(main));

        ListView list = listIn(current(main, SearchQueryFragment.class).getView());
        // The row at position 1 is the second suggestion, "coating", which the results URI checked
        // below carries as searchStr.
        list.performItemClick(null, 1, 0);
        EntitySearchResultsFragment results = waitForResults(main);
        assertEquals("paintexpo://dbsearch?searchStr=coating", results.getArguments().getString("uri"));
    }

    @Test
    public void resultsShowATabPerTypeAndAHitOpensItsDetailWithTheTermHighlighted() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch?searchStr=coating");
        EntitySearchResultsFragment results = waitForResults(main);
        // pager and results are read straight from the fragment's fields, which this test can
        // reach because it shares the fragment's package.
        PagerAdapter tabs = results.pager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); i++) {
            titles.add(tabs.getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("Exhibitors", "Talks", "Topics", "Products", "Brands", "Persons", "Press releases", "Jobs", "Licences"), titles);

        // the ad-word hit first, then the full-text hits
        ListView companies = listIn(results.pager.getChildAt(1));
        // rows() puts TitledItem section headers in brackets, so the two bracketed rows are
        // headers and the others are hits.
        assertEquals(Arrays.asList("[Featured results]", "Acme Coatings GmbH",
                "[Further results]", "Acme Coatings Service", "Acme Powder Division", "Fine Powder Srl"), rows(companies.getAdapter()));

        // Position 1 is the first hit under the "[Featured results]" header, Acme Coatings GmbH,
        // whose detail URI below has id F01.
        companies.performItemClick(null, 1, 0);
        settle(main, () -> current(main, ExhibitorDetailsFragment.class) != null);
        ExhibitorDetailsFragment detail = current(main, ExhibitorDetailsFragment.class);
        // The search term travels on to the detail page as the q parameter.
        assertEquals("paintexpo://companies?id=F01&q=coating", detail.getArguments().getString("uri"));
        // webUrls() joins the last loaded URL of every WebView under the detail view, so any one
        // of them may carry the highlighting call.
        assertTrue(webUrls(detail.getView()).contains("searchhi.process('coating');"));
    }

    @Test
    public void aMisspeltWordFindsTheWordThatSoundsTheSame() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch");
        type(main, "Hofman");
        // "Hofman" is neither a prefix nor the exact spelling of "Hoffmann", so this single
        // suggestion comes from the match by sound.
        assertEquals(Arrays.asList("Hoffmann"), suggestions(main));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanSuggestionsGoByTheColognePhoneticCode() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch");
        type(main, "Kotink");
        assertEquals(Arrays.asList("coating", "Coatings", "Getting"), suggestions(main));
    }

    @Test
    public void aPrefixFindsTheWordsThatStartWithIt() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch");
        type(main, "Clean");
        // Both expected words begin with the typed text.
        assertEquals(Arrays.asList("Cleaning", "CleanLine"), suggestions(main));
    }

    @Test
    public void noHitsShowTheEmptyStates() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch");
        type(main, "xyzq");
        // type() stops waiting as soon as the page's visible text contains the typed word followed
        // by a quote, which this message does.
        assertTrue(AppRunner.visibleTexts(current(main, SearchQueryFragment.class).getView()).contains("No suggestions for \"xyzq\""));

        searchKey(main);
        EntitySearchResultsFragment results = waitForResults(main);
        // With no hits the results page hides the tab pager and shows its empty view instead.
        assertEquals(View.GONE, results.pager.getVisibility());
        assertEquals(View.VISIBLE, results.emptyView.getVisibility());
        // The visible text must be exactly the no-result string with one newline after it, so no
        // other text may show on the page.
        assertEquals(main.getString(R.string.search_no_result) + "\n", AppRunner.visibleTexts(results.getView()));
    }

    @Test
    public void aTermOfFewerThanThreeLettersIsNotSearched() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbsearch");
        // Two letters, one fewer than the minimum the test name gives.
        type(main, "co");
        searchKey(main);
        // One settle lets the toast be posted before it is read.
        AppRunner.settle();
        assertEquals(main.getString(R.string.search_min_chars_hint), ShadowToast.getTextOfLatestToast());
        // No results page was opened, and the query page is still the one with a view.
        assertNull(current(main, EntitySearchResultsFragment.class));
        assertNotNull(current(main, SearchQueryFragment.class));
    }

    /**
     * Sets the text, then waits until suggestions appear or the page shows the "no suggestions"
     * text ending in the word and a closing quote. If neither happens within 20 rounds it returns
     * anyway, and the caller's assertion fails.
     */
    private static void type(EgcfFragmentActivity main, String text) {
        searchField(main).setText(text);
        settle(main, () -> !suggestions(main).isEmpty() || AppRunner.visibleTexts(current(main, SearchQueryFragment.class).getView()).contains(text + "\""));
    }

    private static void searchKey(EgcfFragmentActivity main) {
        // Sends the IME search action, as the keyboard's search key does.
        searchField(main).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static EditText searchField(EgcfFragmentActivity main) {
        // Looked up through the query fragment on each call, since that fragment can be replaced
        // between steps.
        return current(main, SearchQueryFragment.class).getView().findViewById(R.id.fragment_entity_list_text_filter);
    }

    /**
     * Returns an empty list while the list has no adapter yet, which is how type() keeps polling;
     * adapter items that are not WordCount are skipped.
     */
    private static List<String> suggestions(EgcfFragmentActivity main) {
        List<String> words = new ArrayList<>();
        ListAdapter adapter = listIn(current(main, SearchQueryFragment.class).getView()).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordCount) {
                words.add(((WordCount) adapter.getItem(i)).getWord());
            }
        }
        return words;
    }

    /**
     * Every adapter item must be an Item or the cast fails; TitledItem rows come back in brackets
     * so that headers can be told apart from hits.
     */
    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = (Item) adapter.getItem(i);
            rows.add(item instanceof TitledItem ? "[" + item.getTitle() + "]" : item.getTitle());
        }
        return rows;
    }

    /**
     * Done when the results fragment has its results and either its pager has an adapter (hits) or
     * its empty view is visible (no hits), so it serves both cases.
     */
    private static EntitySearchResultsFragment waitForResults(EgcfFragmentActivity main) {
        settle(main, () -> {
            EntitySearchResultsFragment f = current(main, EntitySearchResultsFragment.class);
            return f != null && f.results != null && (f.pager.getAdapter() != null || f.emptyView.getVisibility() == View.VISIBLE);
        });
        return current(main, EntitySearchResultsFragment.class);
    }

    /**
     * Returns the first fragment of the given type that has a view, so fragments still attached
     * but without a view are skipped; null if there is none.
     */
    private static <T extends Fragment> T current(EgcfFragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Checks the condition before each round, so it runs no round if the condition already holds,
     * and at most 20; on timeout it returns without failing.
     */
    private static void settle(EgcfFragmentActivity main, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            AppRunner.settle();
        }
    }

    /**
     * Depth-first, in child order, so the first ListView found wins; null if the tree has none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Pre-order over the view and all its descendants, one URL per line; WebViews that have loaded
     * nothing add no line.
     */
    private static String webUrls(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            sb.append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(webUrls(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
