/*
 * Turns the given times into a RadioGroup with one button per time, each tagged with its Timepoint
 * and labelled with a 24-hour or 12-hour pattern. The checked-change listener copies the checked
 * button's tag into selected, and getHours and getMinutes read it. So setTimes must have checked a
 * button before either getter is called.
 */
package com.gartevia.studios.painaway.CustomTimePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The time choice of mTimePickerDialog: one radio button per selectable time, earliest first,
 * holding the time that is checked.
 */
public class mRadialPickerLayout extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    /**
     * Null until a button is checked; the getters dereference it.
     */
    private Timepoint selected;

    public mRadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    /**
     * Lists the times and checks the one at hourOfDay:minute, or the earliest when none matches.
     */
    public void setTimes(Timepoint[] times, int hourOfDay, int minute, boolean is24HourMode) {
        // Sorted on a copy, so the caller's array keeps its order.
        Timepoint[] sorted = times.clone();
        Arrays.sort(sorted);
        SimpleDateFormat format = new SimpleDateFormat(is24HourMode ? "HH:mm" : "h:mm a", LocaleHelper.getDefault());
        Calendar cal = Calendar.getInstance();

        removeAllViews();
        for (Timepoint time : sorted) {
            RadioButton button = new RadioButton(getContext());
            // A generated id lets check() and findViewById find each dynamically added button.
            button.setId(View.generateViewId());
            button.setTag(time);
            // Only hour and minute are changed on today's calendar, since the label shows nothing
            // else.
            cal.set(Calendar.HOUR_OF_DAY, time.getHour());
            cal.set(Calendar.MINUTE, time.getMinute());
            button.setText(format.format(cal.getTime()));
            addView(button);

            // For example, times 10:00, 9:30, 11:00 with 11:00 requested: 9:30 is sorted first and
            // checked because nothing is checked yet, then 11:00 matches and replaces it; with no
            // match 9:30 stays.
            if (getCheckedRadioButtonId() == -1 || (time.getHour() == hourOfDay && time.getMinute() == minute))
                check(button.getId());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each check, including those made by setTimes, updates selected.
        selected = (Timepoint) findViewById(checkedId).getTag();
    }

    public int getHours() {
        return selected.getHour();
    }

    public int getMinutes() {
        return selected.getMinute();
    }
}
