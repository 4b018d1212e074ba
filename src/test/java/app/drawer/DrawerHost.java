package app.drawer;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.R;

/**
 * The tests' drawer activity (MainActivity does not exist yet): the drawer layout as its content,
 * the library as its session; it counts the access gate's later successes.
 */
public class DrawerHost extends BaseDrawerActivity {
    static final String DEVICE_ID = "1a2b3c4d5e6f7a8b";

    private View contentView;
    int resets;

    /**
     * Sets the device's id and the access mode of the sample library, then starts a host.
     */
    static DrawerHost start(LockMode mode) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        ((AppContext) RuntimeEnvironment.getApplication()).getSettings().getProjectConfig().setAccessMode(mode);
        return Robolectric.buildActivity(DrawerHost.class).setup().get();
    }

    ProjectConfig project() {
        return getProjectConfig();
    }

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

    @Override
    protected void onTransactionReset() {
        resets++;
    }
}
