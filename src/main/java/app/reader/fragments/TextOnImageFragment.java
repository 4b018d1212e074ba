/*
 * Builds an editor in which passage text is drawn over a background picture, styled through a row
 * of tabs, dragged and pinched into place, and then saved or shared as an image, or turned into
 * audio output for saving or sharing. Every control changes the TextStyle model and then calls
 * refreshPreview. That method loads the background, blurs it through Glide when asked, and hands
 * it to renderBitmap, which applies colour adjustment, draws the watermark and text into
 * renderedBitmap, and shows the result. lastModel holds the style from the previous render so
 * unchanged blur and colour work is skipped, and the refreshing flag drops refreshes asked for
 * while one is running. Save, share and picker actions first ask for storage permission with a
 * request code that onRequestGranted maps back to the same action.
 */
package app.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.sil.app.android.common.components.CustomViewPager;

import app.reader.R;
import app.songs.BackgroundListAdapter;
import app.songs.FontListAdapter;
import app.songs.PageItem;
import app.songs.ViewPagerAdapter;
import app.tasks.DownloadTask;
import app.ui.MessageData;
import app.ui.MessageDialog;
import app.ui.DialogListener;
import app.drawer.Permissions;
import app.bible.Audio;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.caption.Alignment;
import app.caption.BookOptions;
import app.caption.Chapter;
import app.caption.Cue;
import app.caption.DialogButton;
import app.caption.EffectType;
import app.caption.FontSource;
import app.caption.MediaSource;
import app.caption.ProgressType;
import app.caption.SizeUnit;
import app.caption.TextStyle;
import app.caption.VerticalAlignment;
import app.settings.PropertyBag;
import app.settings.WatermarkPosition;
import app.audio.AudioEvent;
import app.widgets.FileEventListener;
import app.share.ShareHelper;
import app.widgets.SliderBar;
import app.util.BlurTransformation;
import app.util.DownloadItem;
import android.graphics.Point;
import app.util.FileUtils;
import app.util.StringUtils;
import app.common.DownloadListener;
import app.common.TextFont;
import app.util.UnitUtils;
import app.playback.PlayRequest;
import app.audio.AudioRequest;
import app.host.ImageHost;

public class TextOnImageFragment extends BaseAudioFragment
{
	/**
	 * Request code for the background picker intent; the intent is started through the activity,
	 * so the result goes to the activity rather than to this fragment.
	 */
	private static final int REQUEST_BACKGROUND_TYPE = 2000;

	private ImageView previewImage;
	private ImageButton alignLeftButton;
	private ImageButton alignCenterButton;
	private ImageButton alignRightButton;
	private ImageButton boldButton;
	private ImageButton italicButton;

	private ImageButton glowButton;
	private ImageButton noEffectButton;
	private ImageButton outlineButton;

	private ImageButton referenceBoldButton;
	private ImageButton referenceItalicButton;

	private SliderBar fontSizeSlider;
	private SliderBar lineSpacingSlider;
	private SliderBar letterSpacingSlider;
	private SliderBar widthSlider;
	private SliderBar opacitySlider;
	private SliderBar shadowSlider;
	private SliderBar contrastSlider;
	private SliderBar saturationSlider;
	private SliderBar outlineSlider;
	private SliderBar effectStrengthSlider;
	private SliderBar referenceSizeSlider;

	private View rootView;
	private ImageView hueSlider;
	private ImageView brightnessPicker;
	private BackgroundListAdapter backgroundAdapter;
	private FontListAdapter fontListAdapter;

	private Book book;
	private Bible bible;
	private LinkTarget reference;

	/**
	 * Background exactly as loaded, or a 1080 by 1080 black square when loading gives nothing;
	 * reset to null by clearBitmaps so the next refresh reloads it.
	 */
	private Bitmap baseBitmap;
	/**
	 * Blurred copy of baseBitmap delivered by Glide; used as the render source while blur is above
	 * zero.
	 */
	private Bitmap scaledBitmap;
	/**
	 * Colour-adjusted copy built by UnitUtils.adjustColors; recycled and rebuilt only when blur,
	 * brightness, contrast or saturation change.
	 */
	private Bitmap adjustedBitmap;
	/**
	 * Final composed picture that is shown in the preview and written out on save or share;
	 * allocated once at the source size and drawn over on each render.
	 */
	private Bitmap renderedBitmap;
	/**
	 * Watermark asset, loaded on first use and kept for every later render.
	 */
	private Bitmap watermarkBitmap;
	/**
	 * One-pixel-high hue spectrum built once and stretched across the hue slider.
	 */
	private Bitmap hueBarBitmap;
	/**
	 * Drawing surface for the hue slider, created at the first width seen and reused after that.
	 */
	private Bitmap hueSliderBitmap;

	/**
	 * 101 by 101 saturation/value grid for the current hue, refilled on each picker redraw.
	 */
	private Bitmap brightnessBaseBitmap;

	/**
	 * View-sized picker image; replaced when the picker's width or height changes.
	 */
	private Bitmap brightnessPickerBitmap;

	/**
	 * Glide target that holds the latest blurred result; an earlier target is cleared when a newer
	 * one arrives.
	 */
	private Target<Bitmap> blurTarget;

	private String text;
	private String referenceText;
	private TextStyle textModel;
	/**
	 * Copy of the style taken after each render; null means nothing is cached, which makes the
	 * next render redo blur and colour adjustment.
	 */
	private TextStyle lastModel;
	/**
	 * Pixel height of the text block from the last renderBlock call; onScroll uses it so the text
	 * cannot be dragged past the bottom margin.
	 */
	private int renderedTextHeight;

	/**
	 * While true, the next render sizes the font to the picture and works out the top of the font
	 * size slider.
	 */
	private boolean firstRender = true;
	/**
	 * True between onScaleBegin and onScaleEnd, so a pinch is not also handled as a drag.
	 */
	private boolean scaling;
	/**
	 * Set when refreshPreview starts and cleared when renderBitmap finishes; a refreshPreview call
	 * made in between returns at once, and renderBitmap does nothing while it is false.
	 */
	private boolean refreshing;
	/**
	 * Upper bound of the font size slider; replaced by the size found during the first render.
	 */
	private float maxFontSize = 13.0F;
	private TextFont fontFace;
	/**
	 * 1 for save, 2 for share; kept so the audio steps that finish later resume the same action.
	 */
	private int saveOrShareMode;

	/**
	 * Hue in degrees, 0 to 360, kept apart from the colour so the picker and slider stay on the
	 * chosen hue.
	 */
	private int hueValue;
	/**
	 * Saturation from the last picker touch; getCurrentHsv substitutes it when the colour is
	 * black, because black reports a saturation of 0.
	 */
	private float saturationValue;

	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;

	private AudioDownloadTask audioTask;
	private ChapterFragment.OnSelectedTextListener listener = null;

	public TextOnImageFragment()
	{
		this.hueValue = 0;
		this.saturationValue = 0.0F;
		this.scaling = false;
		this.refreshing = false;
	}

	/*
	 * Factory method
	 */
	public static TextOnImageFragment newInstance(LinkTarget reference, String chapterText, String chapterReferenceText)
	{
		TextOnImageFragment fragment = new TextOnImageFragment();
		Bundle args = new Bundle();
		args.putString("text", chapterText);
		args.putString("ref-text", chapterReferenceText);
		// The reference is stored as its getRef string and rebuilt as a LinkTarget in
		// onCreateView; with a null reference the key is left out.
		if (reference != null)
		args.putString("reference", reference.getRef());
		fragment.setArguments(args);
		return fragment;
	}

	/*
	 * Lifecycle methods
	 */

	@Override
	public void onAttach(Activity activity)
	{
		// The cast makes a host that does not implement OnSelectedTextListener fail at attach time
		// with a clear message, rather than when openTextEditor first uses the listener.
		super.onAttach(activity);
		try
		{
			listener = (ChapterFragment.OnSelectedTextListener) activity;
		}
		catch (ClassCastException ex)
		{
			throw new ClassCastException(activity + " must implement OnSelectedTextListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_text_on_image, container, false);
		this.rootView = view;

		Bundle args = getArguments();
		if (args != null)
		{
			this.text = args.getString("text");
			this.referenceText = args.getString("ref-text");

			String reference = args.getString("reference");
			this.reference = new LinkTarget(reference);
			// The bible is found by the reference's collection id; book is looked up only when
			// that succeeds, and otherwise stays null.
			this.bible = getLibrary().findBookByCode(this.reference.getCollectionId());
			if (this.bible != null)
			{
				this.book = this.bible.findBook(this.reference.getBookCode());
			}
		}

		// The model must exist before updateTextSource writes the font family into it; clearing
		// lastModel makes the first render compute everything.
		loadTextStyleDefaults();
		this.lastModel = null;
		updateTextSource();

		notifyLibraryReload();

		this.previewImage = view.findViewById(R.id.preview_image);
		this.previewImage.setAdjustViewBounds(true);
		// Every touch on the preview goes to both detectors and is consumed; the detectors are
		// assigned just below, before any touch can arrive.
		this.previewImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				return true;
			}
		});

		this.gestureDetector = new GestureDetectorCompat(previewImage.getContext(), new GestureListener());
		this.scaleDetector = new ScaleGestureDetector(previewImage.getContext(), new ScaleListener());

