package app.account;

import android.os.Bundle;

/**
 * Stand-in for the sign-in service's enter-password page (mode 1: for the given phone or email,
 * mode 2: the signed-in user's); it shows its title and the account it is for.
 */
public class PasswordFragment extends AccountFragment {

    public static PasswordFragment newInstance(int mode, String phone, String emailId) {
        PasswordFragment fragment = new PasswordFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("phone", phone);
        args.putString("email", emailId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getFragmentId() {
        return 35;
    }

    @Override
    protected String getPageTitle() {
        Bundle args = requireArguments();
        String account = args.getInt("mode") == 1
                ? (args.getString("phone") != null ? args.getString("phone") : args.getString("email"))
                : null;
        return account != null ? "Enter password: " + account : "Enter password";
    }
}
