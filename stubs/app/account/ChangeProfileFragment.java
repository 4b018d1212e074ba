/*
 * Shows the title and one button calling onChangePassword.
 */
package app.account;

import android.widget.LinearLayout;

/**
 * Stand-in for the sign-in service's profile page: it leads on to changing the password.
 */
public class ChangeProfileFragment extends AccountFragment {

    public static ChangeProfileFragment newInstance() {
        return new ChangeProfileFragment();
    }

    @Override
    public int getFragmentId() {
        return 34;
    }

    @Override
    protected String getPageTitle() {
        return "Change profile";
    }

    @Override
    protected void addActions(LinearLayout page) {
        addAction(page, "Change password", v -> getAccountListener().onChangePassword());
    }
}
