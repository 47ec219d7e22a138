/*
 * Looks up WORDLIST rows whose WORD starts with the search text, joined by a union with rows whose
 * CODE starts with the text's phonetic code. The code comes from Apache Commons Codec: Cologne
 * phonetics when the content language is "de", otherwise a Soundex variant that keeps the original
 * first letter. Matching rows are mapped to WordCount items.
 */
package de.teldatix.android.eyeguidecf.provider;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class WordSearch extends CursorItemRepository {

    final String searchText;

    public WordSearch(String text) {
        // Runs of spaces collapse into one, e.g. "red   car" becomes "red car"; null or empty
        // input leaves an empty search that buildQuery turns into no query.
        if (!app.text.StringUtils.isEmpty(text))
            this.searchText = text.replaceAll(" +", " ");
        else
            this.searchText = "";
    }

    private String toCode(String text) {
        if (ContentLoader.getContentLanguage().equals("de"))
            return germanCode(text);
        return defaultCode(text);
    }

    private String germanCode(String text) {
        return new org.apache.commons.codec.language.ColognePhonetic().colognePhonetic(text);
    }

    /**
     * Example: "Robert" keeps "R", encodes "Aobert" to "A163", drops the leading "A" and returns
     * "R163". Only ASCII letters and digits after the first character are kept, and the first
     * letter is upper-cased.
     */
    private String defaultCode(String text) {
        org.apache.commons.codec.language.Soundex encoder = new org.apache.commons.codec.language.Soundex();
        // The text must be non-empty or substring throws; buildQuery reaches this only with a
        // non-empty search text.
        String firstLetter = text.substring(0, 1);
        // encode with a fixed leading letter, then put the original first letter back
        String suffixe = encoder.soundex("A" + text.substring(1, text.length()).replaceAll("[^a-z0-9A-Z]", ""));
        return firstLetter.toUpperCase() + suffixe.substring(1, suffixe.length());
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder qb = new QueryBuilder();
        qb.appendToken("select").appendToken("*").appendToken("from").appendToken("WORDLIST");
        qb.appendToken("where").appendToken(CursorValues.qualify("WORDLIST", "ID")).appendToken("=").bindArg(id);
        return qb.build();
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        final WordCount wordCount = new WordCount();
        wordCount.fromCursor(cursor);
        return wordCount;
    }

    @Override
    public Class getItemClass() {
        return WordCount.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // An empty search yields null instead of a query, so nothing is looked up.
        if (app.text.StringUtils.isEmpty(searchText)) {
            return null;
        }

        QueryBuilder qb = new QueryBuilder();

        String word = searchText;
        String code = toCode(word);

        // With an empty code only the WORD prefix query runs; otherwise UNION joins both selects
        // and drops duplicate rows.
        if (!app.text.StringUtils.isEmpty(code)) {
            qb.appendToken("select").appendToken("*").appendToken("from").appendToken("WORDLIST");
            qb.appendToken("where").appendToken(CursorValues.qualify("WORDLIST", "CODE"));
            // The "%" suffix turns LIKE into a prefix match, and the pattern is passed as a bound
            // argument instead of being written into the SQL.
            qb.appendToken("like").bindArg(code + "%");
            qb.appendToken("union");
        }

        qb.appendToken("select").appendToken("*").appendToken("from").appendToken("WORDLIST");
        qb.appendToken("where").appendToken(CursorValues.qualify("WORDLIST", "WORD"));
        qb.appendToken("like").bindArg(word + "%");

        return qb.build();
    }
}
