/*
 * Builds each account screen in code, as a centred vertical layout with the page title and any
 * buttons the subclass adds. The buttons call the activity, which must implement AccountListener.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.FragmentIdHolder;

/**
 * Stand-in for the account screens of the sign-in service (log in, sign in, sign up, change
 * password, change profile, enter password). The service is not part of this app: each screen
 * shows its page title and, where the real screen moves on to another one, a button that calls the
 * host's AccountListener for it. Each reports the id the host's title code has for it (30 to 35).
 */
public abstract class AccountFragment extends Fragment implements FragmentIdHolder {

    /**
     * The account pages the host opens for the screens.
     */
    public interface AccountListener {
        void onSignUp();

        void onSignIn();

        void onChangePassword();

        void onChangeProfile();

        void onEnterPasswordFor(String phone, String emailId);

        void onEnterPassword();
    }

    protected abstract String getPageTitle();

    /**
     * Adds the buttons that lead on to other account pages.
     */
    protected void addActions(LinearLayout page) {
    }

    protected AccountListener getAccountListener() {
        return (AccountListener) requireActivity();
    }

    protected void addAction(LinearLayout page, String label, View.OnClickListener action) {
        Button button = new Button(page.getContext());
        button.setText(label);
        button.setOnClickListener(action);
        page.addView(button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(context);
        title.setText(getPageTitle());
        page.addView(title);
        addActions(page);
        return page;
    }
}
