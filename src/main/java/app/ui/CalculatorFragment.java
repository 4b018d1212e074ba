/*
 * Runs a small on-screen calculator: button presses edit an expression string in the input view,
 * and most edits call updateResult to re-evaluate it into the gray result view. Digit, point and
 * operator presses append to the input under rules that keep it well formed, such as one point per
 * number and no doubled operators. Equals hands the current expression to the SettingsListener,
 * then moves the result into the input so calculation can continue. Text sizes are set at creation
 * and again on configuration changes, larger on large screens. Every view field is set in
 * onCreateView, which must run before any handler or size update.
 */
package app.ui;

import app.reader.R;
import app.util.ExpressionUtils;
import app.util.StringUtils;
import app.util.UnitUtils;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CalculatorFragment extends BaseFragment {
    private LinearLayout calcPad;
    /**
     * Optional; notifyListener skips it when unset.
     */
    private SettingsListener listener;
    private TextView inputView;
    /**
     * Holds the last evaluation, or is empty when the input has no operator.
     */
    private TextView resultView;

    public static CalculatorFragment newInstance()
    {
        return new CalculatorFragment();
    }

    public interface SettingsListener {
        /**
         * Receives the raw input expression when equals is pressed, before the result replaces it.
         */
        void onDisplayText(String strText);
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public int getFragmentId()
    {
        return 5;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies sizes because a configuration change can change whether the large-screen sizes
        // apply.
        applyTextSizes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View mainView = inflater.inflate(R.layout.fragment_calculator, container, false);

        calcPad = mainView.findViewById(R.id.calc_keypad);

        mainView.findViewById(R.id.calc_container).setBackgroundColor
                (UnitUtils.parseColor("#f0f0f0", Color.WHITE));

        inputView = mainView.findViewById(R.id.calc_input);
        Typeface typeface = inputView.getTypeface();
        inputView.setTypeface(typeface, Typeface.BOLD);
        inputView.setTextColor(Color.BLACK);
        inputView.setText("");
        // setLayoutDirection exists only from API 17; forcing left-to-right keeps expressions in
        // order under right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            inputView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        resultView = mainView.findViewById(R.id.calc_result);
        resultView.setTextColor(Color.GRAY);
        resultView.setText("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            resultView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        applyDividerColor();

        mainView.findViewById(R.id.calc_panel).setBackgroundColor(UnitUtils.parseColor
                ("#d5d5d5", Color.WHITE));

        // Each digit button's tag supplies the digit text it appends.
        bindDigitButton(R.id.calc_button_1);
        bindDigitButton(R.id.calc_button_2);
        bindDigitButton(R.id.calc_button_3);
        bindDigitButton(R.id.calc_button_4);
        bindDigitButton(R.id.calc_button_5);
        bindDigitButton(R.id.calc_button_6);
        bindDigitButton(R.id.calc_button_7);
        bindDigitButton(R.id.calc_button_8);
        bindDigitButton(R.id.calc_button_9);
        bindDigitButton(R.id.calc_button_0);

        // These symbols are the operators that readInputText holds and that the point handler
        // searches for.
        bindOperatorButton(R.id.calc_button_multiply, "\u00D7");
        bindOperatorButton(R.id.calc_button_divide, "\u00F7");
        bindOperatorButton(R.id.calc_button_plus, "+");
        bindOperatorButton(R.id.calc_button_minus, "\u2212");

        Button pointBtn = mainView.findViewById(R.id.calc_button_point);
        pointBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String txtIn = readInputText();
                // Only one point is allowed per number, so "1.5.2" is never produced.
                String lastNum = txtIn.substring(Math.max(
                        Math.max(txtIn.lastIndexOf('+'), txtIn.lastIndexOf('\u2212')),
                        Math.max(txtIn.lastIndexOf('\u00D7'), txtIn.lastIndexOf('\u00F7'))) + 1);
                // Traced: for "12×3.4" the last operator '×' is at index 2, so lastNum is "3.4"
                // and the press is ignored; for "12×3" lastNum is "3" and a point is appended.
                if (!lastNum.contains(".")) {
                    txtIn += ".";
                    inputView.setText(txtIn);
                    updateResult();
                }
            }
        });

        Button clearBtn = mainView.findViewById(R.id.calc_button_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears both views directly rather than through updateResult, leaving nothing to
                // evaluate.
                inputView.setText("");
                resultView.setText("");
            }
        });

        ImageButton deleteBtn = mainView.findViewById(R.id.calc_button_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String txtIn = readInputText();
                if (StringUtils.isNotEmpty(txtIn))
                {
                    // Drops one character, an operator or digit alike, and recomputes so the
                    // result follows the shortened expression.
                    txtIn = txtIn.substring(0, txtIn.length() - 1);
                    inputView.setText(txtIn);
                    updateResult();
                }
            }
        });

        Button enterBtn = mainView.findViewById(R.id.calc_button_equals);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Notifies first so the listener receives the expression, not the result that
                // replaces it below.
                notifyListener();
                String result = resultView.getText().toString();
                // With no result (no operator yet, or evaluation failed) the input stays as typed.
                if (StringUtils.isNotEmpty(result)) {
                    inputView.setText(result);
                    resultView.setText("");
                }
            }
        });

        applyTextSizes();
        // Runs once on creation so the result view matches the empty input.
        updateResult();
        return mainView;
    }

    private void bindDigitButton(int resId) {
        Button btn = calcPad.findViewById(resId);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button)view;
                String txtIn = (String)btn.getTag();
                // Appends the tag to the current input without any check, so leading zeros such as
                // "007" are kept.
                txtIn = readInputText() + txtIn;
                inputView.setText(txtIn);
                updateResult();
            }
        });
    }

    private void bindOperatorButton(int resId, String symbol) {
        Button btn = calcPad.findViewById(resId);
        btn.setText(symbol);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button)view;
                String txtIn = readInputText();
                String newTxt = btn.getText().toString();
                // Rules traced: "5" plus × gives "5×"; "5×" plus − gives "5×−" for a negative
                // operand; "5−" plus − is ignored; "5×" plus + is ignored rather than replacing ×;
                // on empty input only − is accepted, starting a negative number.
                if (StringUtils.isNotEmpty(txtIn)) {
                    String sOperator = txtIn.substring(txtIn.length() - 1);
                    boolean operatorLast = ExpressionUtils.endsWithOperator(txtIn);
                    if (operatorLast) {
                        if (ExpressionUtils.isMinusSign(newTxt) && !ExpressionUtils.isMinusSign(sOperator))
                            txtIn += newTxt;
                    } else
                        txtIn += newTxt;
                } else {
                    if (ExpressionUtils.isMinusSign(newTxt))
                        txtIn = newTxt;
                }
                // Does not call updateResult, so the shown result stays that of the operand before
                // this operator.
                inputView.setText(txtIn);
            }
        });
    }

    private void applyTextSizes() {
        // Large screens get 40sp input with 30sp result and keys; other screens get 30sp input
        // with 20sp result and keys.
        int inputSize = isLargeScreen() ? 40 : 30;
        setButtonTextSize(R.id.calc_input, inputSize);

        int resultSize = isLargeScreen() ? 30 : 20;
        setButtonTextSize(R.id.calc_result, resultSize);

        int numberSize = isLargeScreen() ? 30 : 20;

        setButtonTextSize(R.id.calc_button_1, numberSize);
        setButtonTextSize(R.id.calc_button_2, numberSize);
        setButtonTextSize(R.id.calc_button_3, numberSize);
        setButtonTextSize(R.id.calc_button_4, numberSize);
        setButtonTextSize(R.id.calc_button_5, numberSize);
        setButtonTextSize(R.id.calc_button_6, numberSize);
        setButtonTextSize(R.id.calc_button_7, numberSize);
        setButtonTextSize(R.id.calc_button_8, numberSize);
        setButtonTextSize(R.id.calc_button_9, numberSize);
        setButtonTextSize(R.id.calc_button_0, numberSize);

        setButtonTextSize(R.id.calc_button_multiply, numberSize);
        setButtonTextSize(R.id.calc_button_divide, numberSize);
        setButtonTextSize(R.id.calc_button_plus, numberSize);
        setButtonTextSize(R.id.calc_button_minus, numberSize);

        setButtonTextSize(R.id.calc_button_clear, numberSize);
        setButtonTextSize(R.id.calc_button_equals, numberSize);
        setButtonTextSize(R.id.calc_button_point, numberSize);
    }

    private void setButtonTextSize(int resId, int size) {
        // Looks ids up under calcPad and skips any it cannot find, so an id outside the keypad is
        // left at its layout size.
        TextView textView = calcPad.findViewById(resId);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    private void notifyListener() {

        String txtIn = readInputText();
        if (StringUtils.isNotEmpty(txtIn))
        {
            // Empty input is never sent, so pressing equals on a blank calculator notifies
            // nothing.
            if (listener != null)
                listener.onDisplayText(txtIn);
        }
    }

    private void updateResult() {
        String txtIn = readInputText();
        // An expression with no operator is just a number, so the result view is blanked instead
        // of echoing it.
        if (ExpressionUtils.hasOperator(txtIn)) {
            if (ExpressionUtils.endsWithOperator(txtIn))
                txtIn = txtIn.substring(0, txtIn.length() - 1);
            if (StringUtils.isNotEmpty(txtIn)) {
                try {
                    double z = ExpressionUtils.evaluate(txtIn);
                    // Formats with up to eight fraction digits and US symbols, so the point is
                    // always '.': 15.0 shows as "15" and 0.1234567891 as "0.12345679".
                    String txtZ = new DecimalFormat("#0.########",
                            DecimalFormatSymbols.getInstance(Locale.US)).format(z);
                    // A failed evaluation is caught below and leaves the previous result on
                    // screen.
                    resultView.setText(txtZ);
                } catch (Exception ex) {
                }
            }
        }
        else
            resultView.setText("");
    }

    private void applyDividerColor()
    {
        String col1 = "#b0b0b0";
        String col2 = "#d5d5d5";
        View viewDivider = calcPad.findViewById(R.id.calc_divider);
        if (viewDivider != null) {
            // UnitUtils chooses between the darker and lighter gray; a layout without the divider
            // is skipped.
            int divColor = UnitUtils.pickThemeColor(col1, col2);
            UnitUtils.applyColor(viewDivider, divColor);
        }
    }

    private String readInputText() {
        // Every handler reads the expression from here, so the input view's text is the
        // calculator's only state.
        return inputView.getText().toString();
    }
}
