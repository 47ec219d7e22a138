/*
 * Shows a full-screen dialog where the user picks theme values, free-text conditions and on/off
 * options, then hands the resulting Filter to a FilterCallback. After construction, onStart shows
 * a progress page and FilterLoadTask builds one ThemeFilterEntry per theme off the UI thread, then
 * fills either a native main page or an HTML page in a WebView. Tapping a theme runs
 * SublistLoadTask, which lists its children on the sublist page; entries that have children of
 * their own can be opened further, and pathStack remembers the way back. All pages share
 * themeInfos, whose selection state buildFilter reads when the user confirms.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemFactoryBase;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemesByEntityQuery;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.FontHelper;
import de.teldatix.android.eyeguidecf.util.WebViewConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public final class ThemeFilterDialog extends Dialog implements View.OnClickListener, ItemAdapter.OnBindListener, CheckViewHolder.SelectionListener
{

	/**
	 * The three pages the dialog switches between; page holds the current one and decides what the
	 * Ok button does.
	 */
	private enum DialogPage
	{
		PROGRESS, MAIN, SUBLIST
	};

	/**
	 * Receiver of the finished filter; it is called only after the dialog has been dismissed with
	 * Ok, never on cancel.
	 */
	public interface FilterCallback
	{
		public void onFilterResult(Filter filter);
	}

	private Button okButton;
	private Button cancelButton;
	private Button resetButton;
	private LinearLayout mainLayout;
	private View progressPage;
	private View mainPage;
	private View buttonsPage;
	private IndexableListView sublistView;
	private Class themeClass;
	private ThemeRecord themeSource;
	private ThemeRecord singleTheme;
	private int maxAnswers;
	private DialogPage page;
	/**
	 * One entry per top-level theme, built by FilterLoadTask; buildFilter and countAnswers read
	 * selections from it.
	 */
	private ArrayList<ThemeFilterEntry> themeInfos;
	/**
	 * Holders of the theme rows on the native main page, refreshed on every return to MAIN so
	 * their summaries show the latest sublist selections.
	 */
	private ArrayList<InfoViewHolder> themeViews;
	private ArrayList<TextFilterHolder> textInputs;
	private ArrayList<OptionCheckHolder> checkItems;
	private FilterCallback callback;
	private Filter filterState;
	private List<String> selectedIds;
	/**
	 * Entries whose sublists were left when descending into a child; popping one on Ok reloads
	 * that level, so the top of the stack is always the parent of what is shown.
	 */
	private Stack<ThemeFilterEntry> pathStack = new Stack<ThemeFilterEntry>();
	private View sublistPage;
	/**
	 * True when the main page is rendered as HTML in webView instead of native rows.
	 */
	private boolean webMode = false;
	private WebView webView;
	/**
	 * Maps an entry id to its HTML element id (a ul for a theme, an li for a child), so selections
	 * can be read back from the page.
	 */
	private Map<String, String> elementIds;

	/**
	 * Erzeuge ein neues ThemeFilterDialog.
	 * 
	 * @param context
	 *            Kontext Einstelldialog
	 * @param entityClass
	 *            Klasse der Entitaet
	 * @param callback
	 *            Callback, an den das Auswahlergebnis geschickt wird
	 * @param filter
	 *            Aktuelle Filtereinstellungen, falls vorhanden
	 */
	public ThemeFilterDialog(Context context, Class entityClass, FilterCallback callback, Filter filter)
	{
		// init runs here, before onCreate, so the lists and themeClass are ready when the layout
		// is built.
		super(context);
		init(entityClass, callback, filter);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onClick(View view)
	{
		if (view.equals(okButton))
		{
			// "Ok" in Abhaengikeit vom Fenster-Status
			switch (page)
			{
			case MAIN:
				// In web mode the selection lives only in the page, so it must be copied back into
				// the entries before the filter can be built.
				if (webMode && elementIds != null)
				{
					// Lies die Auswahl aus der WebView zurueck, danach erneut "Ok" ausloesen
					for (int i = 0; i < themeInfos.size(); i++)
					{

						final ThemeFilterEntry themeEntry = themeInfos.get(i);
						final boolean last = i == themeInfos.size() - 1;
						String liElementId = elementIds.get(themeEntry.getId());
						// evaluateJavascript needs KitKat, hence the TargetApi annotation; each
						// theme's ul id is passed so the script returns that list's checked li
						// ids.
						webView.evaluateJavascript("getAllSelectedIds('" + liElementId + "')", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s)
							{
								// The script result arrives JSON-encoded, so a string value comes
								// wrapped in quotes that are stripped before splitting on spaces;
								// for example "\"theme0_0 theme0_2\"" yields two ids.
								if (s.startsWith("\"") && s.endsWith("\""))
									s = s.substring(1, s.length() - 1);
								String[] checkedValues;
								if (s != null)
								{
									checkedValues = s.split(" ");
								}
								else
								{
									checkedValues = new String[0];
								}
								// Each child is marked selected exactly when its mapped li id is
								// among the returned ids, so unticking in the page clears the flag
								// too.
								List<ThemeFilterEntry> children = themeEntry.buildChildren(selectedIds, themeSource, themeClass);
								for (ThemeFilterEntry child : children)
								{
									String elementId = elementIds.get(child.getId());
									boolean isChecked = false;
									for (String checked : checkedValues)
									{
										if (elementId.equals(checked))
										{
											isChecked = true;
											break;
										}
									}
									child.selected = isChecked;
								}
								// Only the callback started for the last theme triggers the
								// finish: it turns web mode off and clicks Ok again, which then
								// takes the dismiss-and-callback branch below.
								if (last)
								{
									okButton.post(new Runnable() {
										@Override
										public void run()
										{
											webMode = false;
											okButton.callOnClick();
										}
									});
								}
							}
						});

					}
				}
				else
				{
					// Dismissing before calling back means the callback never sees this dialog
					// still showing.
					dismiss();
					if (callback != null)
						callback.onFilterResult(buildFilter());
				}
				break;

			// In the sublist Ok acts as Back: it reloads the parent level if there is one.
			case SUBLIST:
				if (!pathStack.isEmpty())
				{
					ThemeFilterEntry parentEntry = pathStack.pop();
					// Hole die Kinder des Parent-Knoten
					new SublistLoadTask(parentEntry, themeClass).execute();
				}
				else if (singleTheme != null)
				{
					// In single-theme mode the sublist is the root page, so Ok there finishes the
					// dialog instead of going back to MAIN.
					dismiss();
					if (callback != null)
						callback.onFilterResult(buildFilter());
				}
				else
					showPage(DialogPage.MAIN);
				break;

			default:
				break;
			}
		}
		else if (view.equals(resetButton) && sublistPage.getVisibility() == View.VISIBLE)
		{
			// "Reset"?
			ArrayList<ThemeFilterEntry> allEntries = (ArrayList<ThemeFilterEntry>) resetButton.getTag();
			for (ThemeFilterEntry entry : allEntries)
			{
				entry.clearSelection();
				((BaseAdapter) sublistView.getAdapter()).notifyDataSetChanged();
			}
		}
		else if (view.equals(cancelButton))
		{
			// "Abbrechen"?
			cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		View layout;

		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		layout = inflater.inflate(R.layout.dialog_theme_filter, null);
		setContentView(layout);
		// The window is stretched to the full screen instead of the default dialog size.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// In kiosk mode the status bar is hidden and immersive mode keeps it hidden after user
		// interaction.
		if (AppConfig.isKioskEnabled())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
							View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
		progressPage = findViewById(R.id.dialog_theme_filter_progress_page);
		FontHelper.applyFont(progressPage);
		mainPage = findViewById(R.id.dialog_theme_filter_main_page);
		FontHelper.applyFont(mainPage);
		mainLayout = (LinearLayout) findViewById(R.id.dialog_theme_filter_main_page_layout);
		sublistPage = ViewFinder.findView(layout, R.id.dialog_theme_filter_sublist_layout);
		FontHelper.applyFont(sublistPage);
		sublistView = (IndexableListView) findViewById(R.id.dialog_theme_filter_sub_themes_list);
		resetButton = ViewFinder.findButtonWithListener(layout, R.id.dialog_theme_filter_sublist_reset_button, this);
		webView = (WebView) findViewById(R.id.dialog_theme_filter_webview);
		WebViewConfig.applyDefaults(webView);
		buttonsPage = findViewById(R.id.dialog_theme_filter_buttons);
		FontHelper.applyFont(buttonsPage);
		okButton = ViewFinder.findButtonWithListener(layout, R.id.dialog_theme_filter_button_ok, this);
		cancelButton = ViewFinder.findButtonWithListener(layout, R.id.dialog_theme_filter_button_cancel, this);
		// Neither Back nor an outside tap may close the dialog while loading; showPage(MAIN) makes
		// it cancelable again.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitle(EyeGuideCFApp.getInstance().getString(R.string.filter_text));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Every start reloads the themes, so the progress page is shown first and replaced by
		// FilterLoadTask when it is done.
		showPage(DialogPage.PROGRESS);
		EyeGuideCFApp.getInstance().executeTask(new FilterLoadTask(), new Object[0]);
	}

	private void showMaxAnswersToast()
	{
		String text = getContext().getString(R.string.mm_max_answers, maxAnswers);
		Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();

	}

	/**
	 * The view to reveal is looked up before page changes; all other pages are hidden per case and
	 * the chosen one is shown at the end.
	 */
	private void showPage(DialogPage newPage)
	{
		View visible = viewForPage(newPage);
		page = newPage;
		switch (page)
		{
		case PROGRESS:
			mainPage.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			buttonsPage.setVisibility(View.GONE);
			sublistPage.setVisibility(View.GONE);
			break;

		case MAIN:
			// From here on Back may close the dialog, since loading has finished.
			setCancelable(true);
			// Starte mit MainPage
			if (webMode)
				mainPage.setVisibility(View.GONE);
			else
				webView.setVisibility(View.GONE);
			sublistPage.setVisibility(View.GONE);
			buttonsPage.setVisibility(View.VISIBLE);
			progressPage.setVisibility(View.GONE);
			// Aktualisiere alle sichtbaren Eintraege
			for (InfoViewHolder holder : themeViews)
				holder.refresh();
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(EyeGuideCFApp.getInstance().getString(R.string.cancel_text));
			okButton.setText(EyeGuideCFApp.getInstance().getString(R.string.ok_text));
			// Detaching the sublist adapter drops the old sublist items; the next theme tap builds
			// a new one.
			sublistView.setAdapter(null);
			break;

		case SUBLIST:
			mainPage.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			buttonsPage.setVisibility(View.VISIBLE);
			progressPage.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);

			// Ok reads "Back" whenever pressing it would return to a parent level or to MAIN, and
			// "Ok" only at the root of a single-theme dialog, where it finishes.
			if ((singleTheme == null) || !pathStack.isEmpty())
			{
				okButton.setText(EyeGuideCFApp.getInstance().getString(R.string.back_text));
			}
			else
			{
				okButton.setText(EyeGuideCFApp.getInstance().getString(R.string.ok_text));
			}
			break;
		}
		// Non-progress pages fade in over 500 ms from fully transparent; the progress page appears
		// at once so the wait is visible immediately.
		if (page != DialogPage.PROGRESS)
		{
			// Mache sichtbare View sanft erscheinen
			visible.setVisibility(View.VISIBLE);
			visible.setAlpha(0);
			visible.animate().setDuration(500).alpha(1);
		}
		else
		{
			// Sofort anzeigen
			visible.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Setze ThemeConfig-Eintrag, aus dem die Elemente geholt werden sollen.
	 * 
	 * @param themeSource
	 *            ThemeConfig-Eintrag
	 */
	public void setThemeSource(ThemeRecord themeSource)
	{
		this.themeSource = themeSource;
	}

	/**
	 * Setze ein einzelnes Thema, falls nicht alle genutzt werden sollen, und ein Maximum
	 * an auwaehlbaren Elementen.
	 * 
	 * @param singleTheme
	 *            Thema
	 * @param maximumAnswers
	 *            Maximum an auwaehlbaren Elementen
	 */
	public void setSingleThemeAndMax(ThemeRecord singleTheme, int maximumAnswers)
	{
		this.singleTheme = singleTheme;
		this.maxAnswers = maximumAnswers;
	}

	/**
	 * Builds the child entries of one entry in the background and shows them on the sublist page;
	 * themeEntry is the parent whose children are listed.
	 */
	private final class SublistLoadTask extends AsyncTask<Object, Object, List<Item>>
	{
		private ThemeFilterEntry themeEntry;
		private Class themeClass;

		SublistLoadTask(ThemeFilterEntry theme, Class asClass)
		{
			themeEntry = theme;
			themeClass = asClass;
		}

		@Override
		protected void onPostExecute(List<Item> data)
		{
			// The loaded list is kept on the reset button so Reset can clear exactly these
			// entries.
			resetButton.setTag(data);
			ListItemFactoryBase factory = new ThemeFilterAdapter();
			factory.setOnBindListener(ThemeFilterDialog.this);
			sublistView.setAdapter(new SectionedListAdapter(factory, data, 1));

			sublistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					if (parent.getItemAtPosition(pos) instanceof ThemeFilterEntry)
					{
						ThemeFilterEntry entry = (ThemeFilterEntry) parent.getItemAtPosition(pos);
						// Entries carrying this flag are opened as a further sublist instead of
						// being toggled; the current parent is pushed so Ok can come back to it.
						if (entry.getTheme().hasFlag(512))
						{
							showPage(DialogPage.PROGRESS);
							pathStack.push(themeEntry);
							// Hat Kinder
							new SublistLoadTask(entry, themeClass).execute();
						}
						else
						{
							// Keine Kinder
							// Check? Prüfe, wie viele schon ausgetickt sind
							if (!entry.selected && maxAnswers > 0)
							{
								List<String> currentSelection = Filter.valuesOf(entry.getTheme());
								int answerCount = countAnswers(currentSelection);
								// Diese Antwort wuerde das Limit reissen
								if (answerCount > maxAnswers)
								{
									showMaxAnswersToast();
									return;
								}
							}
							entry.selected = !entry.selected;
							((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			});
			FontHelper.applyFont(sublistPage);
			showPage(DialogPage.SUBLIST);
		}

		@Override
		protected List<Item> doInBackground(Object... params)
		{
			// buildChildren yields ThemeFilterEntry objects, which are cast through a raw List to
			// the Item list the adapter expects.
			return (List<Item>) (List) themeEntry.buildChildren(selectedIds, themeSource, themeClass);
		}
	}

	/**
	 * Totals the selections of all themes and adds the candidate selection; themes with a null or
	 * empty selection add nothing.
	 */
	private int countAnswers(List<String> currentSelection)
	{
		int answerCount = 0;
		for (ThemeFilterEntry entry : themeInfos)
		{
			List<String> selected = entry.collectSelected();
			if (selected != null && selected.size() > 0)
				answerCount += selected.size();
		}
		answerCount += currentSelection.size();
		return answerCount;
	}

	/**
	 * Called by CheckViewHolder before a change takes effect; returning false keeps the old state.
	 * With no maximum or a null selection every change is allowed.
	 */
	@Override
	public boolean allowChange(CheckViewHolder checkItem, List<String> selection)
	{
		// Allgemeine Einschraenkung durch max. Anzahl an Antworten
		if (maxAnswers > 0 && selection != null)
		{
			int answerCount = countAnswers(selection);
			if (answerCount > maxAnswers)
			{
				// Diese Antwort wuerde das Limit reissen
				showMaxAnswersToast();
				return false;
			}
		}
		return true;
	}

	/**
	 * Every check row bound by the sublist adapter gets this dialog as listener, so allowChange
	 * applies the answer limit to it.
	 */
	@Override
	public void onBind(BaseHolder holder, View view, Item item)
	{
		if (holder instanceof CheckViewHolder)
		{
			CheckViewHolder checkHolder = (CheckViewHolder) holder;
			checkHolder.setListener(this);
		}
	}

	/**
	 * Initialisiert das Objekt.
	 * 
	 * @param entityClass
	 *            Klasse der Entitaet
	 * @param callback
	 *            Callback, der das Filterergebnis erhaelt
	 * @param filter
	 *            Aktuelle Filtereinstellungen, falls vorhanden
	 */
	public void init(Class entityClass, FilterCallback callback, Filter filter)
	{
		// These lists are created here rather than in onCreate because FilterLoadTask clears and
		// fills them after the layout exists.
		textInputs = new ArrayList<TextFilterHolder>();
		checkItems = new ArrayList<OptionCheckHolder>();
		// A previous filter's entity class wins over the one passed in, so a restored filter keeps
		// its target type.
		if (filter != null && filter.getEntityClass() != null)
			this.themeClass = filter.getEntityClass();
		else
			this.themeClass = entityClass;
		this.callback = callback;
		this.filterState = filter;
		// The ids already chosen in the previous filter are handed to the theme query and to
		// buildChildren, and are copied into the new filter by buildFilter.
		this.selectedIds = (filter != null) ? filter.getSelectedIds() : null;
        if (entityClass == Lecture.class && !TextUtils.isEmpty("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.webMode = true;

	}

	/**
	 * MAIN maps to the WebView or the native page depending on webMode; an unknown page yields
	 * null.
	 */
	private View viewForPage(DialogPage page)
	{
		switch (page)
		{
		case PROGRESS:
			return progressPage;
		case MAIN:
			return (webMode ? webView : mainPage);
		case SUBLIST:
			return sublistPage;
		default:
			return null;
		}
	}

	// Erzeugt einen passenden Hintergrund fuer alle klickbaren Views
	// innerhalb eines ListItems
	private void applySelectableBackground(View listItem)
	{
		// The theme attribute is resolved to a drawable resource id so clickable rows get the
		// platform's pressed feedback.
		TypedValue outValue = new TypedValue();
		EyeGuideCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		listItem.setBackgroundResource(outValue.resourceId);
	}

	private void addDivider(LayoutInflater inflater)
	{
		View divider = inflater.inflate(R.layout.list_item_divider, null);
		mainLayout.addView(divider);
	}

	private void addThemeInfoView(ThemeFilterAdapter adapter, LayoutInflater inflater, ThemeFilterEntry entry)
	{
		// The entry is stored as the view's tag so the click listener can recover which theme was
		// tapped.
		View view = inflater.inflate(R.layout.list_item_theme_info, null);
		view.setTag(entry);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedButton)
			{
				showPage(DialogPage.PROGRESS);
				new SublistLoadTask((ThemeFilterEntry) clickedButton.getTag(), themeClass).execute();
			}
		});
		// The holder is kept in themeViews so showPage(MAIN) can refresh this row after the
		// sublist changed its selection.
		InfoViewHolder holder = (InfoViewHolder) adapter.createHolder(entry, view, null);
		themeViews.add(holder);
		applySelectableBackground(view);
		mainLayout.addView(view);
		addDivider(inflater);
	}

	private TextFilterHolder addTextInputView(ThemeFilterAdapter adapter, LayoutInflater inflater, String field, String value)
	{
		View view = inflater.inflate(R.layout.list_item_filter_text_input, null);
		// The field is the label text and value the previous input; the holder's item text is read
		// back in buildFilter.
		TextFilterHolder holder = (TextFilterHolder) adapter.createHolder(new TextFilterItem(field, value), view, null);
		applySelectableBackground(view);
		mainLayout.addView(view);
		addDivider(inflater);
		return holder;
	}

	private OptionCheckHolder addCheckView(ThemeFilterAdapter adapter, LayoutInflater inflater, String option, boolean enabled)
	{
		View view = inflater.inflate(R.layout.list_item_theme_check, null);
		OptionCheckHolder holder = (OptionCheckHolder) adapter.createHolder(new FilterOptionItem(option, enabled), view, null);
		applySelectableBackground(view);
		mainLayout.addView(view);
		addDivider(inflater);
		return holder;
	}

	/**
	 * Erzeuge einen neuen Filter basierend auf den aktuellen Einstellungen
	 * 
	 * @return Gefuellter Filter
	 */
	public Filter buildFilter()
	{
		// Themes without any selection add no group, so an untouched dialog yields a filter with
		// only conditions, options, kept ids and mode.
		Filter filter = new Filter();
		// Setze Zieltyp
		filter.setEntityClass(themeClass);
		// Uebernehme alle Themen und ihre Elemente
		for (ThemeFilterEntry entry : themeInfos)
		{
			List<String> selected = entry.collectSelected();
			if (selected != null && selected.size() > 0)
			{
				String selectText = entry.describeSelection();
				filter.addGroup(entry.getTitle(), selected, selectText);
			}
		}
		for (TextFilterHolder holder : textInputs)
		{
			// The typed text is written into the existing condition object before it is added,
			// keyed by its resource id as before.
			Map.Entry<Integer, FilterCondition> ruleEntry = holder.getEntry();
			ruleEntry.getValue().setValue(holder.getItem().text);
			filter.addCondition(ruleEntry.getKey(), ruleEntry.getValue());
		}
		for (OptionCheckHolder holder : checkItems)
		{
			// Setze Optionen
			filter.addOption(holder.option.getKey(), holder.option.isEnabled());
		}
		// Hinzufuegen von bereits ausgewaehlten IDs
		if (selectedIds != null)
		{
			for (String key : selectedIds)
				filter.addSelectedId(key);
		}
		// The mode is copied from the filter passed to init; with no previous filter it stays as
		// Filter's default.
		if (filterState != null)
			filter.setMode(filterState.getMode());
		return filter;
	}

	/**
	 * Loads all themes in the background; an exception is returned as the result instead of
	 * thrown, so onPostExecute on the UI thread can log it and close the dialog.
	 */
	private final class FilterLoadTask extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				// Filter/suche alle Themen
				themeInfos = new ArrayList<ThemeFilterEntry>();
				List<Item> allThemes;
				// In single-theme mode only that theme is used and no query runs.
				if (singleTheme != null)
				{
					allThemes = new ArrayList<Item>();
					allThemes.add(singleTheme);
				}
				else
					allThemes = new ThemesByEntityQuery(themeClass, selectedIds).findAll(LoadMode.LIST);
				if (allThemes != null && allThemes.size() > 0)
				{
					for (Item theme : allThemes)
					{
						Collection<String> filterState = null;
						String selectDesc = null;
						if (ThemeFilterDialog.this.filterState != null)
						{
							// Previous values and their description are looked up by theme title,
							// so an entry is restored only if its title matches the earlier group.
							filterState = ThemeFilterDialog.this.filterState.getValuesFor(theme.getTitle());
							selectDesc = ThemeFilterDialog.this.filterState.describeFor(theme.getTitle());
						}
						ThemeFilterEntry entry = ThemeFilterEntry.create(theme, filterState, selectDesc);
						// In web mode children are built up front, since the HTML page lists every
						// child at once.
						if (webMode)
							entry.buildChildren(selectedIds, themeSource, themeClass);
						themeInfos.add(entry);
					}
				}
			}
			catch (Exception ce)
			{
				// Fehler!
				return ce;
			}

			// Alles OK
			return true;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (result instanceof Exception)
			{
				AppLogger.logSourceException(ThemeFilterDialog.class, (Exception) result);
				ThemeFilterDialog.this.cancel();
			}
			else if (result instanceof Boolean && result.equals(true))
			{
				// Reset on every load so a restarted dialog does not refresh holders of removed
				// rows.
				themeViews = new ArrayList<InfoViewHolder>();
				if (webMode)
				{
					elementIds = new HashMap<String, String>();
					String template = StorageManager.INSTANCE.readTextFile("filter_template.html");
					StringBuilder content = new StringBuilder();
					for (int i = 0; i < themeInfos.size(); i++)
					{
						ThemeFilterEntry themeEntry = themeInfos.get(i);
						// Themes get ids like "theme0" and their children "theme0_1" for the
						// second child of the first theme; the map lets the Ok handler turn
						// returned ids back into entries.
						String ulElementId = "theme" + i;
						elementIds.put(themeEntry.getId(), ulElementId);
						content.append("<h4>");
						content.append(themeEntry.getTitle());
						content.append("</h4>");
						content.append("<ul id=\"");
						content.append(ulElementId);
						content.append("\" class=\"filterList\">");
						List<ThemeFilterEntry> children = themeEntry.buildChildren(selectedIds, themeSource, themeClass);
						for (int j = 0; j < children.size(); j++)
						{
							ThemeFilterEntry childEntry = children.get(j);
							String liElementId = "theme" + i + "_" + j;
							elementIds.put(childEntry.getId(), liElementId);
							content.append("<li id=\"");
							content.append(liElementId);
							content.append("\" class=\"filterItem");
							// Children already selected get the active class so the page opens
							// with their tick shown.
							content.append(childEntry.selected ? " filterActiveItem\"" : "\"");
							content.append("><a class=\"filterToggle\" href=\"#toggle\">");
							content.append(childEntry.getTitle());
							content.append("</a></li>");
						}
						content.append("</ul>");
					}
					// The template's ${TITLE} and ${CONTENT} markers are replaced by regex, which
					// is why dollar sign and braces are escaped.
					webView.loadDataWithBaseURL(AppUriBuilder.plainUri("").toString(),
							template.replaceAll("\\$\\{TITLE\\}", EyeGuideCFApp.getInstance().getString(R.string.filter_text))
									.replaceAll("\\$\\{CONTENT\\}", content.toString()),
							"text/html", "UTF-8", null);
					showPage(DialogPage.MAIN);
				}
				else
				{
					// Baue GUI, fuege alle Themen ein
					ThemeFilterAdapter adapter = new ThemeFilterAdapter();
					LayoutInflater inflater = (LayoutInflater) EyeGuideCFApp.getInstance().getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Old rows and holders are removed first so a restarted dialog does not show
					// or collect them twice.
					mainLayout.removeAllViews();
					textInputs.clear();
					checkItems.clear();
					for (ThemeFilterEntry entry : themeInfos)
					{
						addThemeInfoView(adapter, inflater, entry);
					}
					if (filterState != null)
					{
						// Each stored condition becomes a text row; its key is a string resource
						// id used as the row label.
						for (Map.Entry<Integer, FilterCondition> ruleEntry : filterState.getConditions())
						{
							TextFilterHolder holder = addTextInputView(adapter, inflater,
								EyeGuideCFApp.getInstance().getString(ruleEntry.getKey()), ruleEntry.getValue().getValue());
							holder.updateSuggestions(ruleEntry);
							textInputs.add(holder);
						}
						for (FilterOptionItem option : filterState.getOptions())
						{
							OptionCheckHolder holder = addCheckView(adapter, inflater, option.getKey(), option.isEnabled());
							checkItems.add(holder);
						}
					}
					// With a single theme the main page is skipped and its one entry opens as the
					// sublist; Ok then finishes from there.
					if (singleTheme != null)
					{
						// Direkt zum Sublist springen
						showPage(DialogPage.PROGRESS);
						new SublistLoadTask(themeInfos.get(0), themeClass).execute();
					}
					else
						// Zeige Hauptmaske
						showPage(DialogPage.MAIN);
					FontHelper.applyFont(mainPage);
				}
			}
		}
	}
}
