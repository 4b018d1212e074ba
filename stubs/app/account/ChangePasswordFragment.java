/*
 * Shows the "Change password" title, with no buttons.
 */
package app.account;

/**
 * Stand-in for the sign-in service's change-password page; it shows its title only.
 */
public class ChangePasswordFragment extends AccountFragment {

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public int getFragmentId() {
        return 33;
    }

    @Override
    protected String getPageTitle() {
        return "Change password";
    }
}
