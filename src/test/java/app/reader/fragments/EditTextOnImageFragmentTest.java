package app.reader.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;
import app.reader.R;

@RunWith(RobolectricTestRunner.class)
public class EditTextOnImageFragmentTest {

    @Test
    public void theTextAndReferenceAreEditedInTheirFields() {
        EditTextOnImageFragment fragment = TestHost.show(EditTextOnImageFragment.newInstance("In the beginning", "Mark 1:1"));
        assertEquals("Mark 1:1", fragment.getReferenceText());

        ((EditText) fragment.requireView().findViewById(R.id.edit_text)).setText("The beginning of the good news");

        assertEquals("The beginning of the good news", fragment.getText());
        assertEquals(77, fragment.getFragmentId());
    }
}
