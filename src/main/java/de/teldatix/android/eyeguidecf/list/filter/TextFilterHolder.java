/*
 * Binds a TextFilterItem to a titled autocomplete input, and each edit is written back to the item
 * as the user types. updateSuggestions fills the dropdown separately: it chooses a company query
 * or a job query by the condition's table name and keeps the entry so callers can read it later.
 * Tapping anywhere on the row moves focus to the input.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import java.util.ArrayList;
import java.util.Map;

import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.BaseJobQuery;

final class TextFilterHolder extends BaseHolder implements TextWatcher {

    final TextView titleView;
    private final AutoCompleteTextView textInput;

    TextFilterItem item;
    Map.Entry<Integer, FilterCondition> entry;

    public TextFilterHolder(View v) {
        super(v, 1);
        titleView = ViewFinder.findTextView(v, R.id.list_item_filter_text_input_title);
        textInput = ViewFinder.findAutoCompleteWithWatcher(v, R.id.list_item_filter_text_input_text, this);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInput.requestFocus();
            }
        });
        item = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The null check covers text events that arrive before the first bind.
        if (item != null) {
            item.setText(s.toString());
        }
    }

    @Override
    public void bind(Item item) {
        // The item must be assigned before setText. The watcher then writes the programmatic text
        // into the newly bound item, not into the one previously shown in a recycled row.
        this.item = (TextFilterItem) item;
        titleView.setText(this.item.getTitle());
        textInput.setText(this.item.getText());
    }

    @Override
    protected void bindImage(Item item) {
    }

    public Map.Entry<Integer, FilterCondition> getEntry() {
        return entry;
    }

    public TextFilterItem getItem() {
        return item;
    }

    /**
     * The entry must be non-null and have a non-null table name, because both are dereferenced
     * before any comparison.
     */
    public void updateSuggestions(Map.Entry<Integer, FilterCondition> entry) {


        this.entry = entry;
        // For table names other than "FIRMEN" and "JOBS" this empty list stays in place, so the
        // input offers no suggestions.
        ArrayList<String> thesauri = new ArrayList<String>();
        if (entry.getValue().getTableName().equals("FIRMEN")) {
            CompanyQuery q = new CompanyQuery();
            thesauri = q.loadIds(entry.getValue().getColumnName());
        } else if (entry.getValue().getTableName().equals("JOBS")) {
            BaseJobQuery q = new BaseJobQuery();
            thesauri = q.getIdsByTheme(entry.getValue().getColumnName());
        }
        // A new adapter is built on each call and replaces the one set before, so suggestions
        // always reflect the latest entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.simple_dropdown_item_1line, thesauri);
        textInput.setAdapter(adapter);

    }
}
