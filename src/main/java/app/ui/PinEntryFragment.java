/*
 * Shows a prompt, a numeric password field and an OK button, all built in code, and checks the
 * entered digits against the PIN in the project config. On a match, the host activity, which must
 * implement PinListener, is given the purpose stored by newInstance. Otherwise the field is
 * cleared and marked with an error.
 */
package app.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Asks for the PIN of the app's security settings before the screen it guards (purpose 1: the
 * admin's screens, 2: the settings); the right PIN is handed to the host, a wrong one is refused.
 */
public class PinEntryFragment extends BaseFragment {

    public interface PinListener {
        void onPinAccepted(int purpose);
    }

    public static PinEntryFragment newInstance(int purpose) {
        PinEntryFragment fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the purpose survives recreation and can still be read when
        // the PIN is accepted.
        args.putInt("purpose", purpose);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        TextView prompt = new TextView(inflater.getContext());
        prompt.setText(localize("Security_Enter_PIN"));
        final EditText input = new EditText(inflater.getContext());
        // Number input with the password variation shows a digit keypad and hides the typed
        // digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(inflater.getContext());
        ok.setText(localize("Button_OK"));
        ok.setOnClickListener(v -> checkPin(input));
        page.addView(prompt);
        page.addView(input);
        page.addView(ok);
        return page;
    }

    private void checkPin(EditText input) {
        String pin = getBuildSettings().getAppState().getProjectConfig().getPin();
        // An exact text match with no trimming. A null stored PIN never matches, so every entry is
        // then refused.
        if (input.getText().toString().equals(pin)) {
            ((PinListener) requireActivity()).onPinAccepted(requireArguments().getInt("purpose"));
        } else {
            input.setText("");
            input.setError(localize("Security_PIN_Incorrect"));
        }
    }
}
