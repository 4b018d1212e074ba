package app.reader.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationRepository;
import app.annotations.AnnotationType;
import app.annotations.SortOrder;
import app.bible.Bible;
import app.bible.LinkTarget;
import app.caption.BookOptions;
import app.reader.AnnotationController;
import app.share.ShareHelper;
import app.util.StringUtils;
import app.views.ReaderView;

import java.util.List;

public class AnnotationsFragment extends DocumentFragment 
{
	// Annotation listener
	public interface AnnotationListener 
	{
		public void onNavigate(LinkTarget target);
		
		public void onAnnotationEdit(Annotation annotation);
	}

	// Member variables
	private AnnotationType annotationType;
	private AnnotationList annotations;
	private SparseArray<Annotation> annotationsByPosition;
	private AnnotationListener listener;
	private SortOrder sortOrder = SortOrder.DATE_MODIFIED;

	private AnnotationRepository repository;
	
	/** Check if long-press popups are blocked */
	private boolean isLongPressBlocked()
	{
		// Check all books
		boolean isBlocked = false;
		// A single book without "bc-allow-long-press-select" blocks long-press for the whole view.
		// With no books, long-press stays allowed.
		for (Bible bible: getLibraryOrCreate().getBooks()) {
			if (!bible.getOptions().isEnabled("bc-allow-long-press-select")) {
				isBlocked = true;
				break;
			}
		}
		
		// Return result
		return isBlocked;
	}

	/** Load the annotations */
	private void loadAnnotations()
	{
		// Get the source annotations
		AnnotationController controller = new AnnotationController(getHostActivity(), getLibraryOrCreate());
		AnnotationList sourceAnnotations = controller.getAnnotations();
		
		// Load annotations
		this.annotations = this.repository.filter(sourceAnnotations, getAnnotationType(), getSortOrder());
		
		// Index annotations
		indexAnnotations();
	}

	public static AnnotationsFragment newInstance(AnnotationType annotationType) 
	{
		// Create fragment instance
		AnnotationsFragment f = new AnnotationsFragment();
		
		// Create fragment arguments
		Bundle args = new Bundle();
		args.putString("type", annotationType.getCode());
		f.setArguments(args);
		
		// Return result
		return f;
	}
	
	/** Configure a share helper */
	private void configureShare(ShareHelper shareHelper)
	{
		BookOptions options = getLibraryOrCreate().getAppSettings().getSettingsMap();
		shareHelper.setEmail(options.getString("annotation-share-email"));
		shareHelper.setSubject(options.getString("annotation-share-subject"));
	}
	
	/** Share an annotation */
	private void shareAnnotation(Annotation annotation)
	{
		String html = this.repository.getShareText(annotation, false);
		// An empty share text opens no share dialog.
		if (StringUtils.isNotEmpty(html)) {
			ShareHelper shareHelper = new ShareHelper(getActivity(), getLibraryOrCreate());
			configureShare(shareHelper);
			shareHelper.shareText(localize("Share_Via"), html);
		}
	}
	
	/** Reload annotations */
	private void reloadAnnotations()
	{
		// Re-sort annotations
		this.repository.sort(this.annotations, getSortOrder());
		indexAnnotations();
	}
	
	/** Index annotations */
	private void indexAnnotations()
	{
		// Keys are the positions in the current sorted list, 0 upward, and the "I-", "D-", "E-"
		// and "S-" link numbers refer to them. Any re-sort must rebuild this map and push new
		// HTML, or links will hit the wrong annotation.
		this.annotationsByPosition = new SparseArray<Annotation>();
		int position = 0;
		for (Annotation annotation: this.annotations)
			this.annotationsByPosition.put(position++, annotation);
	}
	
	/** Delete an annotation */
	private void deleteAnnotation(final Annotation annotation)
	{
		FragmentActivity activity = getActivity();
		// With no attached activity nothing is deleted, yet handleLink has already dropped the map
		// entry and hides the row.
		if (activity != null) {
			AnnotationController controller = new AnnotationController(activity, getLibraryOrCreate());
			controller.delete(annotation);
			this.annotations.remove(annotation);
		}
	}
	
	/** Push annotations to the view */
	private void pushAnnotations()
	{
		String html = this.repository.toHtml(this.annotations);
		getReaderView().loadHtml(html);
	}
	
	private SortOrder getSortOrder()
	{
		return this.sortOrder;
	}
	
