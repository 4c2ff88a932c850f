/*
 * Drives the time picker dialog through its three modes on a bare activity and checks what reaches
 * its listener. The show helper builds each dialog with the same client name, a null image and
 * three selectable times, then returns the dialog's view. The test inspects that view and presses
 * OK or Cancel. Each listener callback appends one string to calls, so the final list holds the
 * confirmed results in order.
 */
package com.gartevia.studios.painaway.CustomTimePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.R;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class mTimePickerDialogTest {

    /**
     * Shared by every dialog in the test, so a missing or extra callback changes the list compared
     * at the end.
     */
    private final List<String> calls = new ArrayList<>();
    private final mTimePickerDialog.OnInfoSetListener listener = new mTimePickerDialog.OnInfoSetListener() {
        // Seconds are appended as given, so 14:15 with no seconds is recorded as 14:15:0.
        public void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int second) { calls.add(hourOfDay + ":" + minute + ":" + second); }
        public void onNotesSet(String notes) { calls.add("notes " + notes); }
        public void onClientCodeSet(String clientCode) { calls.add("code " + clientCode); }
    };

    @Test
    public void eachModeAsksForItsValueAndCancelCallsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Mode 1 shows the picker and hides the text field. The null image falls back to the
        // default avatar drawable.
        View time = show(activity, 1);
        mRadialPickerLayout picker = time.findViewById(R.id.time_picker);
        assertEquals(View.GONE, time.findViewById(R.id.info_text).getVisibility());
        assertEquals("Mei Tanaka", ((TextView) time.findViewById(R.id.info_name)).getText().toString());
        assertEquals(R.drawable.default_avatar, shadowOf(((ImageView) time.findViewById(R.id.info_image)).getDrawable()).getCreatedFromResId());
        // There is one radio button per selectable time. The times are passed as 14:15, 14:30,
        // 14:00, yet the first button reads 2:00 PM and is checked. So the buttons are in time
        // order and the initial 14:00 is preselected. Child 1 is therefore 2:15 PM, which OK
        // reports as 14:15:0.
        assertEquals(3, picker.getChildCount());
        assertEquals("2:00 PM", ((RadioButton) picker.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) picker.getChildAt(0)).isChecked());
        picker.getChildAt(1).performClick();
        time.findViewById(R.id.ok).performClick();

        View notes = show(activity, 0);
        assertEquals(View.GONE, notes.findViewById(R.id.time_picker).getVisibility());
        assertEquals(activity.getString(R.string.timepicker_notes_hint), ((EditText) notes.findViewById(R.id.info_text)).getHint().toString());
        ((EditText) notes.findViewById(R.id.info_text)).setText("No room that day");
        notes.findViewById(R.id.ok).performClick();

        View code = show(activity, 2);
        assertEquals(activity.getString(R.string.timepicker_client_code_hint), ((EditText) code.findViewById(R.id.info_text)).getHint().toString());
        ((EditText) code.findViewById(R.id.info_text)).setText("PA-042");
        code.findViewById(R.id.ok).performClick();

        // Text typed before Cancel must not reach the listener, so only three entries are
        // expected.
        View cancelled = show(activity, 2);
        ((EditText) cancelled.findViewById(R.id.info_text)).setText("PA-999");
        cancelled.findViewById(R.id.cancel).performClick();
        AppRunner.idle();

        assertEquals(List.of("14:15:0", "notes No room that day", "code PA-042"), calls);
        // No fragment under the tag is left, so OK and Cancel both dismiss the dialog that show
        // added.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
    }

    private View show(Activity activity, int mode) {
        // Starts at 14:00 with the 12-hour flag off, which gives labels such as 2:00 PM. Only the
        // mode changes between calls.
        mTimePickerDialog dialog = mTimePickerDialog.newInstance(listener, 14, 0, false, mode);
        dialog.setSelectableTimes(new Timepoint[]{new Timepoint(14, 15), new Timepoint(14, 30), new Timepoint(14, 0)});
        dialog.setClientName("Mei Tanaka");
        dialog.setClientImage(null);
        dialog.setOkText("OK");
        dialog.setCancelText("Cancel");
        dialog.show(activity.getFragmentManager(), "dialog");
        AppRunner.idle();
        // Read after AppRunner.idle so the shown dialog has a view to return.
        return dialog.getView();
    }
}
