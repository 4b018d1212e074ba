/*
 * Starts the app from its launcher, taps through the contents list to the book viewer, then prints
 * and asserts what the screen shows. Each helper reads one part of the activity: the list's items
 * from its adapter, the toolbar's title from its visible text views, and the current page's web
 * view through the pager. Other helpers read the drawer's visible items and make a drawn picture
 * of the decor view. Native graphics mode makes drawing fill real pixels, which the colour count
 * relies on.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.views.ReaderView;

/**
 * Starts the app as its launcher does, on the sample (mvn -q test -Dtest=StartApp): it opens on
 * the contents screen; a tap on the first entry, and on the first entry under it, opens the start
 * book. It prints what the screen shows (the toolbar's title, the page's text, the drawer's items)
 * and saves a picture of the window in target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void startAndOpenTheStartBook() throws IOException {
        MainActivity app = Launch.start().get();
        ListView contents = (ListView) shown(app).getView();
        System.out.println("Contents: " + items(contents));
        assertEquals("[Stories, A short letter, Songs]", items(contents).toString());

        // Both taps go to the same ListView object, so the second relies on that list being
        // refilled with the first entry's children.
        tap(contents, 0);
        tap(contents, 0);

        // The book viewer is recognised by its fragment tag, not its class.
        assertEquals("BookViewer", shown(app).getTag());
        String title = title(app);
        String text = text(page(shown(app)));
        List<String> drawer = drawer(app);
        System.out.println("Title: " + title);
        System.out.println("Page: " + text);
        System.out.println("Drawer: " + drawer);
        assertEquals("Mark 1", title);
        assertTrue(text.contains("Early in the morning the travellers left the village by the river."));
        assertTrue(drawer.contains("Settings"));

        // The path is relative to the working directory, so the picture lands in target only when
        // the test runs from the project folder.
        File picture = new File("target", "start-app.png");
        int colours = screenshot(app.getWindow().getDecorView(), picture);
        System.out.println("Screenshot: " + picture + " (" + colours + " colours)");
        // More than two distinct colours shows that something besides a plain background was
        // drawn.
        assertTrue(colours > 2);
    }

    private static Fragment shown(MainActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf gives each item's toString, so a null item is listed as "null".
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void tap(ListView list, int position) {
        // getChildAt returns a laid-out child and may be null for a row not laid out; the idle
        // lets the fragment change from the click happen before the next step.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The book and chapter the toolbar shows: its visible title views.
     */
    private static String title(MainActivity app) {
        ViewGroup layout = app.findViewById(R.id.toolbar_title_layout);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                parts.add(((TextView) view).getText().toString());
            }
        }
        // Visible parts are joined by single spaces in child order, so a book view with "Mark" and
        // a chapter view with "1" give "Mark 1".
        return String.join(" ", parts);
    }

    /**
     * The web view of the page the viewer's pager is at.
     */
    private static ReaderView page(Fragment viewer) {
        ViewPager pager = TestHost.find(viewer.getView(), ViewPager.class);
        // The fragment for the pager's current position is obtained from its adapter, and its web
        // view is taken as the first child of R.id.page_container.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (ReaderView) ((ViewGroup) page.getView().findViewById(R.id.page_container)).getChildAt(0);
    }

    /**
     * The page's text: its HTML without scripts, styles and tags.
     */
    private static String text(ReaderView view) {
        // Only the data last passed to loadDataWithBaseURL is read, so a page loaded by URL would
        // not show here.
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // (?s) lets dot match line breaks for all three alternatives, and the lazy .*? stops at
        // the first closing tag; "<head><style>x</style></head><p>A</p>" is matched at <head
        // through </head>, leaving "<p>A</p>".
        String body = html.replaceAll("(?s)<script.*?</script>|<style.*?</style>|<head.*?</head>", "");
        // fromHtml drops the remaining tags and decodes entities; runs of whitespace become one
        // space so a sentence can be matched whole.
        return Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT).toString().replaceAll("\\s+", " ").trim();
    }

    private static List<String> drawer(MainActivity app) {
        Menu menu = ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so the list holds only what a user would see.
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i).getTitle().toString());
            }
        }
        return items;
    }

    /**
     * Draws the window into a picture, saves it as PNG and returns how many colours it has.
     */
    private static int screenshot(View window, File file) throws IOException {
        // The bitmap takes the window's current size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Set<Integer> colours = new HashSet<>();
        // Every pixel's ARGB value goes into a set, so the count is of distinct colours and the
        // loop costs width times height.
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                colours.add(picture.getPixel(x, y));
            }
        }
        return colours.size();
    }
}
