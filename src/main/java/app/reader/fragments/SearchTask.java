/*
 * Runs a search off the main thread and feeds its results back to the screen. SearchWorker drives
 * the search and calls back into this class. onResult publishes each result, so onProgressUpdate
 * receives it on the main thread, adds it to the adapter or passes it to the listener, and
 * refreshes the status labels. attachContext and the setters must run before execute, because the
 * callbacks use the context, scope, listener and labels.
 */
package app.reader.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.SearchResult;
import app.bible.Term;
import app.reader.DocumentSession;
import app.reader.ReaderApp;
import app.render.HtmlRenderer;
import app.search.SearchCallback;
import app.search.SearchWorker;
import app.songs.ResultAdapter;
import app.util.LocalizationHelper;

import java.util.UnknownFormatConversionException;

public class SearchTask extends AsyncTask<Void, SearchResult, Void> implements SearchCallback {

	private ResultAdapter resultsAdapter;

	private Context context;

	private String searchingText;

	private String foundFormat;

	private TextView statusView;

	private TextView countView;

	private SearchWorker worker;

	private BibleReader searchScope;

	private SearchListener listener;

	private DocumentSession getHost()
	{
		// The stored application context is cast to ReaderApp, so the application must be one.
		return ((ReaderApp) context).getDocumentSession();
	}

	private void updateStatus(String text)
	{
		if (this.statusView != null) {
			this.statusView.setText(text);
		}
		if (this.countView != null) {
			try {
				// A translated format with an unknown conversion throws here, and the count label
				// is then left blank.
				String countText = String.format(this.foundFormat,
						this.searchScope.getSearchOptions().getCount());
				this.countView.setText(countText);
			}
			catch (UnknownFormatConversionException e) {
				this.countView.setText("");
			}
		}
	}

	@Override
	public void onBookStart(Bible bible, Book book)
	{
		getHost().selectBook(bible, book);
	}

	@Override
	public void onChapterStart(Bible bible, Book book, Term chapter)
	{
		getHost().navigateTo(bible, book, chapter, false);
	}

	@Override
	public void onResult(SearchResult result)
	{
		publishProgress(result);
	}

	@Override
	public HtmlRenderer getFormatter()
	{
		return getHost().getRenderer();
	}

	public SearchTask()
	{
		this.worker = new SearchWorker(this);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		LocalizationHelper i18n = LocalizationHelper.INSTANCE;
		// Both strings are read before the worker starts, so the progress updates already find
		// them.
		this.searchingText = i18n.translate("Search_Searching");
		this.foundFormat = i18n.translate("Search_Number_Found");
		this.worker.runSearch();
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		updateStatus("");
		this.listener.onSearchFinished();
	}

	@Override
	protected void onProgressUpdate(SearchResult... results)
	{
		if (results != null && results[0] != null) {
			if (this.resultsAdapter != null) {
				this.resultsAdapter.add(results[0]);
				// A count of 1 marks the first result added, which the listener hears about
				// through onFirstResult.
				if (this.resultsAdapter.getCount() == 1) {
					this.listener.onFirstResult();
				}
			}
			else {
				this.listener.onResultFound(results[0]);
			}
		}
		updateStatus(this.searchingText);
	}

	public void attachContext(Context context)
	{
		// Only the application context is kept, and getHost casts it.
		this.context = context.getApplicationContext();
	}

	public void setCounters(TextView statusView, TextView countView)
	{
		this.statusView = statusView;
		this.countView = countView;
	}

	public void setSearchScope(BibleReader scope)
	{
		this.searchScope = scope;
		this.worker.setApp(scope);
	}

	public void setCancelled(boolean cancelled)
	{
		// Sets the worker's own cancel flag, which is separate from AsyncTask.cancel.
		this.worker.setCancelled(cancelled);
	}

	public void setListener(SearchListener listener)
	{
		this.listener = listener;
	}

	public void setAdapter(ResultAdapter adapter)
	{
		this.resultsAdapter = adapter;
	}

	public interface SearchListener {
		public void onSearchStarted();
		public void onSearchFinished();
		public void onFirstResult();
		public void onResultFound(SearchResult result);
		public void onResultChosen(int index);
	}
}
