package app.drawer;

import android.os.Bundle;
import android.view.View;

import app.reader.R;

/**
 * The drawer activity of TextOnImageFragmentTest's host (to go once that test starts from
 * MainActivity): the drawer layout as its content, the library as its session.
 */
public class DrawerHost extends BaseDrawerActivity {

    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setSession(getAppContext().getBibleReader());
        ensureContentView();
        setupDrawer(R.id.drawer_layout, R.id.nav_view);
    }

    @Override
    public View getContentView() {
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        }
        return contentView;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.content_frame;
    }
}
