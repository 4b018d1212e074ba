/*
 * Builds and shows popup windows over an activity and keeps at most one open: show dismisses any
 * open popup before creating the next, and every popup reports its closing to the listener. The
 * constructor casts the activity to Listener, so an activity that does not implement it fails with
 * a ClassCastException at construction. showMenu turns MenuItems into a vertical list of rows and
 * passes it to show. actionBarHeight, set by the caller, offsets popups shown without an anchor.
 */
package app.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.menus.MenuItems;
import app.util.UnitUtils;

/**
 * Shows popups over the activity, one at a time: menus of items with icons. The activity must
 * implement Listener: it is told which item was chosen and when a popup closes.
 */
public class PopupBuilder {
    protected final Activity activity;
    private final Listener listener;
    private PopupWindow popup;
    private int actionBarHeight;

    public PopupBuilder(Activity activity) {
        this.activity = activity;
        this.listener = (Listener) activity;
    }

    public void setActionBarHeight(int actionBarHeight) {
        this.actionBarHeight = actionBarHeight;
    }

    public boolean isShowing() {
        // False before any popup has been shown, since popup is still null.
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * The items as a list; a tap closes the menu and gives the item's id to the listener. Without
     * an anchor the menu shows at the top end of the window, below the action bar.
     */
    public void showMenu(MenuItems items, int yOffset, View anchor) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // 12 dp is converted to pixels once and reused for the icon gap and the row padding; the
        // end padding is doubled.
        int padding = UnitUtils.dpToPx(activity, 12);
        for (final MenuItems.Item item : items) {
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The icon goes on the start side, so in a right-to-left layout it appears on the
            // right.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconId(), 0, 0, 0);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(padding, padding, padding * 2, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is dismissed before the id is passed on, so the listener handles
                    // the choice with no popup showing.
                    dismiss();
                    listener.onPopupMenuItemSelected(item.getId());
                }
            });
            list.addView(row);
        }
        show(list, ViewGroup.LayoutParams.WRAP_CONTENT, yOffset, anchor);
    }

    /**
     * Replaces any popup shown; closing it tells the listener.
     */
    protected void show(View content, int width, int yOffset, View anchor) {
        // Dismissing the previous popup runs its dismiss listener, so the listener hears
        // onPopupClosed for the old popup before the new one opens.
        dismiss();
        // The last argument makes the popup focusable, so it takes input focus while it is shown.
        popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onPopupClosed();
            }
        });
        if (anchor != null) {
            // yOffset moves the menu down from the anchor's bottom edge; without an anchor, it is
            // added to the action bar height measured from the top of the window.
            popup.showAsDropDown(anchor, 0, yOffset);
        } else {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, 0,
                    actionBarHeight + yOffset);
        }
    }

    public interface Listener {
        void onPopupMenuItemSelected(int itemId);

        void onPopupClosed();
    }
}
