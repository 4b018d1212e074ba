/*
 * Pager over a fixed list of prebuilt page views. instantiateItem adds a page's view to the
 * container and returns that view as the page key. isViewFromObject matches the key by identity,
 * and destroyItem detaches the view again.
 */
package app.songs;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<PageItem> pages;

    // Constructors/initialization

    public ViewPagerAdapter(List<PageItem> pages) {
        this.pages = pages;
    }

    // Inherited methods

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same view instance returns each time its page is shown. It must have been removed by
        // destroyItem first, since Android throws IllegalStateException when adding a view that
        // already has a parent.
        View v = pages.get(position).getView();
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