	// Get the fragment id
	@Override
	public int getFragmentId() 
	{
		// Types not listed here keep 0.
		int fragmentId = 0;
		switch (getAnnotationType())
		{
			case NOTE: fragmentId = 62; break;
			case HIGHLIGHT: fragmentId = 61; break;
			case BOOKMARK: fragmentId = 60; break;
		}
		return fragmentId;
	}
	
	// The current annotation type
	public AnnotationType getAnnotationType()
	{
		if (this.annotationType == null) {
			// The type is read lazily from the "type" argument set in newInstance, and then
			// cached.
			this.annotationType = AnnotationType.fromCode(getArguments().getString("type"));
		}
		return this.annotationType;
	}
	
	/** Export all annotations */
	public void exportAnnotations()
	{
		// Create annotation data
		List<String> values = this.repository.toTextLines(this.annotations, false);
		// The title goes at index 0 and the version line at index 1, above the annotation lines.
		// The empty string added last makes the joined text end with a CRLF.
		values.add(0, getLibraryOrCreate().getAppName());
		values.add(1, String.format(localize("Version_Number"), getLibraryOrCreate().getVersionName()));
		values.add("");
		String annotationData = StringUtils.join(values, "\r\n");
		
		// Create share helper
		ShareHelper shareHelper;
		shareHelper = new ShareHelper(getActivity(), getLibraryOrCreate());
		
		// Configure share helper
		configureShare(shareHelper);
		
		// Start sharing data
		String title = localize("Share_Via");
		shareHelper.shareFile(title, annotationData, "annotations.txt");		
	}
	
	public void setSortOrder(SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
		// The list is re-sorted and re-indexed before it is pushed, so the new HTML and the
		// position map agree.
		reloadAnnotations();
		pushAnnotations();
	}

	/** Called to load the page */
	@Override
	protected void loadContent()
	{
		ReaderView view = getReaderView();
		view.reset();

		// Disable long-press unless explicitly allowed
		if (isLongPressBlocked())
			view.disableLongPress();

		// Load data
		this.repository = new AnnotationRepository(getLibraryOrCreate());
		loadAnnotations();
		pushAnnotations();
	}
	
	/** Called when the fragment attaches to the parent activity */
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
        	// The host activity must implement AnnotationListener, or attaching fails at once.
        	listener = (AnnotationListener)activity;
        } 
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAnnotationsListener");
        }
    }
    
	@Override
	protected Rect getContentPadding() 
	{
		return new Rect(1, 3, 1, 3);
	}
	
	/** Handle a link request */
	@Override
	protected void handleLink(String link) 
	{
		String baseTarget = StringUtils.normalize(link);
		Annotation annotation;
		int position;
		
		// Handle navigation link
		if (baseTarget.startsWith("I-")) {
			position = StringUtils.toInt(baseTarget.substring(2));
			annotation = this.annotationsByPosition.get(position);
			if (annotation != null) {
				LinkTarget target = annotation.getTarget();
				listener.onNavigate(target);
			}
		}
		
		// Handle delete annotation link
		else if (baseTarget.startsWith("D-")) {
			position = StringUtils.toInt(baseTarget.substring(2));
			annotation = this.annotationsByPosition.get(position);
			if (annotation != null) {
				// Only the map entry is removed, so the other positions keep matching the HTML
				// rows that are still shown. Deleting the same row again finds null and does
				// nothing.
				this.annotationsByPosition.remove(position);
				deleteAnnotation(annotation);
				
				// Hide the view
				ReaderView view = getReaderView();
				// The row is hidden with script rather than by reloading, so the positions already
				// in the page stay valid. For example, deleting position 2 runs
				// "hideAnnotation(2)".
				String javascript = "hideAnnotation(" + position + ")";
				view.evaluateScript(javascript);
			}
		}
		
		// Handle edit annotation link
		else if (baseTarget.startsWith("E-")) {
			position = StringUtils.toInt(baseTarget.substring(2));
			annotation = this.annotationsByPosition.get(position);
			if (annotation != null) 
				listener.onAnnotationEdit(annotation);			
		}
		
		// Handle share annotation link
		else if (baseTarget.startsWith("S-")) {
			position = StringUtils.toInt(baseTarget.substring(2));
			annotation = this.annotationsByPosition.get(position);
			if (annotation != null) 
				shareAnnotation(annotation);
		}
	}

	/** Share all annotations: they go out as the exported file */
	public void shareAnnotations()
	{
		exportAnnotations();
	}
}
