/*
 * Runs text search over the library from a two-page view switcher: the first page holds the entry,
 * search button and option boxes, and the second holds a progress panel and the results.
 * onCreateView opens the second page when the library already has results, and otherwise builds
 * the controls from saved defaults. performSearch stores the options, initialises the results,
 * flips pages and starts a SearchTask that reports to the hosting activity, which onAttach
 * requires to implement SearchTask.SearchListener. On tablets the task fills a ResultAdapter list.
 * Elsewhere a web view receives each result through addResult, and the adapter stays null.
 */
package app.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import app.bible.Bible;
import app.bible.SearchResult;
import app.caption.BookOptions;
import app.caption.RetryState;
import app.drawer.SettingsStore;
import app.keyboard.EntryStyle;
import app.reader.R;
import app.render.HighlightFilter;
import app.songs.ResultAdapter;
import app.style.FontSettings;
import app.util.StringUtils;
import app.util.UnitUtils;
import app.views.ReaderView;
import app.views.ReaderViewListener;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseAudioFragment {

	/**
	 * Saved defaults for the two option boxes, read in loadPreferences and applied to the boxes in
	 * setUpControls.
	 */
	private boolean wholeWords;

	private boolean accents;

	private SearchTask.SearchListener listener;

	/**
	 * Stays null unless the search-input-buttons feature is on, and onStart passes it to
	 * buildSearchButtons either way.
	 */
	private LinearLayout buttonRow = null;

	/**
	 * The current search: selecting a result stops its worker, and cancelSearch cancels the task
	 * while it is still searching.
	 */
	private SearchTask searchTask = null;

	private TextView searchingLabel;

	private TextView cancelButton;

	private ProgressBar progressBar;

	private TextView searchButton;

	private CheckBox wholeWordsBox;

	private CheckBox accentsBox;

	private EditText searchEntry;

	private ReaderView headerWebView;

	private ViewSwitcher switcher;

	private ReaderView webView;

	private ListView resultsList;

	/**
	 * Only setUpListView builds it, on tablets, so null marks the web view layout; cancelSearch
	 * clears it so that the next search gets a fresh adapter.
	 */
	private ResultAdapter resultAdapter;

	private View infoPanel;

	private TextView infoTitle;

	private TextView infoCount;

	private View bottomBar;

	private Typeface infoTypeface;

	private Typeface entryTypeface;

	private HighlightFilter highlighter;

	private View rootView;

	/**
	 * The offline-mode entry made by the entry factory, kept so it can be removed when the mode
	 * changes or the entry is rebuilt.
	 */
	private EditText legacyEntry;

	private void setUpResultsList()
	{
		if (resultsList != null) {
			// Blocking descendant focus keeps focusable row contents from taking the click, so the
			// item click listener fires.
			resultsList.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
			resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						selectResultItem(position);
				}
			});
		}
	}

	private void setUpSearchButton()
	{
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch(buildSearchOptions());
			}
		});
	}

	private void setUpCancelButton()
	{
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSearch();
			}
		});
	}

	private void setUpEntryListener()
	{
		searchEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(buildSearchOptions());
					return true;
				}
				return false;
			}
		});
	}

	private HighlightFilter getHighlighter()
	{
		if (this.highlighter == null) {
			this.highlighter = new HighlightFilter(library);
		}
		return this.highlighter;
	}

	/**
	 * The needle goes in with regex metacharacters escaped, so it is matched literally. For "love"
	 * with whole words the result is "(^|\s|...)(love)($|\s|...)" and the match is group 2.
	 * Without whole words it is "(love)" and the match is group 1.
	 */
	private String buildWordPattern(String needle, boolean wholeWords)
	{
		// The backslash and the other metacharacters each get a leading backslash, so "a.b"
		// becomes "a\.b" and the dot matches only a dot.
		needle = needle.replaceAll("[\\\\\\[\\]{}()*+?.^$|]", "\\\\$0");
		StringBuilder patternBuilder;
		if (wholeWords) {
			// Word boundaries also include punctuation, guillemets, curly quotes and zero-width characters
			patternBuilder = new StringBuilder();
			patternBuilder.append("(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)(").
					append(needle).append(")($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|\\uFEFF)");
		}
		else {
			patternBuilder = new StringBuilder();
			patternBuilder.append("(").append(needle).append(")");
		}
		return patternBuilder.toString();
	}

	private RetryState buildSearchOptions()
	{
		RetryState options = new RetryState();
		// The query is trimmed before the pattern is built from it, so "  love " searches for
		// "love".
		options.setQuery(searchEntry.getText().toString().trim());
		options.setPattern(buildWordPattern(options.getQuery(), wholeWordsBox.isChecked()));
		options.setWholeWords(wholeWordsBox.isChecked());
		options.setMatchAccents(accentsBox.isChecked());
		options.setPatternFlags(66);
		return options;
	}

	private void selectResult(String code)
	{
		// Result links have the form "R-<index>"
		int index;
		String id = StringUtils.normalize(code);
		if (id.startsWith("R-")) {
			// For the link "R-12" the index is 12, the same value selectResultItem gets from a
			// list tap.
			index = Integer.parseInt(id.substring(2));
			selectResultItem(index);
		}
	}

	private void setUpEntry()
	{
		searchEntry = rootView.findViewById(R.id.search_text);
		LinearLayout outer = rootView.findViewById(R.id.search_text_layout);
		// Offline mode swaps the layout's entry for one made by the factory, and any earlier
		// factory entry is removed first so that only one is in the layout.
		if (isOfflineMode()) {
			searchEntry.setVisibility(View.GONE);
			if (legacyEntry != null) {
				outer.removeView(legacyEntry);
			}

			legacyEntry = searchEntry = getEntryFactory().createEntry(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(toPixels(8), toPixels(16), toPixels(8), 0);
			searchEntry.setLayoutParams(params);

			// Index 0 puts it ahead of the other children; the margins are 8, 16, 8 and 0, passed
			// through toPixels.
			outer.addView(searchEntry, 0);
			// Consuming every touch and hiding the system keyboard keeps touches on this entry
			// from bringing that keyboard up.
			searchEntry.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(searchEntry);
					return true;
				}
			});

			EntryStyle style = getKeyboard();
			getEntryFactory().setStyle(style);
		}
		else {
			if (legacyEntry != null) {
				outer.removeView(legacyEntry);
				legacyEntry = null;
			}
			searchEntry.setVisibility(View.VISIBLE);
		}

		String hint = localize("Search_Text_Hint");
		// In single-column scope the hint gets a leading space, and from API 17, where
		// setTextDirection exists, the text direction follows any right-to-left character.
		if (isSingleColumn()) {
			hint = " " + hint;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				searchEntry.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
			}
		}

		searchEntry.setHint(hint);
		setUpEntryListener();

		// Replaces the text selection menu with a single paste item
		ActionMode.Callback callback = new ActionMode.Callback() {
			private final List<Integer> ids = new ArrayList<Integer>();

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.clear();
				// ids lists the items allowed to stay; only the paste item is added, with an empty
				// title styled in the theme's primary color and gray as the fallback.
				ids.clear();

				int pasteId = 5004;
				ids.add(pasteId);
				int primary = UnitUtils.resolveColor(getActivity(), androidx.appcompat.R.attr.colorPrimary, Color.GRAY);
				menu.add(0, pasteId, 0, UnitUtils.styleTitle(primary, ""));
				return true;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				List<Integer> remove = new ArrayList<Integer>();
				// The system can add its own items after creation, so each preparation removes
				// every item whose id is not in ids.
				for (int n = 0; n < menu.size(); n++) {
					int i = menu.getItem(n).getItemId();
					if (!ids.contains(i)) {
						remove.add(i);
					}
				}
				for (Integer i : remove) {
					menu.removeItem(i);
				}
				return true;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (menuItem.getItemId() == 5004) {
					pasteFromClipboard();
				}
				// False reports the click as unhandled, even after a paste.
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}
		};

		searchEntry.setCustomSelectionActionModeCallback(callback);
		// Insertion action modes, which appear at a bare cursor, exist from API 26, so the same
		// paste-only menu is set there only on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			searchEntry.setCustomInsertionActionModeCallback(callback);
		}
	}

	private void setUpListView()
	{
		resultsList = rootView.findViewById(R.id.search_results_list);
		setUpResultsList();
		// An existing adapter is reused, so results already gathered stay in the list when the
		// view is rebuilt.
		if (this.resultAdapter == null) {
			this.resultAdapter = new ResultAdapter(getActivity(), getLibrary(),
					getLibrary().getSearchResults());
		}
		this.resultsList.setFastScrollEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// setFastScrollAlwaysVisible exists from API 16.
			this.resultsList.setFastScrollAlwaysVisible(true);
		}

		this.resultsList.setAdapter(this.resultAdapter);
	}

	private void setUpWebView()
	{
		// The list is still looked up and hidden in this layout; applyTheme styles the info labels
		// only when resultsList is non-null.
		resultsList = rootView.findViewById(R.id.search_results_list);
		this.resultsList.setVisibility(View.GONE);
		// Built once per view: onDestroyView destroys it and clears the field, so the next call
		// builds a new one. Height 0 with weight 2 lets it take its share of the layout's free
		// space.
		if (this.webView == null) {
			webView = createWebView(Color.WHITE);
			LinearLayout parent = rootView.findViewById(R.id.search_results_layout);
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2);
			this.webView.setLayoutParams(params);
			parent.addView(this.webView, 0);
			this.webView.reset();
			this.webView.configure();
			this.webView.clear();
			if (isLongPressAllowed()) {
				this.webView.enableLongPress();
			}
			ReaderViewListener scriptCallback = new ReaderViewListener() {
				@Override
				public void onLinkClicked(String link)
				{
					selectResult(link);
				}
			};
			this.webView.setListener(scriptCallback);
		}
		// Background and header HTML are reapplied on every call, including when the web view
		// already existed.
		applyBackground();
		updateHighlight();
	}

	private void setUpInfoPanel()
	{
		infoTypeface = getFontProvider().loadFont(getLibrary(), "ui.search.info-panel", getActivity());
		infoPanel = rootView.findViewById(R.id.search_progress_panel);
		this.progressBar = rootView.findViewById(R.id.search_progress_bar);
		this.searchingLabel = rootView.findViewById(R.id.search_progress_label);
		this.searchingLabel.setText(localize("Search_Searching"));
		this.cancelButton = rootView.findViewById(R.id.search_progress_button);
		this.cancelButton.setText(localize("Search_Cancel_Button"));
		setUpCancelButton();
		bottomBar = rootView.findViewById(R.id.search_bottom_bar);
		this.infoTitle = rootView.findViewById(R.id.search_info_title);
		this.infoCount = rootView.findViewById(R.id.search_info_count);
		if (this.isTablet()) {
			setUpListView();
		}
		else {
			setUpWebView();
		}

		// When the screen comes back to earlier results, the count notice replaces the progress
		// display at once.
		if (getLibrary().hasSearchResults()) {
			String notice = String.format(this.localize("Search_Number_Found"),
					getLibrary().getSearchOptions().getCount());
			this.infoCount.setText(notice);
			hideProgress();
		}
		applyTheme();
	}

	private void loadPreferences()
	{
		BookOptions options = getAppSettings().getSettingsMap();
		this.wholeWords = options.isEnabled("search-whole-words-default");
		this.accents = options.isEnabled("search-accents-default");
		setUpControls();
	}

	@SuppressLint("NewApi")
	private void setUpControls()
	{
		entryTypeface = SettingsStore.INSTANCE.loadFont(getLibrary(), "ui.search.entry-text", getAppContext());
		setUpEntry();

		this.searchButton = rootView.findViewById(R.id.search_button);
		String text = localize("Search");
		if (isSingleColumn()) {
			text = " " + text + " ";
		}
		this.searchButton.setText(text);
		setUpSearchButton();

		BookOptions options = getAppSettings().getSettingsMap();
		this.wholeWordsBox = rootView.findViewById(R.id.search_whole_words);
		this.wholeWordsBox.setChecked(this.wholeWords);
		// Each box is shown only when its -show key is present in the settings map, whatever that
		// key's value.
		if (!options.hasKey("search-whole-words-show")) {
			this.wholeWordsBox.setVisibility(View.GONE);
		}
		else {
			this.wholeWordsBox.setText(this.localize("Search_Match_Whole_Words"));
		}
		this.accentsBox = rootView.findViewById(R.id.search_accents);
		this.accentsBox.setChecked(this.accents);
		if (!options.hasKey("search-accents-show")) {
			this.accentsBox.setVisibility(View.GONE);
		}
		else {
			this.accentsBox.setText(this.localize("Search_Match_Accents"));
		}
		if (this.getAppSettings().hasFeature("search-input-buttons")) {
			this.buttonRow = rootView.findViewById(R.id.search_input_buttons);
		}
		applyTheme();
	}

	private void updateHighlight()
	{
		if (this.webView != null) {
			String html = getHighlighter().buildHeaderHtml(this.library.getPrimaryBook());
			this.webView.loadHtml(html);
		}
	}

	private boolean isLongPressAllowed()
	{
		boolean allowed = true;
		Bible bible = this.library.getPrimaryBook();
		if (bible != null) {
			// Long press stays on when there is no primary book; otherwise the mere presence of
			// this key turns it off.
			allowed = !bible.getOptions().hasKey("bc-allow-long-press-select");
		}
		return allowed;
	}

	private void selectResultItem(int index)
	{
		Log.i("Search Results", "User selected item: " + index);
		// Stopping the worker first keeps the search from running on while the chosen result
		// opens.
		if (this.searchTask != null) {
			this.searchTask.setCancelled(true);
		}
		listener.onResultChosen(index);
	}

	private void performSearch(RetryState options)
	{
		hideKeyboard(this.searchEntry);
		// A query that is empty after trimming only hides the keyboard.
		if (StringUtils.isNotEmpty(options.getQuery())) {
			// The options and the initialised results must be in place before setUpInfoPanel,
			// which reads the count and on tablets builds the adapter that the task then fills.
			this.library.setSearchOptions(options);
			this.library.initSearchResults();
			this.switcher.showNext();
			setUpInfoPanel();
			// The task gets its context, scope, adapter, listener and status labels before
			// execute, because its callbacks use them.
			this.searchTask = new SearchTask();
			this.searchTask.attachContext(this.getActivity());
			this.searchTask.setSearchScope(getLibrary());
			this.searchTask.setAdapter(this.resultAdapter);
			this.searchTask.setListener(this.listener);
			this.searchTask.setCounters(this.infoTitle, this.infoCount);
			this.listener.onSearchStarted();
			this.searchTask.execute();
		}
	}

	private void cancelSearch()
	{
		String caption = localize("Search_Cancel_Button");
		// The cancel button shows the cancel caption only while a search runs; after showNoResults
		// it reads search again, and then the page is just switched back.
		boolean isSearching = cancelButton.getText().equals(caption);
		if (isSearching && this.searchTask != null) {
			this.searchTask.cancel(true);
		}
		this.switcher.showPrevious();
		this.resultAdapter = null;
		// Rebuilds the entry-page controls from saved defaults, so box states changed for the last
		// search revert.
		loadPreferences();
	}

	private int applyBackground()
	{
		// Falls back to white when the configured color can't be parsed, and the color is returned
		// so applyTheme can paint the results list to match.
		int fillColor = UnitUtils.parseColor(this.getAppSettings().getTextFromSource("ui.background", "background-color"), Color.WHITE);
		this.rootView.setBackgroundColor(fillColor);
		if (this.headerWebView != null) {
			this.headerWebView.setBackgroundColor(fillColor);
		}
		if (this.webView != null) {
			this.webView.setBackgroundColor(fillColor);
		}
		return fillColor;
	}

	private void applyShadow(View view)
	{
		if (view != null) {
			view.setBackground(
					UnitUtils.createShadow(getAppSettings().getStringValue("ui.background", "background-color"),
							getAppSettings().resolveColor("ToolbarShadowColor", getAppSettings().getColorTheme())));
		}
	}

	@Override
	public int getFragmentId()
	{
		return 2;
	}

	public void addResult(SearchResult result)
	{
		int index;
		if (this.webView != null) {
			// Only the web view layout records results here, and the first one, at index 0, hides
			// the progress panel.
			this.library.getSearchResults().add(result);
			index = this.library.getSearchResults().size() - 1;
			if (index == 0) {
				hideProgress();
			}
			String html = getHighlighter().buildResultHtml(result, this.library.getPrimaryBook(), index);
			// Escape for use inside a double-quoted JavaScript string
			html = html.replace("\\", "\\\\");
			html = html.replace("\"", "\\\"");
			html = html.replace("\n", "");
			this.webView.evaluateScript("addSearchResult(\"" + html + "\");");
		}
	}

	public void hideProgress()
	{
		if (this.infoPanel != null) {
			infoPanel.setVisibility(View.GONE);
		}
	}

	public void pasteFromClipboard()
	{
		Activity activity = getActivity();
		if (this.searchEntry != null && activity != null) {
			ClipboardManager clipboard = (ClipboardManager)
					activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipDescription description = clipboard.getPrimaryClipDescription();
				if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					// Only the first clip item is pasted, and it replaces the current selection.
					ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(0);
					String text = clipItem.getText().toString();
					// Selection ends are -1 when there is no selection, so both clamp to 0; a
					// backward selection from 7 to 3 is reordered so that 3 to 7 is replaced.
					int start = Math.max(this.searchEntry.getSelectionStart(), 0);
					int end = Math.max(this.searchEntry.getSelectionEnd(), 0);
					int edgeBegin = Math.min(start, end);
					int edgeEnd = Math.max(start, end);
					Editable in = this.searchEntry.getText();
					in.replace(edgeBegin, edgeEnd, text, 0, text.length());
				}
			}
		}
	}

	public void showNoResults()
	{
		// Reuses the progress panel as a message: the bar is hidden and the cancel button's
		// caption becomes search again, which cancelSearch checks.
		if (this.infoPanel != null) {
			infoPanel.setVisibility(View.VISIBLE);
		}
		if (this.progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (this.searchingLabel != null) {
			this.searchingLabel.setText(this.localize("Search_No_Matches_Found"));
		}
		if (this.cancelButton != null) {
			this.cancelButton.setText(this.localize("Search_Again_Button"));
		}
	}

	public void applyTheme()
	{
		if (this.searchEntry != null) {
			FontSettings fontDefaults = getAppSettings().createTextStyle("ui.search.entry-text");
			getFontProvider().applyFont(library, searchEntry, fontDefaults, getActivity());
		}

		if (this.searchButton != null) {
			Typeface typeFace = getFontProvider().loadFont(getLibrary(), "ui.search.button", getActivity());
			applyFontStyle(this.getLibrary(), this.searchButton, "ui.search.button", typeFace);
		}

		refreshSearchButtons();

		if (this.searchingLabel != null) {
			Typeface typeFace = getFontProvider().loadFont(getLibrary(), "ui.search.progress-label", getActivity());
			applyFontStyle(this.library, this.searchingLabel, "ui.search.progress-label", typeFace);
		}

		if (this.cancelButton != null) {
			Typeface typeFace = getFontProvider().loadFont(getLibrary(), "ui.search.progress-button", getActivity());
			applyFontStyle(this.getLibrary(), this.cancelButton, "ui.search.progress-button", typeFace);
		}

		if (this.wholeWordsBox != null || this.accentsBox != null) {
			// The checkbox font is loaded once and shared by both boxes.
			Typeface typeFace = getFontProvider().loadFont(getLibrary(), "ui.search.checkbox", getActivity());
			if (this.wholeWordsBox != null) {
				applyFontStyle(this.library, this.wholeWordsBox, "ui.search.checkbox", typeFace);
			}
			if (this.accentsBox != null) {
				applyFontStyle(this.library, this.accentsBox, "ui.search.checkbox", typeFace);
			}
		}

		int background = applyBackground();
		applyShadow(this.bottomBar);

		// resultsList is set by both result layouts, so the info labels are styled once either
		// layout has been built.
		if (this.resultsList != null) {
			this.resultsList.setBackgroundColor(background);
			applyFontStyle(this.library, this.infoTitle, "ui.search.info-panel", infoTypeface);
			applyFontStyle(this.library, this.infoCount, "ui.search.info-panel", infoTypeface);
		}
	}

	@Override
	protected boolean isSingleColumn()
	{
		return library.getPrimaryBook().isScopeActive();
	}

	@Override
	protected void onSearchResultClicked(String text)
	{
		insertIntoText(text, searchEntry);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			this.listener = (SearchTask.SearchListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnSearchListener");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootView = inflater.inflate(R.layout.fragment_search, container, false);
		this.switcher = this.rootView.findViewById(R.id.search_view_switcher);
		// Existing results mean the screen is returning to an earlier search, so the results page
		// opens directly.
		if (getLibrary().hasSearchResults()) {
			switcher.showNext();
			setUpInfoPanel();
		}
		else {
			loadPreferences();
		}
		return this.rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Destroying the web views and clearing the fields lets setUpWebView build new ones for
		// the next view.
		if (headerWebView != null) {
			headerWebView.destroy();
			headerWebView = null;
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!getLibrary().hasSearchResults() && this.searchEntry != null) {
			boolean offline = isOfflineMode();
			// The entry is rebuilt only when it no longer matches the offline mode: offline
			// without a factory entry, or online while still holding one.
			if ((offline && legacyEntry == null) || (!offline && legacyEntry != null)) {
				setUpEntry();
			}
			this.searchEntry.setFocusableInTouchMode(true);
			this.searchEntry.requestFocus();
			if (offline) {
				this.hideKeyboard(this.searchEntry);
			}
			else {
				// Online, the system keyboard is shown 100 ms later through a runnable posted to
				// the entry.
				this.searchEntry.postDelayed(new Runnable() {
					@Override
					public void run() {
						showKeyboardDelayed(searchEntry);
					}
				}, 100);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Only the entry page needs its buttons and its typeface.
		if (!getLibrary().hasSearchResults()) {
			buildSearchButtons(buttonRow);
			if (entryTypeface != null && searchEntry != null) {
				searchEntry.setTypeface(entryTypeface);
			}
		}
	}

	/**
	 * The search ran to its end: the results stay shown, or the panel says none were found.
	 */
	public void onSearchFinished()
	{
		// The adapter holds the results in the list layout; in the web view layout addResult keeps
		// them in the library's list.
		int count = (this.resultAdapter != null) ? this.resultAdapter.getCount() : this.library.getSearchResults().size();
		if (count == 0) {
			showNoResults();
		}
		else {
			hideProgress();
		}
	}

	/**
	 * The search was stopped: what it found so far is its outcome.
	 */
	public void onSearchStopped()
	{
		onSearchFinished();
	}
}
