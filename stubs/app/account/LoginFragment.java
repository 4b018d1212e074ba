/*
 * Shows the title and buttons calling onSignIn and onSignUp.
 */
package app.account;

import android.widget.LinearLayout;

/**
 * Stand-in for the sign-in service's login page: it leads on to sign in and sign up.
 */
public class LoginFragment extends AccountFragment {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public int getFragmentId() {
        return 30;
    }

    @Override
    protected String getPageTitle() {
        return "Login";
    }

    @Override
    protected void addActions(LinearLayout page) {
        addAction(page, "Sign in", v -> getAccountListener().onSignIn());
        addAction(page, "Sign up", v -> getAccountListener().onSignUp());
    }
}
