package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.TestHost;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.caption.Alignment;
import app.caption.EffectType;
import app.caption.TextStyle;
import app.drawer.DrawerHost;
import app.host.ImageHost;
import app.reader.R;
import app.search.SortedNameList;
import app.songs.BackgroundListAdapter;
import app.widgets.SliderBar;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextOnImageFragmentTest {

    /** The reader's host: told of the saved picture. */
    public static class Host extends DrawerHost implements ChapterFragment.OnSelectedTextListener, ImageHost,
            BaseAudioFragment.DestroyListener, BaseAudioFragment.ReloadListener {
        String saved;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setSupportActionBar(findViewById(R.id.toolbar));
            TestHost.clearFileProviders();
        }

        public void onImageReady(String path, Uri uri) { saved = path; }
        public void onPaneChanged(int paneIndex) { }
        public void onSelectionCleared() { }
        public boolean onSelectionUpdated(Bible bible, boolean hasBookmark) { return false; }
        public void saveSelection(Bible bible, Book book, Term page, SortedNameList selection) { }
        public void onSelectionChanged(int paneIndex) { }
        public void onVerseRangeSelected(Bible bible, Book book, String start, String end) { }
        public void onTextShared(LinkTarget reference, String text, String link) { }
        public void onSelectionDismissed() { }
        public void onHighlight(int color) { }
        public void onClearHighlight() { }
        public void onFragmentDestroyed(BaseAudioFragment fragment) { }
        public void onLibraryReload() { }
    }

    private TextOnImageFragment editor;

    private <T> T field(String name) {
        return ReflectionHelpers.getField(editor, name);
    }

    private Bitmap preview() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) ((ImageView) editor.getView().findViewById(R.id.preview_image)).getDrawable()).getBitmap();
    }

    private void slide(String slider, int progress) {
        SliderBar bar = field(slider);
        SliderBar.OnProgressChangeListener listener = ReflectionHelpers.getField(bar, "listener");
        listener.onProgressChanged(bar, progress);
    }

    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void editorDrawsTheVerseOnAPictureStyledMovedSavedAndShared() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Robolectric's graphics measure a text the same at every size, so the editor's first
        // fitting of the text to the picture would never end: the verse comes in once it is open
        editor = TextOnImageFragment.newInstance(new LinkTarget("C01", "MRK", 1, "2"), "", "");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        TextStyle style = field("textModel");
        assertTrue(style.getBackgroundPath().startsWith("backgrounds/"));
        editor.setText("They carried bread, water and a lamp for the night.", "Mark 1:2");
        Bitmap rendered = preview();
        assertSame(field("renderedBitmap"), rendered);
        assertTrue((int) field("renderedTextHeight") > 0);

        // another picture
        BackgroundListAdapter backgrounds = field("backgroundAdapter");
        BackgroundListAdapter.OnItemClickListener chooser = ReflectionHelpers.getField(backgrounds, "listener");
        chooser.onItemClick(null, 2);
        assertEquals("backgrounds/field.png", style.getBackgroundPath());
        assertNotSame(rendered, preview());

        // the style controls
        ((View) field("boldButton")).performClick();
        ((View) field("alignLeftButton")).performClick();
        ((View) field("glowButton")).performClick();
        slide("fontSizeSlider", 90);
        assertEquals(12f, style.getFontSize(), 0.01f);
        assertTrue(style.isBold() && style.getAlignment() == Alignment.LEFT && style.getEffect() == EffectType.SHADOW);
        View picker = field("brightnessPicker");
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth(), picker.getHeight());
        assertNotEquals("#FFFFFF", style.getColor());
        slide("shadowSlider", 75);
        assertEquals(50, style.getBrightness());
        assertTrue(style.isImageAdjusted());
        slide("outlineSlider", 50);
        assertEquals(5, style.getBlur());
        for (int i = 0; i < 100 && (boolean) field("refreshing"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, ((TextStyle) field("lastModel")).getBlur());

        // a drag moves the text
        View image = editor.getView().findViewById(R.id.preview_image);
        int left = style.getLeftMargin();
        float top = style.getVerticalMargin();
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 140, 130);
        touch(image, MotionEvent.ACTION_UP, 140, 130);
        assertTrue(style.getLeftMargin() > left && style.getVerticalMargin() > top);

        // saved to a file, and shared
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        editor.saveImage();
        assertTrue(host.saved.endsWith("Mark_1_2.jpg") && new File(host.saved).length() > 0);
        editor.shareImage();
        Intent shared = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mark 1:2", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", shared.getType());
    }
}
