/*
 * Opens the text-on-image editor through the activity with a verse and its reference. It reaches
 * the editor's controls and state by reflection, then checks the TextStyle model, the rendered
 * bitmap and the toolbar's share and save. Rendering finishes on the main looper while a
 * "refreshing" flag is set, so the tests poll that flag and idle the looper before comparing
 * renderedBitmap with the preview. Each test assigns editor first, because every helper reads it.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.bible.LinkTarget;
import app.caption.Alignment;
import app.caption.EffectType;
import app.caption.TextStyle;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.songs.BackgroundListAdapter;
import app.widgets.SliderBar;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The text-on-image screen opened in the launcher's activity: the verse drawn on a picture, another
 * picture, the style controls, a drag that moves the text, and the toolbar's share and save (the screen fits
 * the text to the picture by measuring it: native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextOnImageFragmentTest {

    private TextOnImageFragment editor;

    // The editor's controls are made in code, without ids: its fields are the only way to them.
    private <T> T field(String name) {
        // The type comes from the caller's target, so a wrong type fails there with a
        // ClassCastException, not inside this helper.
        return ReflectionHelpers.getField(editor, name);
    }

    /**
     * Idling first delivers any render result that was posted to the main looper, so the drawable
     * is the one the last render set.
     */
    private Bitmap preview() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) ((ImageView) editor.getView().findViewById(R.id.preview_image)).getDrawable()).getBitmap();
    }

    /**
     * Calls the slider's own listener with the value, as a user drag would report it, without
     * dispatching any touch to the bar.
     */
    private void slide(String slider, int progress) {
        SliderBar bar = field(slider);
        SliderBar.OnProgressChangeListener listener = ReflectionHelpers.getField(bar, "listener");
        listener.onProgressChanged(bar, progress);
    }

    /**
     * Down time and event time are both now and the meta state is 0, so each call is a separate
     * single-pointer event.
     */
    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about five seconds in all, and then returns
     * quietly; a render still running then shows up as a failed assertion afterwards.
     */
    private void awaitRender() throws InterruptedException {
        for (int i = 0; i < 100 && (boolean) field("refreshing"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * With the picture blurred, another picture is blurred in the background: meanwhile the
     * preview still shows the last picture, and the screen can draw it; then it shows the new one.
     */
    @Test
    public void anotherPictureWhileBlurredKeepsThePreviewDrawable() throws Exception {
        MainActivity app = Launch.start().get();
        app.onOpenTextOnImage(new LinkTarget("C01", "MRK", 1, "2"), "They carried bread, water and a lamp for the night.", "Mark 1:2");
        shadowOf(Looper.getMainLooper()).idle();
        editor = (TextOnImageFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        // Outline 50 gives a blur of 5, as the other test checks, so the picture chosen next goes
        // through the blurred path.
        slide("outlineSlider", 50);
        awaitRender();
        BackgroundListAdapter backgrounds = field("backgroundAdapter");
        BackgroundListAdapter.OnItemClickListener chooser = ReflectionHelpers.getField(backgrounds, "listener");
        // Position 2 is the third background; the listener's view argument is not needed here, so
        // it is null.
        chooser.onItemClick(null, 2);
        View image = editor.getView().findViewById(R.id.preview_image);
        // Draws the preview while the new picture is still being blurred. Math.max keeps the
        // bitmap at least 1x1, because the view may not be laid out and createBitmap rejects a
        // zero size.
        image.draw(new Canvas(Bitmap.createBitmap(Math.max(image.getWidth(), 1), Math.max(image.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        awaitRender();
        // Once the render ends, the preview holds the very bitmap object kept in renderedBitmap.
        assertSame(field("renderedBitmap"), preview());
    }

    @Test
    public void editorDrawsTheVerseOnAPictureStyledMovedAndShared() throws Exception {
        MainActivity app = Launch.start().get();
        app.onOpenTextOnImage(new LinkTarget("C01", "MRK", 1, "2"), "They carried bread, water and a lamp for the night.", "Mark 1:2");
        shadowOf(Looper.getMainLooper()).idle();
        editor = (TextOnImageFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        // The same TextStyle reference is read again after each control below, so these checks
        // rely on the editor changing this model in place.
        TextStyle style = field("textModel");
        assertTrue(style.getBackgroundPath().startsWith("backgrounds/"));
        Bitmap rendered = preview();
        assertSame(field("renderedBitmap"), rendered);
        assertTrue((int) field("renderedTextHeight") > 0);

        // another picture
        BackgroundListAdapter backgrounds = field("backgroundAdapter");
        BackgroundListAdapter.OnItemClickListener chooser = ReflectionHelpers.getField(backgrounds, "listener");
        chooser.onItemClick(null, 2);
        assertEquals("backgrounds/field.png", style.getBackgroundPath());
        // A new picture gives a new bitmap object, compared by identity against the first render.
        assertNotSame(rendered, preview());

        // the style controls
        ((View) field("boldButton")).performClick();
        ((View) field("alignLeftButton")).performClick();
        ((View) field("glowButton")).performClick();
        // Progress 90 on the font size slider gives a size of 12.
        slide("fontSizeSlider", 90);
        assertEquals(12f, style.getFontSize(), 0.01f);
        // The glow button leads to EffectType.SHADOW.
        assertTrue(style.isBold() && style.getAlignment() == Alignment.LEFT && style.getEffect() == EffectType.SHADOW);
        View picker = field("brightnessPicker");
        // A touch at the picker's bottom-right corner moves the colour away from white.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth(), picker.getHeight());
        assertNotEquals("#FFFFFF", style.getColor());
        // Shadow 75 sets brightness to 50 and marks the image as adjusted; outline 50 then sets
        // blur to 5.
        slide("shadowSlider", 75);
        assertEquals(50, style.getBrightness());
        assertTrue(style.isImageAdjusted());
        slide("outlineSlider", 50);
        assertEquals(5, style.getBlur());
        // Same wait as awaitRender; lastModel is the style the last render used, so a blur of 5
        // there shows the render ran with the new settings.
        for (int i = 0; i < 100 && (boolean) field("refreshing"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, ((TextStyle) field("lastModel")).getBlur());

        // a drag moves the text across (it fills the picture's height: it cannot go down)
        View image = editor.getView().findViewById(R.id.preview_image);
        // The drag goes from (100,100) to (140,130), 40 across and 30 down; only the left margin
        // is checked to grow.
        int left = style.getLeftMargin();
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 140, 130);
        touch(image, MotionEvent.ACTION_UP, 140, 130);
        assertTrue(style.getLeftMargin() > left);

        // shared from the toolbar; as before Android 10, through a file (the media store's file
        // descriptors need a JVM module opened that the test's JVM keeps closed)
        // the storage permission, which the manifest declares, is asked for first; once granted, the
        // share goes on
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(app).clickMenuItem(R.id.menu_share);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(request.requestedPermissions[0]));
        // The permission dialog is recorded as a started activity with the request action; the
        // following null proves nothing else, such as the share, started before the grant.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Granting in the shadow alone does not resume the share, so the activity's callback is
        // called by hand with the same request code.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The started intent wraps the share intent in EXTRA_INTENT, which carries the reference
        // as text and a JPEG type.
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mark 1:2", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", shared.getType());

        // saved from the toolbar: the picture is written and the user is told
        java.io.File saved = new java.io.File(editor.getExportFilePath(new LinkTarget("C01", "MRK", 1, "2"), "jpg"));
        shadowOf(app).clickMenuItem(R.id.menu_save);
        assertTrue(saved.length() > 0);
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
    }
}
