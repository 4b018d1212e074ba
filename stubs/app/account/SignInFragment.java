package app.account;

import android.widget.LinearLayout;

/**
 * Stand-in for the sign-in service's sign-in page: it leads on to entering the password.
 */
public class SignInFragment extends AccountFragment {

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public int getFragmentId() {
        return 32;
    }

    @Override
    protected String getPageTitle() {
        return "Sign in";
    }

    @Override
    protected void addActions(LinearLayout page) {
        addAction(page, "Next", v -> getAccountListener().onEnterPassword());
    }
}
