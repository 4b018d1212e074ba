package app.account;

/**
 * Stand-in for the sign-in service's sign-up page; it shows its title only.
 */
public class SignUpFragment extends AccountFragment {

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public int getFragmentId() {
        return 31;
    }

    @Override
    protected String getPageTitle() {
        return "Sign up";
    }
}