		// Tabs have to exist before refreshAllControls copies the model into their sliders and
		// buttons; firstRender is set so that the following refreshPreview fits the font size.
		setupTabs();
		refreshAllControls();
		this.firstRender = true;
		updateImageLayoutParams();
		refreshPreview();

		return view;
	}

	@Override
	public int getFragmentId()
	{
		return 75;
	}

	private boolean isLollipopOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// the font tab is only shown when there is more than one font to choose from
	private boolean hasMultipleFonts()
	{
		return getLibrary().getAppState().getFontSettings().size() > 1;
	}

	/*
	 * Model access
	 */

	private TextStyle getModel()
	{
		return this.textModel;
	}

	/**
	 * Reads optional defaults from the "ui.text-on-image" settings: only the exact values "bold"
	 * and "italic" switch those styles on, and a colour that does not parse falls back to white;
	 * missing settings leave TextStyle's own defaults.
	 */
	private void loadTextStyleDefaults()
	{
		this.textModel = new TextStyle();

		String fontWeight = getAppSettings().getStringValue("ui.text-on-image", "font-weight");
		if (StringUtils.hasText(fontWeight) && fontWeight.equals("bold"))
		this.textModel.setBold(true);

		String fontStyle = getAppSettings().getStringValue("ui.text-on-image", "font-style");
		if (StringUtils.hasText(fontStyle) && fontStyle.equals("italic"))
		this.textModel.setItalic(true);

		String color = getAppSettings().getTextFromSource("ui.text-on-image", "color");
		if (StringUtils.hasText(color))
		{
			this.textModel.setColor(UnitUtils.parseColor(color, Color.WHITE));
		}
	}

	/**
	 * Copies the model into every control; each helper skips controls whose tab was not built.
	 */
	private void refreshAllControls()
	{
		TextStyle textOnImage = getModel();
		updateStyleButtons();
		updateSliders(textOnImage);
		updateHueSlider();
		updateBrightnessPicker();
		if (this.fontListAdapter != null)
		{
			this.fontListAdapter.setSelectedFont(textOnImage.getFontFamily());
		}
	}

	/*
	 * Tab setup
	 */
	private void setupTabs()
	{
		TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
		CustomViewPager viewPager = rootView.findViewById(R.id.view_pager);
		// Swiping between pages is turned off, so pages change only by tapping a tab and
		// horizontal drags stay with the sliders and pickers.
		viewPager.setSwipeable(false);

		// Without a tab layout nothing is built, every control field stays null, and the null
		// checks in the update methods cover that.
		if (tabLayout != null)
		{
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			tabLayout.setSelectedTabIndicatorHeight(toPixels(4));
			tabLayout.setSelectedTabIndicatorColor(getProgressColor());
			tabLayout.setBackgroundColor(getStyleColor("ImageTabsBackgroundColor", Color.WHITE));

			// The list order is the tab order: background is always first, the font tab appears
			// only with more than one font, and the reference tab only with reference text.
			List<PageItem> pages = new ArrayList<>();
			pages.add(createBackgroundTab());
			if (hasMultipleFonts())
			{
				pages.add(createFontTab());
			}
			pages.add(createStyleTab());
			pages.add(createAlignmentTab());
			pages.add(createColorTab());
			pages.add(createEffectTab());
			pages.add(createAdjustmentTab());
			pages.add(createBlurTab());
			// The reference tab edits reference styling, so it is shown only when there is reference
			// text.
			if (StringUtils.hasText(this.referenceText))
			{
				pages.add(createReferenceTab());
			}

			viewPager.setAdapter(new ViewPagerAdapter(pages));
			// At most nine pages are added, so a limit of 10 keeps every page and its slider views
			// alive when it is off screen.
			viewPager.setOffscreenPageLimit(10);
			tabLayout.setupWithViewPager(viewPager);

			// Each PageItem's position holds its icon resource id, which becomes the tab icon; tab
			// 0 starts selected and so gets the selected tint.
			for (int i = 0; i < tabLayout.getTabCount(); i++)
			{
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if (tab != null)
				{
					tab.setIcon(pages.get(i).getPosition());
					Drawable icon = tab.getIcon();
					if (icon != null)
					{
						icon.setColorFilter(i == 0 ? getSelectedColorValue() : getUnselectedColor(), PorterDuff.Mode.SRC_IN);
					}
				}
			}

			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
			{
				@Override
				public void onTabReselected(TabLayout.Tab tab)
				{
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab)
				{
					Drawable icon = tab.getIcon();
					if (icon != null)
					{
						icon.setColorFilter(getSelectedColorValue(), PorterDuff.Mode.SRC_IN);
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab)
				{
					Drawable icon = tab.getIcon();
					if (icon != null)
					{
						icon.setColorFilter(getUnselectedColor(), PorterDuff.Mode.SRC_IN);
					}
				}
			});
		}
	}

	private PageItem createStyleTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_font_size);

		addStyleButtons(layout);
		this.fontSizeSlider = addSlider(layout, R.drawable.ic_font_size);

		// Letter spacing is offered only on API 21 and later; on older devices the field stays
		// null, updateSliders skips it and applySliderChange never matches it.
		if (isLollipopOrLater())
		this.letterSpacingSlider = addSlider(layout, R.drawable.ic_letter_spacing);

		return item;
	}

	private void addStyleButtons(LinearLayout layout)
	{
		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);

		this.boldButton = createIconButton(R.drawable.ic_bold);
		buttonLayout.addView(this.boldButton);

		this.italicButton = createIconButton(R.drawable.ic_italic);
		buttonLayout.addView(this.italicButton);

		// Each toggle flips one flag in the model, then updateStyleButtons re-tints every button
		// from the model so the icons match the state.
		this.boldButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setBold(!TextOnImageFragment.this.getModel().isBold());
				updateStyleButtons();
				refreshPreview();
			}
		});

		this.italicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setItalic(!TextOnImageFragment.this.getModel().isItalic());
				updateStyleButtons();
				refreshPreview();
			}
		});

		layout.addView(buttonLayout);
	}

	private PageItem createFontTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_font);

		// With no activity the tab is left empty and fontListAdapter stays null, which
		// refreshAllControls checks for.
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			RecyclerView listView = new RecyclerView(activity);
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			listView.setHasFixedSize(true);
			listView.setLayoutManager(new LinearLayoutManager(getActivity()));

			this.fontListAdapter = new FontListAdapter(listView, getActivity(), getLibrary());
			this.fontListAdapter.setTextColor(getTextColorSetting());
			this.fontListAdapter.setHighlightColor(getProgressColor());
			this.fontListAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener()
			{
				@Override
				public void onFontSelected(View view, String fontName)
				{
					// The font face is reloaded before the refresh because the renderer draws with
					// fontFace, not with the family name in the model.
					TextOnImageFragment.this.getModel().setFontFamily(fontName);
					TextOnImageFragment.this.loadFontFace();
					TextOnImageFragment.this.refreshPreview();
				}
			});

			listView.setAdapter(this.fontListAdapter);
			layout.addView(listView);
		}

		return item;
	}

	private PageItem createBackgroundTab()
	{
		// Padding 0 instead of the 10 dp used by createTabLayout; the grid shows four backgrounds
		// per row.
		LinearLayout layout = createPaddedColumn(0);
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_background);

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			RecyclerView listView = new RecyclerView(activity);
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			listView.setPadding(toPixels(1), toPixels(1), toPixels(1), toPixels(1));
			listView.setHasFixedSize(true);
			listView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

			Chapter items = getBackgroundList();
			this.backgroundAdapter = new BackgroundListAdapter(getActivity(), getLibrary(), items);
			this.backgroundAdapter.setHighlightColor(getProgressColor());
			this.backgroundAdapter.setOnItemClickListener(new BackgroundListAdapter.OnItemClickListener()
			{
				@Override
				public void onItemClick(View view, int position)
				{
					// refreshing is reset first, so a refresh still waiting on a Glide blur cannot
					// cause the new choice to be dropped; item 0 opens the picker and other items
					// are asset backgrounds.
					TextOnImageFragment.this.refreshing = false;
					if (position == 0)
					{
						TextOnImageFragment.this.pickImageAction();
					}
					else
					{
						Cue cue = TextOnImageFragment.this.backgroundAdapter.getItem(position);
						TextOnImageFragment.this.getModel().setBackground(FontSource.ASSETS, cue.getValue());
						// Dropping the cached bitmaps makes refreshPreview load the new background
						// and allocate an output of its size.
						TextOnImageFragment.this.clearBitmaps();
						TextOnImageFragment.this.refreshPreview();
					}
				}
			});

			listView.setAdapter(this.backgroundAdapter);
			layout.addView(listView);
		}

		return item;
	}

	private PageItem createAdjustmentTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_brightness);

		this.shadowSlider = addSlider(layout, R.drawable.ic_brightness);
		this.contrastSlider = addSlider(layout, R.drawable.ic_contrast);
		this.saturationSlider = addSlider(layout, R.drawable.ic_saturation);

		return item;
	}

	private PageItem createAlignmentTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_align_center);

		addAlignmentRow(layout);
		this.lineSpacingSlider = addSlider(layout, R.drawable.ic_line_spacing);
		this.widthSlider = addSlider(layout, R.drawable.ic_width);

		return item;
	}

	private void addAlignmentRow(LinearLayout layout)
	{
		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);
		// Layout direction is forced to left-to-right so that the left, centre and right buttons
		// keep that order in right-to-left locales.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		buttonLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		this.alignLeftButton = createIconButton(R.drawable.ic_align_left);
		buttonLayout.addView(this.alignLeftButton);

		this.alignCenterButton = createIconButton(R.drawable.ic_align_center);
		buttonLayout.addView(this.alignCenterButton);

		this.alignRightButton = createIconButton(R.drawable.ic_align_right);
		buttonLayout.addView(this.alignRightButton);

		this.alignLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setAlignment(Alignment.LEFT);
				updateStyleButtons();
				refreshPreview();
			}
		});

		this.alignCenterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setAlignment(Alignment.CENTER);
				updateStyleButtons();
				refreshPreview();
			}
		});

		this.alignRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setAlignment(Alignment.RIGHT);
				updateStyleButtons();
				refreshPreview();
			}
		});

		layout.addView(buttonLayout);
	}

	private PageItem createEffectTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_effect_shadow);

		addEffectRow(layout);
		this.effectStrengthSlider = addSlider(layout, R.drawable.ic_effect_size);

		return item;
	}

	private void addEffectRow(LinearLayout layout)
	{
		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);

		this.noEffectButton = createIconButton(R.drawable.ic_effect_none);
		buttonLayout.addView(this.noEffectButton);

		// Button names differ from the effects they set: glowButton sets SHADOW and outlineButton
		// sets GLOW, and updateStyleButtons tints them by the same pairing.
		this.glowButton = createIconButton(R.drawable.ic_effect_shadow);
		buttonLayout.addView(this.glowButton);

		this.outlineButton = createIconButton(R.drawable.ic_effect_glow);
		buttonLayout.addView(this.outlineButton);

		this.noEffectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setEffect(EffectType.NONE);
				updateStyleButtons();
				refreshPreview();
			}
		});

		this.glowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setEffect(EffectType.SHADOW);
				updateStyleButtons();
				refreshPreview();
			}
		});

		this.outlineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setEffect(EffectType.GLOW);
				updateStyleButtons();
				refreshPreview();
			}
		});

		layout.addView(buttonLayout);
	}

	private PageItem createReferenceTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_reference);

		addReferenceStyleRow(layout);
		this.referenceSizeSlider = addSlider(layout, R.drawable.ic_font_size);

		return item;
	}

	private void addReferenceStyleRow(LinearLayout layout)
	{
		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);

		this.referenceBoldButton = createIconButton(R.drawable.ic_bold);
		buttonLayout.addView(this.referenceBoldButton);

		this.referenceItalicButton = createIconButton(R.drawable.ic_italic);
		buttonLayout.addView(this.referenceItalicButton);

		this.referenceBoldButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setReferenceBold(!TextOnImageFragment.this.getModel().isReferenceBold());
				updateStyleButtons();
				refreshPreview();
			}
		});

		this.referenceItalicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextOnImageFragment.this.getModel().setReferenceItalic(!TextOnImageFragment.this.getModel().isReferenceItalic());
				updateStyleButtons();
				refreshPreview();
			}
		});

		layout.addView(buttonLayout);
	}

	private PageItem createBlurTab()
	{
		LinearLayout layout = createTabLayout();
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_blur);

		// Blur is stored as a percent from 0 to 10; refreshPreview turns it into a width passed to
		// BlurTransformation.
		this.outlineSlider = addSlider(layout, R.drawable.ic_blur);

		return item;
	}

	private PageItem createColorTab()
	{
		LinearLayout layout = createTabLayout();
		// Two columns side by side, weighted 0.9 and 1.1: the saturation/value picker on the left
		// and the hue bar with opacity on the right.
		layout.setOrientation(LinearLayout.HORIZONTAL);
		PageItem item = new PageItem(layout);
		item.setPosition(R.drawable.ic_color);

		// saturation / brightness picker on the left
		LinearLayout pickerColumn = new LinearLayout(getActivity());
		pickerColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9F));
		pickerColumn.setPadding(toPixels(18), toPixels(6), toPixels(6), toPixels(12));
		pickerColumn.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pickerColumn);
		// The picker is drawn at the size of its view, which is zero until layout, so it is
		// redrawn each time the column is laid out.
		pickerColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				updateBrightnessPicker();
			}
		});

		this.brightnessPicker = new ImageView(getActivity());
		LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.brightnessPicker.setLayoutParams(pickerParams);
		this.brightnessPicker.setScaleType(ImageView.ScaleType.FIT_XY);
		pickerColumn.addView(this.brightnessPicker);
		this.brightnessPicker.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only down and move events pick a colour; the touch position gives saturation and
				// value, and the hue comes from hueValue.
				if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
				{
					return false;
				}
				int color = getHsvColorAt((int) event.getX(), (int) event.getY());
				getModel().setColor(color);
				updateBrightnessPicker();
				refreshPreview();
				return true;
			}
		});

		// hue slider and opacity on the right
		LinearLayout valueColumn = new LinearLayout(getActivity());
		valueColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1F));
		valueColumn.setPadding(0, toPixels(8), toPixels(10), 0);
		valueColumn.setOrientation(LinearLayout.VERTICAL);
		layout.addView(valueColumn);
		// The hue bar needs the column's width as well, so it is redrawn after each layout of the
		// column.
		valueColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				updateHueSlider();
			}
		});

		this.hueSlider = new ImageView(getActivity());
		LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.hueSlider.setLayoutParams(hueParams);
		this.hueSlider.setScaleType(ImageView.ScaleType.FIT_XY);
		valueColumn.addView(this.hueSlider);
		this.hueSlider.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
				{
					return false;
				}
				// The new hue replaces only the hue of the current colour, keeping its saturation
				// and value; the picker is redrawn because its gradient depends on the hue.
				hueValue = getHueFromPosition((int) event.getX());
				applyHueChange(hueValue);
				updateHueSlider();
				updateBrightnessPicker();
				refreshPreview();
				return true;
			}
		});

		// Opacity gets smaller left and top padding than addSlider uses, to fit beside the picker.
		this.opacitySlider = addSliderRow(valueColumn, R.drawable.ic_opacity, toPixels(4), toPixels(12));

		return item;
	}

	/**
	 * Tints each built button with the progress colour when the model matches it and grey
	 * otherwise; buttons on tabs that were not built are skipped.
	 */
	private void updateStyleButtons()
	{
		TextStyle textOnImage = getModel();

		if (this.alignLeftButton != null)
		{
			setStyleButtonIcon(this.alignLeftButton, R.drawable.ic_align_left, textOnImage.getAlignment() == Alignment.LEFT);
		}

		if (this.alignCenterButton != null)
		{
			setStyleButtonIcon(this.alignCenterButton, R.drawable.ic_align_center, textOnImage.getAlignment() == Alignment.CENTER);
		}

		if (this.alignRightButton != null)
		{
			setStyleButtonIcon(this.alignRightButton, R.drawable.ic_align_right, textOnImage.getAlignment() == Alignment.RIGHT);
		}

		if (this.boldButton != null)
		{
			setStyleButtonIcon(this.boldButton, R.drawable.ic_bold, textOnImage.isBold());
		}

		if (this.italicButton != null)
		{
			setStyleButtonIcon(this.italicButton, R.drawable.ic_italic, textOnImage.isItalic());
		}

		if (this.noEffectButton != null)
		{
			setStyleButtonIcon(this.noEffectButton, R.drawable.ic_effect_none, textOnImage.getEffect() == EffectType.NONE);
		}

		if (this.glowButton != null)
		{
			setStyleButtonIcon(this.glowButton, R.drawable.ic_effect_shadow, textOnImage.getEffect() == EffectType.SHADOW);
		}

		if (this.outlineButton != null)
		{
			setStyleButtonIcon(this.outlineButton, R.drawable.ic_effect_glow, textOnImage.getEffect() == EffectType.GLOW);
		}

		if (this.referenceBoldButton != null)
		{
			setStyleButtonIcon(this.referenceBoldButton, R.drawable.ic_bold, textOnImage.isReferenceBold());
		}

		if (this.referenceItalicButton != null)
		{
			setStyleButtonIcon(this.referenceItalicButton, R.drawable.ic_italic, textOnImage.isReferenceItalic());
		}
	}

	private ImageButton createIconButton(int resourceId)
	{
		ImageButton button = new ImageButton(getActivity());
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setImageResource(resourceId);
		return button;
	}

	private void setStyleButtonIcon(ImageButton button, int resId, boolean active)
	{
		// Loads a fresh drawable for the resource and tints it before setting it on the button.
		Drawable icon = ResourcesCompat.getDrawable(getResources(), resId, null);
		icon = UnitUtils.tint(icon, active ? getProgressColor() : Color.GRAY);
		button.setImageDrawable(icon);
	}

	private int getProgressColor()
	{
		return getSliderProgressColor();
	}

	/*
	 * Main methods
	 */
	public void setText(String text, String referenceText)
	{
		// The arguments bundle is updated as well, so if the fragment is recreated onCreateView
		// reads the new text; firstRender is not set, so the font size is not refitted.
		this.text = text;
		this.referenceText = referenceText;

		Bundle args = getArguments();
		if (args != null)
		{
			args.putString("text", this.text);
			args.putString("ref-text", this.referenceText);
		}

		refreshPreview();
	}

	public void onMenuAction(int button)
	{
		// Codes 200 to 203 select share image, share audio, save image and save audio; any other
		// code is ignored.
		switch (button)
		{
			case 200:
				shareImage();
				break;
			case 201:
				shareAudio();
				break;
			case 202:
				saveImage();
				break;
			case 203:
				saveAudio();
				break;
			default:
				break;
		}
	}

	public void onFilePicked(String path)
	{
		// An empty path keeps the current background, but the bitmaps are still cleared, so that
		// background is reloaded from its source.
		if (StringUtils.hasText(path))
		{
			getModel().setBackground(FontSource.STORAGE, path);
		}

		clearBitmaps();
		refreshPreview();
	}

	public boolean hasReference()
	{
		Bundle args = getArguments();
		if (args != null)
		{
			String reference = args.getString("reference");
			return StringUtils.hasText(reference);
		}
		return false;
	}

	/*
	 * For sharing (mode 2 shares, mode 1 saves)
	 */
	public void saveImage()
	{
		saveOrShareImage(1);
	}

	public void saveAudio()
	{
		saveOrShareAudio(1);
	}

	public void shareImage()
	{
		saveOrShareImage(2);
	}

	public void shareAudio()
	{
		saveOrShareAudio(2);
	}

	/**
	 * The storage permission asked for with the code was granted: the save, share or picture
	 * choice that asked for it goes on.
	 */
	public void onRequestGranted(int requestCode)
	{
		// Each code is one set by saveOrShareImage (204, 205), saveOrShareAudio (206, 209) or
		// pickImageAction (210), so the action that asked for permission runs again.
		switch (requestCode)
		{
			case 204:
				saveImage();
				break;
			case 205:
				shareImage();
				break;
			case 206:
				shareAudio();
				break;
			case 209:
				saveAudio();
				break;
			case 210:
				pickImageAction();
				break;
			default:
				break;
		}
	}

	public void saveOrShareImage(int mode)
	{
		// The work goes ahead only when requestStoragePermission returns true; the code passed is
		// the one onRequestGranted maps back to this mode.
		int requestCode = (mode == 2) ? 205 : 204;
		if (requestStoragePermission(requestCode))
		{
			// The full export path serves the file system case; with the media store it is
			// replaced by the bare export name plus ".jpg", and the picture is written through
			// getImageUri.
			String fileName = getExportFilePath(this.reference, "jpg");

			Uri uri = null;
			if (getFileStore().usesMediaStore())
			{
				fileName = getExportFileName(this.reference) + ".jpg";
				uri = getImageUri(fileName);
			}
			else
			{
				// The parent folder is created first so the write does not fail on a missing
				// directory; after a successful write the file is scanned so it appears in the
				// media library.
				String folder = new File(fileName).getParent();
				FileUtils.ensureFolder(folder);

				if (saveBitmapToFile(fileName))
				{
					File file = new File(fileName);
					uri = getFileStore().getUriForFile(file);
					scanIntoMediaLibrary(fileName);
				}
			}

			// Without a uri nothing further happens; both routes write renderedBitmap, so a render
			// must have completed first.
			if (uri != null)
			{
				if (mode == 2)
				{
					ShareHelper share = new ShareHelper(getActivity(), getLibrary());
					trackShareContent("image", this.reference);
					String shareMessage = getReferenceText();
					String shareTitle = localize("Share_Image");
					share.shareFile(shareTitle, uri, shareMessage);
				}
				else
				{
					// On save the host receives the uri only in the media store case; in the file
					// case it gets null together with the file path.
					uri = getFileStore().usesMediaStore() ? uri : null;
					getHostCallbacks().onImageReady(fileName, uri);
				}
			}
		}

	}

	public void saveOrShareAudio(final int mode)
	{
		final int requestCode;
		if (mode == 2)
		{
			requestCode = 206;
		}
		else
		{
			requestCode = 209;
		}

		// The mode is stored whether or not permission was granted; onRequestGranted later calls
		// shareAudio or saveAudio, which runs this method again.
		boolean granted = requestStoragePermission(requestCode);
		// The field keeps the mode (1 or 2). onFileReady and AudioDownloadTask
		// use it to reopen the progress dialog for the same action.
		this.saveOrShareMode = mode;

		if (granted)
		{
			showProgressDialog(mode);

			// The audio is the section of the page for the reference's chapter; canCreateVideo
			// tests the same chain.
			final Audio audio = this.book.findPage(this.reference.getChapter()).getSection();

			// A local file goes straight to startAudioFileDownload; a file that would be streamed
			// is handled the same as one that needs downloading, which closes the dialog and
			// offers a download; an error shows the track alias as not found.
			prepareAudioFile(audio, new FileEventListener()
			{
				@Override
				public void onFileReadyForPlayback(AudioEvent event)
				{
					String filePath = event.getTrack().getFilePath();
					startAudioFileDownload(audio, filePath, mode);
				}

				@Override
				public void onFileNeedsStreaming(AudioEvent event)
				{
					onFileNeedsDownload(event);
				}

				@Override
				public void onFileNeedsDownload(AudioEvent event)
				{
					getDrawerActivity().dismissMessage();
					onAudioDownloadRequested();
				}

				@Override
				public void onFileError(AudioEvent event)
				{
					getDrawerActivity().dismissMessage();
					showAudioNotFound(event.getTrack().getAlias());
				}
			});
		}
	}

	@Override
	protected void onFileReady(AudioRequest request, boolean needsHeader, PlayRequest playRequest)
	{
		// The requested file is looked up in the chosen media source; when a copy exists the save
		// or share continues in the stored mode, otherwise the file is downloaded first.
		MediaSource source = getMediaSource(request.getSourceIndex());
		String filePath = getPlaybackSession().findAudioFile(request.getFileName(), source);

		if (StringUtils.hasText(filePath))
		{
			showProgressDialog(this.saveOrShareMode);
			startAudioFileDownload(this.book.findPage(this.reference.getChapter()).getSection(), filePath, this.saveOrShareMode);
		}
		else
		{
			downloadFile(request, true, playRequest);
		}
	}

	private void showAudioDownloadDialog()
	{
		String caption = localize("Audio_Download_Title");
		String message = localize("Audio_Download_Confirm");
		EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
		DialogListener listener = new DialogListener()
		{
			@Override
			public void onOptionChanged(MessageDialog dialog, int which, boolean isChecked)
			{
			}

			@Override
			public void onButtonClicked(MessageDialog dialog, DialogButton button)
			{
				// Yes starts the download; any other button only closes the dialog.
				if (button == DialogButton.YES)
				{
					downloadAudio();
				}
				else
				{
					getDrawerActivity().dismissMessage();
				}
			}
		};

		MessageData dialog = new MessageData(caption, message);
		dialog.setButtons(buttons);
		dialog.setListener(listener);
		getDrawerActivity().showMessageFragment(dialog);
	}

	@Override
	protected void onDownloadQueued(DownloadItem fileRef, String filePath, PlayRequest request)
	{
		// The task is kept in audioTask and run with the file URL and the target path as its two
		// arguments.
		AudioDownloadTask task = new AudioDownloadTask(fileRef);
		this.audioTask = task;
		task.execute(new String[]{fileRef.getUrl(), filePath});
	}

	/**
	 * Download task for the audio file, configured as not cancelable; when it finishes it clears
	 * the downloading mark for the URL, reopens the progress dialog in the stored mode and
	 * continues with the downloaded file.
	 */
	private class AudioDownloadTask extends DownloadTask.Base
	{
		public AudioDownloadTask(DownloadItem item)
		{
			super(item);
		}

		@Override
		protected long getMinimumFreeSpace()
		{
			return 512L;
		}

		@Override
		protected long getDownloadSize()
		{
			return getAppSettings().getRequiredSpace();
		}

		@Override
		protected boolean isCancelable()
		{
			return false;
		}

		@Override
		protected String getTitle()
		{
			return getDownloadTitle(getFileName());
		}

		@Override
		protected String getMessage()
		{
			return getDownloadMessage(getFileName());
		}

		@Override
		protected void onDownloadComplete()
		{
			getPlaybackHost().clearDownloading(getFileName().getUrl());
			showProgressDialog(saveOrShareMode);

			Audio audio = book.findPage(reference.getChapter()).getSection();

			startAudioFileDownload(audio, getName(), saveOrShareMode);
		}
	}

	private void downloadAudio()
	{
		// Builds the request from the book, chapter, the bible's language, the file URL and alias,
		// and the index of the audio's media source within the settings list; nothing happens when
		// findSection finds no audio.
		Term page = this.book.findPage(this.reference.getChapter());
		Audio audio = findSection(this.book, page);
		if (audio != null)
		{
			startFileAction(new AudioRequest(this.book, this.reference.getChapter(), this.bible.getScope().getLanguage(), audio.getFile().getUrl(), audio.getFile().getAlias(), getAppSettings().getSettingsData().indexOf(getMediaSourceById(audio.getSourceId()))), true, null);
		}
	}

	private String getReferenceText()
	{
		// Formatted reference, used as the message that goes with a shared image.
		return getLibrary().formatReference(this.bible, this.reference);
	}

	/**
	 * A background is chosen at random only while the model has none, so the first preview gets a
	 * random asset and later refreshes keep it; with 12 entries nextInt gives an index from 0 to
	 * 11, and an empty list leaves the path unset.
	 */
	private String pickRandomBackground()
	{
		if (!getModel().hasBackground())
		{
			ArrayList list = getBackgroundList();

			if (!list.isEmpty())
			{
				int imageIndex = new Random().nextInt(list.size());
				Cue image = (Cue) list.get(imageIndex);
				getModel().setBackground(FontSource.ASSETS, image.getValue());
			}
		}

		return getModel().getBackgroundPath();
	}

	private Chapter getBackgroundList()
	{
		return getLibrary().getAppState().getImageTypes().findChapter("background");
	}

	private void pickImageAction()
	{
		// 210 is the code onRequestGranted maps back here; the picker accepts images and asks for
		// JPEG or PNG through EXTRA_MIME_TYPES.
		if (requestStoragePermission(210))
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
			Activity activity = getActivity();
			if (activity != null)
			activity.startActivityForResult(intent, REQUEST_BACKGROUND_TYPE);
		}
	}

	private void recycleAdjustedBitmap()
	{
		// The field is set to null after recycle so no later render draws a recycled bitmap.
		if (this.adjustedBitmap != null)
		{
			this.adjustedBitmap.recycle();
			this.adjustedBitmap = null;
		}
	}

	/**
	 * Clears every stage of the pipeline, so the next refreshPreview reloads the background,
	 * treats the style as new and allocates an output of the new size.
	 */
	private void clearBitmaps()
	{
		if (this.baseBitmap != null)
		{
			this.baseBitmap = null;
		}
		this.scaledBitmap = null;
		recycleAdjustedBitmap();
		if (this.renderedBitmap != null)
		{
			this.renderedBitmap = null;
		}
	}

	private void updateImageLayoutParams()
	{
		// The preview gets the window height less the action bar, the bottom bar and 220 dp for
		// the tabs. Example: width 1080, window 2400, bars 150 each and 220 dp of 660 px leaves
		// 1440, which is not below 1080, so the height becomes WRAP_CONTENT; the fixed height is
		// kept only when it is less than the width.
		final int width = getViewportWidth();
		int height = getWindowHeight() - getDrawerActivity().getActionBarHeight() - getDrawerActivity().getBottomBarHeight() - toPixels(220);
		if (height >= width)
		height = ViewGroup.LayoutParams.WRAP_CONTENT;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		this.previewImage.setLayoutParams(params);
	}

	private String getWatermarkPath()
	{
		// Only the first entry of the "watermark" image list is used; with no entries there is no
		// watermark.
		ArrayList watermarks = getLibrary().getAppState().getImageTypes().findChapter("watermark");
		if (watermarks != null && !watermarks.isEmpty())
		{
			Cue model = (Cue) watermarks.get(0);
			return model.getValue();
		}
		else return null;
	}

	private Uri getImageUri(String fileName)
	{
		String limitedName = getFileStore().getDisplayName(fileName);
		// Writes renderedBitmap at quality 90 under the display name the file store gives for the
		// file name.
		return UnitUtils.writeToUri(requireContext(), this.renderedBitmap, fileName, 90, limitedName);
	}

	private boolean saveBitmapToFile(String fileName)
	{
		return UnitUtils.writeToFile(this.renderedBitmap, fileName, 90);
	}

	private void scanIntoMediaLibrary(String filePath)
	{
		MediaScannerConnection.scanFile(getHostActivity(), new String[]{filePath}, null, null);
	}

	private ImageHost getHostCallbacks()
	{
		return (ImageHost) getHostActivity();
	}

	private void refreshPreview()
	{
		// Calls made while a refresh is running are dropped, including while Glide is still
		// blurring.
		if (this.refreshing)
		return;

		this.refreshing = true;
		TextStyle textOnImage = getModel();

		// The background is decoded once per choice: asset backgrounds come from the asset
		// manager, picked ones from storage, and when both give nothing a black 1080 square is
		// used; a new base clears lastModel so blur and adjustment are redone.
		if (this.baseBitmap == null)
		{
			switch (textOnImage.getBackgroundSource())
			{
				case ASSETS:
					this.baseBitmap = UnitUtils.loadBitmap(getAppContext().getAssets(), pickRandomBackground());
					break;
				case STORAGE:
					this.baseBitmap = BitmapFactory.decodeFile(pickRandomBackground());
					break;
				default:
					break;
			}

			if (this.baseBitmap == null)
			{
				this.baseBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(this.baseBitmap);
				canvas.drawColor(Color.BLACK);
			}

			this.lastModel = null;
		}

		if (this.baseBitmap != null)
		{
			// Blur is requested only when it is above zero and differs from the previous render,
			// or nothing is cached. Example: a base 1080 wide at blur 5 gives a width of 54 for
			// BlurTransformation.
			if (textOnImage.getBlur() > 0 && (this.lastModel == null || textOnImage.getBlur() != this.lastModel.getBlur()))
			{
				int preferredWidth = (this.baseBitmap.getWidth() * textOnImage.getBlur()) / 100;

				// Glide works asynchronously: its listener stores the result in scaledBitmap and
				// renders it, and refreshing stays true until then; if loading fails the unblurred
				// base is rendered instead.
				Glide.with(getHostActivity()).asBitmap().load(this.baseBitmap).transform(new BlurTransformation(preferredWidth))
				.listener(new RequestListener<Bitmap>()
				{
					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
					{
						// Clearing the earlier target lets Glide release the previous blurred
						// bitmap.
						if (blurTarget != null && blurTarget != target)
						{
							Glide.with(getHostActivity()).clear(blurTarget);
						}
						blurTarget = target;
						scaledBitmap = resource;
						renderBitmap(scaledBitmap);
						return false;
					}

					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
					{
						renderBitmap(baseBitmap);
						return false;
					}
				}).submit();
			}
			else
			{
				// Nothing changed in the blur, so the cached blurred copy is used while blur is
				// on, and the base otherwise.
				renderBitmap((textOnImage.getBlur() > 0) ? this.scaledBitmap : this.baseBitmap);
			}
		}
	}

	private void renderBitmap(final Bitmap scaledBitmap)
	{

		// Returns when no refresh is under way, so a render arriving after the state was reset
		// does nothing.
		if (!this.refreshing)
		return;

		TextStyle textOnImage = getModel();
		Bitmap sourceBitmap;

		// The colour-adjusted copy lives in adjustedBitmap. It is recomputed only when blur,
		// brightness, contrast or saturation changed. Otherwise the cached copy is reused.
		if (getModel().isImageAdjusted())
		{
			if (this.lastModel == null || textOnImage.getBlur() != this.lastModel.getBlur() || textOnImage.getBrightness() != this.lastModel.getBrightness() || textOnImage.getContrast() != this.lastModel.getContrast() || textOnImage.getSaturation() != this.lastModel.getSaturation())
			{
				recycleAdjustedBitmap();
				this.adjustedBitmap = UnitUtils.adjustColors(scaledBitmap, textOnImage.getContrast(), textOnImage.getBrightness(), textOnImage.getSaturation());
			}
			sourceBitmap = this.adjustedBitmap;
		}
		else
		{
			sourceBitmap = this.baseBitmap;
		}

		// The output is allocated once at the source size, with ARGB_8888 when the source reports
		// no config; if memory runs out a half-size RGB_565 bitmap is made instead, so 1080 by
		// 1080 becomes 540 by 540.
		if (this.renderedBitmap == null)
		{
			Bitmap.Config config = sourceBitmap.getConfig();
			if (config == null)
			config = Bitmap.Config.ARGB_8888;
			try
			{
				this.renderedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), config);
			}
			catch (OutOfMemoryError e)
			{
				this.renderedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, Bitmap.Config.RGB_565);
			}
		}

		Canvas canvas = new Canvas(this.renderedBitmap);

		// A source of the same width is copied directly; otherwise it is scaled into the output's
		// bounds.
		if (sourceBitmap.getWidth() == this.renderedBitmap.getWidth())
		canvas.drawBitmap(sourceBitmap, 0, 0, null);
		else
		{
			Rect baseRect = new Rect();
			baseRect.set(0, 0, this.renderedBitmap.getWidth() - 1, this.renderedBitmap.getHeight() - 1);
			canvas.drawBitmap(sourceBitmap, null, baseRect, null);
		}

		int height = this.renderedBitmap.getHeight();

		// The watermark is drawn before the text so that the text lies on top.
		drawWatermark(canvas);

		if (StringUtils.hasText(this.text))
		{
			// Fits the font to the picture: the size shrinks by 0.5 until the text is at most 80%
			// of the height, and that size is kept; the size then grows by 2 until the text
			// reaches 90%, which becomes the slider's maximum; finally the kept size is restored.
			// Example: text measuring 900 of 1080 px is 83%, so it shrinks; at about 860 px it is
			// below 80% and stops.
			if (this.firstRender)
			{
				float percentValue = measureTextHeight() * 100.0F;
				float percentage = percentValue / height;
				while (percentage > 80)
				{ // reduce height if too high
					textOnImage.setFontSize(SizeUnit.PERCENT, textOnImage.getFontSize() - 0.5F);
					percentValue = measureTextHeight() * 100.0F;
					percentage = percentValue / height;
				}

				float preferredFontSize = textOnImage.getFontSize();

				while (percentage < 90)
				{ // increase height up to a maximum
					textOnImage.setFontSize(SizeUnit.PERCENT, textOnImage.getFontSize() + 2);
					percentValue = measureTextHeight() * 100.0F;
					percentage = percentValue / height;
				}

				this.maxFontSize = textOnImage.getFontSize();
				textOnImage.setFontSize(SizeUnit.PERCENT, preferredFontSize);
				setSliderProgress(this.fontSizeSlider, textOnImage.getFontSize(), getMinFontSize(), getMaxFontSize());

				// After fitting, the block is centred vertically with no margin.
				textOnImage.setVerticalMargin(SizeUnit.PERCENT, 0.0F);
				textOnImage.setVerticalAlignment(VerticalAlignment.CENTER);
			}

			// The output size is stored in the model before drawing, so percent values in the
			// style are taken against this picture.
			getModel().setVideoWidth(this.renderedBitmap.getWidth());
			getModel().setVideoHeight(this.renderedBitmap.getHeight());
			this.renderedTextHeight = getTextRenderer().renderBlock(canvas, getModel(), this.fontFace, this.text, this.referenceText);
		}

		// The snapshot taken here lets later renders tell which adjustments changed.
		this.firstRender = false;
		this.refreshing = false;
		if (this.lastModel == null)
		this.lastModel = new TextStyle();
		this.lastModel.copyFrom(textOnImage);

		Activity activity = getActivity();
		if (activity != null)
		{
			// This method is also reached from the Glide listener, so the view update is posted to
			// the UI thread; nothing is shown once the fragment has no activity.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					previewImage.setImageBitmap(renderedBitmap);
					previewImage.requestLayout();
				}
			});
		}

	}

	private void drawWatermark(Canvas canvas)
	{
		String path = getWatermarkPath();
		if (StringUtils.hasText(path))
		{
			if (this.watermarkBitmap == null)
			{
				this.watermarkBitmap = UnitUtils.loadBitmap(getAppContext().getAssets(), path);
			}

			BookOptions options = getAppSettings().getSettingsMap();
			int marginPercent = options.getInt("text-on-image-watermark-margin");
			int sizePercent = options.getInt("text-on-image-watermark-width");

			String positionKey = options.getString("text-on-image-watermark-position");
			WatermarkPosition position = WatermarkPosition.fromString(positionKey);

			// The watermark width is a percent of the output width and its height keeps the
			// asset's aspect. Example: output 1080 and setting 20 give 216; a 400 by 100 asset
			// then gets height 54; WatermarkPosition places it using the margin percent.
			int width = (this.renderedBitmap.getWidth() * sizePercent) / 100;

			// preserve ratio
			int height = (int) ((double) this.watermarkBitmap.getHeight() / (double) this.watermarkBitmap.getWidth() * (double) width);

			Point p = WatermarkPosition.getPosition(position, this.renderedBitmap.getWidth(), this.renderedBitmap.getHeight(), width, height, marginPercent);
			Rect targetRect = new Rect();
			targetRect.set(p.x, p.y, p.x + width, p.y + height);
			canvas.drawBitmap(this.watermarkBitmap, null, targetRect, null);
		}
	}

	/**
	 * Converts each model value to 0 to 100 progress using the same range applySliderChange maps
	 * back with. Example: line spacing 40 in -20 to 100 gives progress 50.
	 */
	private void updateSliders(TextStyle textOnImage)
	{
		if (this.fontSizeSlider != null)
		{
			setSliderProgress(this.fontSizeSlider, textOnImage.getFontSize(), getMinFontSize(), getMaxFontSize());
		}

		if (this.letterSpacingSlider != null)
		{
			setSliderProgress(this.letterSpacingSlider, textOnImage.getLetterSpacing(), 0.0f, 0.2f);
		}

		if (this.lineSpacingSlider != null)
		{
			setSliderProgress(this.lineSpacingSlider, textOnImage.getLineSpacing(), -20.0f, 100.0f);
		}

		updateWidthSlider();

		if (this.opacitySlider != null)
		{
			setSliderProgress(this.opacitySlider, textOnImage.getOpacity(), 50.0f, 100.0f);
		}

		if (this.shadowSlider != null)
		{
			setSliderProgress(this.shadowSlider, textOnImage.getBrightness(), -100.0f, 100.0f);
		}

		if (this.contrastSlider != null)
		{
			setSliderProgress(this.contrastSlider, textOnImage.getContrast(), -80.0f, 80.0f);
		}

		if (this.saturationSlider != null)
		{
			setSliderProgress(this.saturationSlider, textOnImage.getSaturation(), -100.0f, 100.0f);
		}

		if (this.outlineSlider != null)
		{
			setSliderProgress(this.outlineSlider, textOnImage.getBlur(), 0.0f, 10.0f);
		}

		if (this.effectStrengthSlider != null)
		{
			setSliderProgress(this.effectStrengthSlider, textOnImage.getEffectStrength(), 0.0f, 0.2f);
		}

		if (this.referenceSizeSlider != null)
		{
			setSliderProgress(this.referenceSizeSlider, textOnImage.getReferenceSize(), 40.0f, 100.0f);
		}
	}

	private void updateTextSource()
	{
		String fontFamily = null;

		// The font family comes from the book's properties, or from the bible's scope when the
		// book has none, and otherwise from the app's default font setting.
		if (this.book != null && this.bible != null)
		{
			PropertyBag properties = this.book.getPropertyBag();
			if (properties.isEmpty())
			properties = this.bible.getScope();
			fontFamily = properties.getFontFamily();
		}

		if (StringUtils.isEmpty(fontFamily))
		{
			fontFamily = getLibrary().getAppState().getFontSettings().getDefaults().getName();
		}

		getModel().setFontFamily(fontFamily);

		loadFontFace();
	}

	private void loadFontFace()
	{
		TextStyle textOnImage = getModel();
		String fontName = textOnImage.getFontFamily();
		this.fontFace = getFontProvider().loadFont(getContext(), getLibrary(), fontName);
	}

	/*
	 * Audio
	 */
	private void onAudioDownloadRequested()
	{
		// Acts only in offline mode: with a network it downloads at once or asks first, and
		// without one it shows a connection message.
		if (isOfflineMode())
		{
			if (isNetworkConnected())
			{
				if (shouldAutoDownload())
				{
					downloadAudio();
				}
				else
				{
					showAudioDownloadDialog();
				}
			}
			else
			{
				showMessage(localize("Audio_Download_Connect"));
			}
		}
	}

	private void showProgressDialog(int mode)
	{
		// The caption depends on the mode; the dialog is indeterminate and its only button
		// dismisses it and leaves the screen.
		String caption = localize((mode == 2) ? "Share_Video" : "Text_On_Image_Save_Video");
		String message = localize("Video_Creating_Video");

		final MessageData dialog = new MessageData(caption, message);
		dialog.setProgressType(ProgressType.INDETERMINATE);
		dialog.setButtons(EnumSet.of(DialogButton.CANCEL));
		dialog.setListener(new DialogListener()
		{
			@Override
			public void onOptionChanged(MessageDialog dialog, int which, boolean isChecked)
			{
			}

			@Override
			public void onButtonClicked(MessageDialog dialog, DialogButton button)
			{
				if (button == DialogButton.CANCEL)
				{
					dismissAndGoBack();
				}
			}
		});

		getDrawerActivity().showMessageFragment(dialog);
	}

	private void dismissAndGoBack()
	{
		getDrawerActivity().dismissMessage();
		getHostActivity().onBackPressed();
	}

	/**
	 * Routes a slider change to the style field it edits. Two slider field names do not match the
	 * fields they control: shadowSlider sets brightness and outlineSlider sets blur. Keep these
	 * ranges in step with updateSliders.
	 */
	private void applySliderChange(View slider, int progress)
	{
		TextStyle textOnImage = getModel();

		if (slider == this.fontSizeSlider)
		{
			// Example: progress 50 with the font size range 3 to 13 gives 8.
			float fontSize = mapProgressToValue(progress, getMinFontSize(), getMaxFontSize());
			textOnImage.setFontSize(SizeUnit.PERCENT, fontSize);
		}
		else if (slider == this.letterSpacingSlider)
		{
			float letterSpacing = mapProgressToValue(progress, 0.0f, 0.2f);
			textOnImage.setLetterSpacing(letterSpacing);
		}
		else if (slider == this.lineSpacingSlider)
		{
			// Int results are truncated: progress 33 gives -20 + 39.6 = 19.6, stored as 19.
			int lineSpacing = mapProgressToInt(progress, -20.0f, 100.0f);
			textOnImage.setLineSpacing(SizeUnit.PERCENT, lineSpacing);
		}
		else if (slider == this.widthSlider)
		{
			float width = mapProgressToValue(progress, 20.0f, 100.0f);
			// The width slider goes through setTextWidth so the alignment edge is preserved, the
			// same as with a pinch.
			setTextWidth(width);
		}
		else if (slider == this.opacitySlider)
		{
			int opacity = mapProgressToInt(progress, 50.0f, 100.0f);
			textOnImage.setOpacity(opacity);
		}
		else if (slider == this.shadowSlider)
		{
			int brightness = mapProgressToInt(progress, -100.0f, 100.0f);
			textOnImage.setBrightness(brightness);
		}
		else if (slider == this.contrastSlider)
		{
			int contrast = mapProgressToInt(progress, -80.0f, 80.0f);
			textOnImage.setContrast(contrast);
		}
		else if (slider == this.saturationSlider)
		{
			int saturation = mapProgressToInt(progress, -100.0f, 100.0f);
			textOnImage.setSaturation(saturation);
		}
		else if (slider == this.outlineSlider)
		{
			int blur = mapProgressToInt(progress, 0.0f, 10.0f);
			textOnImage.setBlur(blur);
		}
		else if (slider == this.effectStrengthSlider)
		{
			float effectStrength = mapProgressToValue(progress, 0.0f, 0.2f);
			textOnImage.setEffectStrength(effectStrength);
		}
		else if (slider == this.referenceSizeSlider)
		{
			int referenceSize = mapProgressToInt(progress, 40.0f, 100.0f);
			textOnImage.setReferenceSize(referenceSize);
		}
	}

	private float mapProgressToValue(int progress, float minValue, float maxValue)
	{
		// Linear map from progress 0 to 100 onto the range. Example: progress 25 over 0 to 0.2
		// gives 0.05.
		return minValue + progress * (maxValue - minValue) / 100.0F;
	}

	private float getMinFontSize()
	{
		return 3.0F;
	}

	private float getMaxFontSize()
	{
		return this.maxFontSize;
	}

	private int mapProgressToInt(int progress, float minValue, float maxValue)
	{
		// The cast truncates toward zero. Example: progress 33 over -80 to 80 gives -27.2, which
		// becomes -27.
		return (int) mapProgressToValue(progress, minValue, maxValue);
	}

	/**
	 * Sets the text box width in percent of the image. The width is capped
	 * at 97 and at the space right of the left edge. The left edge then moves so the aligned edge
	 * stays put. Centre moves it by half the change and right by the whole change. Example: centre
	 * alignment, width 50 to 60, left 25 gives left 20. Left alignment keeps left unchanged. Left
	 * is never below 0.
	 */
	private void setTextWidth(float width)
	{
		TextStyle textOnImage = getModel();
		// Example: left margin 10 and a requested width of 95 give min(95, min(90, 97)) = 90.
		width = Math.min(width, Math.min(100.0f - textOnImage.getLeftMargin(), 97.0f)); // constrain to wrap width

		float widthChange = width - textOnImage.getWidth();
		textOnImage.setWidth(width);

		// pivot while maintaining edge position
		float leftMargin;

		switch (textOnImage.getAlignment())
		{
			case CENTER:
				leftMargin = textOnImage.getLeftMargin();
				widthChange /= 2.0f;
				break;
			case RIGHT:
				leftMargin = textOnImage.getLeftMargin();
				break;
			default:
				// Left alignment returns here, so the left margin stays as it was.
				return;
		}

		textOnImage.setLeftMargin(SizeUnit.PERCENT, Math.round(Math.max(leftMargin - widthChange, 0.0f)));
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent event)
		{
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			// A double tap on the preview opens the text editor when the bible allows it.
			openTextEditor();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (!scaling && renderedBitmap != null)
			{
				TextStyle textOnImage = getModel();

				// scale converts distances in view pixels into picture pixels. Example: a 1080
				// wide picture shown at 360 gives 3, so a drag of 10 view pixels moves the text 30
				// picture pixels; the distances are previous minus current, hence the subtraction.
				float scale = (float) renderedBitmap.getWidth() / previewImage.getWidth();
				// The left edge is kept at least 3% from the left and at most 100 minus the width
				// minus 3 percent.
				int topX = Math.max(percentToPixelX(textOnImage.getLeftMargin()) - (int) (distanceX * scale), percentToPixelX(3.0F));
				textOnImage.setLeftMargin(SizeUnit.PERCENT, Math.round(Math.min(pixelXToPercent(topX), 100.0f - textOnImage.getWidth() - 3.0F)));

				// The top is kept between 3% and the picture height less the text height less 3%,
				// with that upper bound never below 0.
				int topY = Math.min(Math.max(percentToPixelY(textOnImage.getVerticalMargin()) - (int) (distanceY * scale), percentToPixelY(3.0F)), Math.max(0, renderedBitmap.getHeight() - renderedTextHeight - percentToPixelY(3.0F)));
				textOnImage.setVerticalMargin(SizeUnit.PERCENT, pixelYToPercent(topY));

				textOnImage.setVerticalAlignment(VerticalAlignment.NONE); // indicates scrolled in UI

				refreshPreview();
			}

			return true;
		}
	}

	private int percentToPixelX(float percent)
	{
		// Percent of the rendered width in whole pixels, truncated: 3% of 1080 is 32.
		return (int) (percent * renderedBitmap.getWidth() / 100.0F);
	}

	@NonNull
	private LinearLayout createTabLayout()
	{
		return createPaddedColumn(10);
	}

	public float pixelYToPercent(int pixelY)
	{
		return (float) (pixelY * 100.0 / this.renderedBitmap.getHeight());
	}

	public float pixelXToPercent(int pixelX)
	{
		return (float) (pixelX * 100.0 / this.renderedBitmap.getWidth());
	}

	public int percentToPixelY(float percent)
	{
		return (int) (percent * this.renderedBitmap.getHeight() / 100.0F);
	}

	private int measureTextHeight()
	{
		// Measures by rendering with a null canvas, after storing the output size so the percents
		// resolve as in a real render; it needs renderedBitmap to exist.
		getModel().setVideoWidth(this.renderedBitmap.getWidth());
		getModel().setVideoHeight(this.renderedBitmap.getHeight());

		return getTextRenderer().renderBlock(null, getModel(), this.fontFace, this.text, this.referenceText);
	}

	private int getStyleColor(String name, int defaultColor)
	{
		// Resolves a named colour in the current colour theme, falling back to the default when
		// the value does not parse.
		return UnitUtils.parseColor(getAppSettings().resolveColor(name, getAppSettings().getColorTheme()), defaultColor);
	}

	private int getTextColorSetting()
	{
		return getStyleColor("TextColor", Color.BLACK);
	}

	private int getOutlineColor()
	{
		return getStyleColor("TextColor", Color.DKGRAY);
	}

	private int getUnselectedColor()
	{
		return Color.parseColor("#909090");
	}

	private int getSliderBarColor()
	{
		return getStyleColor("SliderBarColor", Color.LTGRAY);
	}

	private int getSliderProgressColor()
	{
		return getStyleColor("SliderProgressColor", Color.GRAY);
	}

	@NonNull
	private SliderBar addSlider(ViewGroup parent, int iconRes)
	{
		return addSliderRow(parent, iconRes, toPixels(18), toPixels(6));
	}

	@NonNull
	private SliderBar addSliderRow(ViewGroup parent, int iconRes, int leftPadding, int topPadding)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setPadding(leftPadding, topPadding, toPixels(18), 0);
		row.setOrientation(LinearLayout.HORIZONTAL);

		ImageView icon = new ImageView(getActivity());
		icon.setLayoutParams(new LinearLayout.LayoutParams(toPixels(36), LinearLayout.LayoutParams.MATCH_PARENT));
		icon.setPadding(toPixels(6), 0, toPixels(6), 0);
		icon.setImageResource(iconRes);
		icon.setColorFilter(getOutlineColor());
		row.addView(icon);

		SliderBar slider = new SliderBar(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		params.setMargins(0, 0, 0, 0);
		slider.setLayoutParams(params);
		slider.setPadding(toPixels(4), toPixels(8), 0, toPixels(8));
		slider.setBarColor(getSliderBarColor());
		slider.setProgressColor(getSliderProgressColor());

		slider.setOnSeekBarChangeListener(new SliderBar.OnProgressChangeListener()
		{
			@Override
			public void onProgressChanged(SliderBar seekBar, int progress)
			{
				applySliderChange(seekBar, progress);
				refreshPreview();
			}
		});

		row.addView(slider);
		parent.addView(row);

		return slider;
	}

	@NonNull
	private LinearLayout createPaddedColumn(int topPaddingDp)
	{
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(0, toPixels(topPaddingDp), 0, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private Bitmap createHueBitmap()
	{
		// hue spectrum at full saturation/value
		Bitmap bmp = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[361];
		int i = 0;
		float[] hsv = new float[3];
		hsv[1] = 1f;
		hsv[2] = 1f;

		for (int h = 0; h <= 360; h++)
		{
			hsv[0] = h;
			pixels[i++] = Color.HSVToColor(hsv);
		}
		bmp.setPixels(pixels, 0, 361, 0, 0, 361, 1);
		return bmp;
	}

	private int getHueFromPosition(int x)
	{
		// Convert x position to hue value 0-360
		int padding = getSliderPadding();
		// The bar is inset by the padding on both sides. Example: a 1000 px view with 48 px
		// padding leaves 904; x = 500 gives (452 × 360) / 904 = 180; values outside the bar are
		// clamped to 0 or 360.
		int sliderWidth = hueSlider.getWidth() - padding * 2;
		int hue = ((x - getSliderPadding()) * 360) / sliderWidth;
		return Math.max(0, Math.min(hue, 360));
	}

	private int getSliderPadding()
	{
		return toPixels(16);
	}

	private void applyHueChange(int value)
	{
		// Only the hue is replaced, so saturation and value stay; for black the last picked
		// saturation is used.
		float[] hsv = getCurrentHsv();
		hsv[0] = value;
		int newColor = Color.HSVToColor(hsv);
		getModel().setColor(newColor);
	}

	private void updateHueSlider()
	{
		// Before layout the width is 0 and nothing is drawn; the column's layout listener calls
		// this again afterwards.
		if (hueSlider.getWidth() > 0)
		{
			Bitmap sliderBitmap = drawHueSlider(hueSlider.getWidth());
			hueSlider.setImageBitmap(sliderBitmap);
		}
	}

	private Bitmap drawHueSlider(int width)
	{
		int h = toPixels(36);

		if (hueBarBitmap == null)
			hueBarBitmap = createHueBitmap();

		int padding = toPixels(6);
		int barPadding = getSliderPadding();

		if (hueSliderBitmap == null)
			hueSliderBitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(hueSliderBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw hue gradient
		Rect dest = new Rect(barPadding, padding, width - barPadding, h - padding);
		canvas.drawBitmap(hueBarBitmap, null, dest, null);

		// Draw selection thumb
		int thumbX = (int) (hueValue / 360.0F * (width - barPadding * 2) + barPadding);
		Paint fillPaint = new Paint();
		float[] hsv = new float[]{hueValue, 1f, 1f};
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.HSVToColor(hsv));

		RectF thumb = new RectF(thumbX - toPixels(6), toPixels(3), thumbX + toPixels(6), h - toPixels(3));

		// Fill
		canvas.drawRoundRect(thumb, toPixels(3), toPixels(3), fillPaint);

		// Outline
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(getOutlineColor());
		fillPaint.setStrokeWidth(UnitUtils.dpToPx(getContext(), 2.5f));

		canvas.drawRoundRect(thumb, toPixels(3), toPixels(3), fillPaint);

		return hueSliderBitmap;
	}

	private void updateBrightnessPicker()
	{
		// Skipped until the view has a size; the column's layout listener redraws it then.
		if (brightnessPicker.getWidth() > 0 && brightnessPicker.getHeight() > 0)
		{
			Bitmap sliderBitmap = drawBrightnessPicker(brightnessPicker.getWidth(), brightnessPicker.getHeight());
			brightnessPicker.setImageBitmap(sliderBitmap);
		}
	}

	private int getHsvColorAt(int touchX, int touchY)
	{
		// The padding matches the inset used when drawing, so touches line up with the gradient.
		// Example: width 300 and padding 24 leave 252; x = 150 gives saturation 126 / 252 = 0.5.
		// Value is inverted, so the top gives 1; both are clamped to 0 to 1.
		int padding = toPixels(8); // Match drawBrightnessPicker padding
		float pickerWidth = brightnessPicker.getWidth();
		float innerPadding = padding * 2.0f;

		// Calculate saturation (x-axis) and value (y-axis)
		saturationValue = Math.min(1.0f, Math.max(0.0f, (touchX - padding) / (pickerWidth - innerPadding)));
		float val = Math.max(0.0f, Math.min(1.0f, 1.0f - (touchY - padding) / (brightnessPicker.getHeight() - innerPadding)));

		// Return HSV color with fixed hue, calculated s&v
		return Color.HSVToColor(new float[]{hueValue, saturationValue, val});
	}

	private Bitmap drawBrightnessPicker(int width, int height)
	{
		if (brightnessBaseBitmap == null)
		{
			brightnessBaseBitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
		}

		float[] hsv = getCurrentHsv();
		int padding = toPixels(8);

		// saturation along x, value along y, for the current hue
		int[] pixels = new int[10201];
		int i = 0;

		float[] hsvTemp = new float[3];
		for (int val = 100; val >= 0; val--)
		{
			for (int sat = 0; sat <= 100; sat++)
			{
				hsvTemp[0] = hueValue;
				hsvTemp[1] = sat / 100f;
				hsvTemp[2] = val / 100f;
				pixels[i++] = Color.HSVToColor(hsvTemp);
			}
		}
		brightnessBaseBitmap.setPixels(pixels, 0, 101, 0, 0, 101, 101);

		// Recycle old version if the size changed
		if (brightnessPickerBitmap != null && (brightnessPickerBitmap.getWidth() != width || brightnessPickerBitmap.getHeight() != height))
		{
			brightnessPickerBitmap.recycle();
			brightnessPickerBitmap = null;
		}

		if (brightnessPickerBitmap == null)
		{
			brightnessPickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		// Clear and redraw
		Canvas canvas = new Canvas(brightnessPickerBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw scaled gradient as background
		Rect targetRect = new Rect(padding, padding, width - padding, height - padding);
		canvas.drawBitmap(brightnessBaseBitmap, null, targetRect, null);

		float sat = hsv[1];
		int innerPadding = padding * 2;
		float paddingF = padding;
		// The marker sits at the current colour's saturation across and value down, on the same
		// inset the touch handler uses.
		int circleY = (int) ((1.0f - hsv[2]) * (height - innerPadding) + paddingF);

		// Draw selection circle
		int circleRadius = toPixels(6);
		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(getSelectedPaintColor());
		float circleX = (int) (sat * (width - innerPadding) + paddingF);
		float circleYF = circleY;
		float radius = circleRadius;
		canvas.drawCircle(circleX, circleYF, radius, circlePaint);

		// Draw contrast border
		circlePaint.setStyle(Paint.Style.STROKE);
		// The border is black on light, weakly saturated colours and white otherwise, so the
		// marker remains visible.
		circlePaint.setColor((hsv[1] < 0.4 && hsv[2] > 0.6) ? Color.BLACK : Color.WHITE);
		circlePaint.setStrokeWidth(toPixels(3));
		canvas.drawCircle(circleX, circleYF, radius, circlePaint);

		return brightnessPickerBitmap;
	}

	private void openTextEditor()
	{
		// Editing is offered only when the bible enables the "bc-allow-text-on-image-edit-text"
		// option; the text and reference go to the host's listener.
		if (this.bible != null && this.bible.getOptions().isEnabled("bc-allow-text-on-image-edit-text"))
		{
			listener.onVerseRangeSelected(this.bible, this.book, this.text, this.referenceText);
		}
	}

	private void setSliderProgress(SliderBar slider, float value, float minValue, float maxValue)
	{
		// Inverse of mapProgressToValue, truncated. Example: width 60 in 20 to 100 gives progress
		// 50.
		slider.setProgress((int) ((value - minValue) * 100.0f / (maxValue - minValue)));
	}

	private void updateWidthSlider()
	{
		if (widthSlider != null)
		setSliderProgress(widthSlider, getModel().getWidth(), 20.0f, 100.0f);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// The new width is the old width times the pinch factor, so 50 at a factor of 1.1 asks
			// for 55; setTextWidth applies the caps and moves the edge.
			float width = getModel().getWidth() * detector.getScaleFactor();
			setTextWidth(width);
			updateWidthSlider();
			refreshPreview();

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			scaling = false;
		}
	}

	/*
	 * Audio
	 */
	private void startAudioFileDownload(Audio audio, String filePath, int mode)
	{
		// The output always goes to output.m4a in the temporary media folder; a content URI source
		// is first turned into a file path.
		String mediaPath = FileUtils.joinPath(getTempMediaFolder(), "output.m4a");

		DownloadListener.Callback listener = new DownloadListener.Callback()
		{
		};

		if (filePath.startsWith("content://"))
		{
			Uri uri = Uri.parse(filePath);
			getFileStore().prepareDirectory(getTempMediaFolder());
			filePath = FileUtils.getPath(requireContext(), uri);
		}

		getPlaybackSession().startPlayback(this.reference, audio, filePath, mediaPath, listener, false);
	}

	private int getSelectedColorValue()
	{
		return getProgressColor();
	}

	private int getSelectedPaintColor()
	{
		// The model's colour, parsed with white as fallback; it colours the picker marker and is
		// the base for getCurrentHsv.
		return UnitUtils.parseColor(getModel().getColor(), Color.WHITE);
	}

	private float[] getCurrentHsv()
	{
		float[] hsv = new float[3];
		Color.colorToHSV(getSelectedPaintColor(), hsv); // ARGB to HSV
		// Black converts with saturation 0, which would move the picker marker to the left edge,
		// so the last picked saturation is kept instead.
		if (hsv[2] == 0.0f) // black has no saturation, keep the one last picked
		{
			hsv[1] = saturationValue;
		}
		return hsv;
	}

	/**
	 * The picture was cropped: the cropped file becomes the background.
	 */
	public void setCroppedImage(String path)
	{
		onFilePicked(path);
	}

	public void selectBackgroundImage()
	{
		pickImageAction();
	}

	/**
	 * A video is made of the picture and the audio of the reference's page, so the page needs audio.
	 */
	public boolean canCreateVideo()
	{
		// False when the book is missing, when the chapter has no page, or when the page has no
		// audio section.
		Term page = (this.book != null) ? this.book.findPage(this.reference.getChapter()) : null;
		return (page != null) && (page.getSection() != null);
	}

	/**
	 * Shares the text on the picture, with its reference on the next line, as text.
	 */
	public void shareImageText()
	{
		// Without reference text only the passage text is shared.
		String shared = StringUtils.hasText(this.referenceText) ? this.text + "\n" + this.referenceText : this.text;
		new ShareHelper(getActivity(), getLibrary()).shareText(localize("Share_Via"), shared);
	}
}
