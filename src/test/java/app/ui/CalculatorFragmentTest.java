/*
 * Checks the calculator that the gate shows in calculator mode, by clicking its buttons and
 * reading its input and result views, and checks ExpressionUtils directly. The input shows × and ÷
 * and the minus sign U+2212, while a negative result is shown with an ASCII hyphen. Results that
 * are whole numbers show no decimal part, as 1.5 plus 2.5 giving "4" shows.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.util.ExpressionUtils;

/**
 * The calculator the gate shows at start in calculator mode: its input rules and result. That
 * its code opens the app is LaunchTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorFragmentTest {

    private CalculatorFragment calculator;

    /**
     * Clicks each button in turn, so a sequence of ids behaves like a sequence of taps.
     */
    private void press(int... ids) {
        for (int id : ids) {
            calculator.requireView().findViewById(id).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) calculator.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void typesAnExpressionAndShowsItsResult() {
        ProjectConfig project = ((ReaderApp) RuntimeEnvironment.getApplication()).getSettings().getProjectConfig();
        project.setAccessMode(LockMode.CALCULATOR);
        // Sets a calculator code before launch. What that code opens is not checked here.
        project.getPreferences().put("calc-code", "12+30");
        MainActivity app = Launch.start().get();
        calculator = (CalculatorFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");

        // Only a minus may start the input.
        press(R.id.calc_button_plus, R.id.calc_button_1, R.id.calc_button_2, R.id.calc_button_multiply, R.id.calc_button_3);
        // The leading plus was ignored, so the input starts at "12".
        assertEquals("12\u00D73", text(R.id.calc_input));
        assertEquals("36", text(R.id.calc_result));
        press(R.id.calc_button_point, R.id.calc_button_5);
        // 12 × 3.5 = 42.
        assertEquals("42", text(R.id.calc_result));
        press(R.id.calc_button_delete, R.id.calc_button_point);
        // Delete removed the 5 but not the point. A trailing point still evaluates, so 12 × 3.
        // gives 36.
        assertEquals("12\u00D73.", text(R.id.calc_input));
        assertEquals("36", text(R.id.calc_result));

        press(R.id.calc_button_equals);
        assertEquals("36", text(R.id.calc_input));
        // Equals moves the result into the input and clears the result line, so the next operator
        // continues from 36.
        assertEquals("", text(R.id.calc_result));

        // After an operator only a minus may follow, once.
        press(R.id.calc_button_divide, R.id.calc_button_plus, R.id.calc_button_minus, R.id.calc_button_minus, R.id.calc_button_4);
        // The plus after ÷ and the second minus were both dropped: 36 ÷ −4 = −9.
        assertEquals("36\u00F7\u22124", text(R.id.calc_input));
        assertEquals("-9", text(R.id.calc_result));

        press(R.id.calc_button_clear);
        assertEquals("", text(R.id.calc_input));
        assertEquals("", text(R.id.calc_result));

        // Each number may have its own point.
        press(R.id.calc_button_1, R.id.calc_button_point, R.id.calc_button_5, R.id.calc_button_plus,
                R.id.calc_button_2, R.id.calc_button_point, R.id.calc_button_5);
        // The second number took its own point after the plus: 1.5 + 2.5 = 4.
        assertEquals("4", text(R.id.calc_result));
    }

    @Test
    public void expressionsRule() {
        // Multiplication binds tighter: 2 + (3 × 4) = 14.
        assertEquals(14.0, ExpressionUtils.evaluate("2+3\u00D74"), 0);
        // −9 − (2 ÷ −0.2) = −9 + 10 = 1, with a small tolerance for floating-point division.
        assertEquals(1.0, ExpressionUtils.evaluate("-9\u22122\u00F7\u22120.2"), 1e-9);
        // A leading minus is the sign of the number.
        assertFalse(ExpressionUtils.hasOperator("\u22125"));
        // A trailing operator has no right-hand number, so evaluate rejects it.
        assertThrows(IllegalArgumentException.class, () -> ExpressionUtils.evaluate("2\u00D7"));
    }
}
