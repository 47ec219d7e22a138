/*
 * Binds a root theme filter entry into a row that shows its title and a text summary of the
 * current selection. When a summary exists, the arrow icon becomes a reset button whose click
 * clears the entry's selection and rebinds the row. Otherwise it shows a plain arrow that is not
 * clickable. refresh rebinds the last bound entry so the summary follows later selection changes.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;

final class InfoViewHolder extends BaseHolder implements View.OnClickListener {


  final TextView titleView;
  final TextView infoView;
  final ImageView arrowView;

  ThemeFilterEntry entry;

  public InfoViewHolder(final View view) {
    super(view, 0);


    titleView = ViewFinder.findTextView(view, R.id.list_item_theme_ifno_text);
    infoView = ViewFinder.findTextView(view, R.id.list_item_theme_info_info_text);
    arrowView = ViewFinder.findImageView(view, R.id.list_item_theme_ifno_arrow_icon);

    this.entry = null;
  }

  @Override
  protected void bindImage(Item item) {
  }

  @Override
  public void bind(Item item) {

    this.entry = (ThemeFilterEntry) item;
    titleView.setText(entry.getTitle());

    String info = entry.describeSelection();
    // A null or empty description counts as nothing selected.
    if (!TextUtils.isEmpty(info)) {

      infoView.setText(info);
      infoView.setVisibility(View.VISIBLE);

      arrowView.setOnClickListener(this);
      arrowView.setClickable(true);
      arrowView.setImageResource(R.drawable.reset);
    } else {
      infoView.setVisibility(View.GONE);
      infoView.setText("");
      arrowView.setImageResource(R.drawable.arrow_right);
      // The listener is removed so that the plain arrow cannot reset anything.
      arrowView.setOnClickListener(null);
      arrowView.setClickable(false);
    }
  }

  public void refresh() {
    if (entry != null) {
      bind(entry);
    }
  }

  @Override
  public void onClick(View view) {

    // Ignored before the first bind, because entry is still null then.
    if (view.equals(arrowView) && entry != null) {
      entry.clearSelection();
      bind(entry);
    }
  }
}
