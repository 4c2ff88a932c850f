/*
 * Shows a booking calendar where staff-closed days are disabled, keeps a selected day with a
 * notice beneath it, and opens the schedule screen for that day. Closed days and days without
 * Japanese service are read from stored app data. When the closed-day list is empty, a fetch is
 * started and the loading state is shown. Three broadcast receivers, active between onResume and
 * onPause, switch the loading state and rebuild both day lists when the staff schedule changes.
 * The selection field carries the chosen day across these rebuilds, and the date listener,
 * closed-day handling and notice text all read it.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Pull-to-refresh starts the same two fetches that an empty closed-day list triggers, then shows
 * the loading state until a broadcast ends it.
 */
public class CalendarFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MaterialCalendarView calendar;
    private List<CalendarDay> noJapDates;
    private List<CalendarDay> closedDates;
    /**
     * Day the notice text and the restored selection are based on; it survives clearSelection in
     * updateClosedDays so the choice can be re-applied after the decorators are rebuilt.
     */
    private CalendarDay selection;

    /**
     * Earliest selectable day, set once in setUpCalendar; despite the name it is today unless the
     * hour check there moves it forward.
     */
    private Calendar tomorrow;


    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    public CalendarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner is started inside post so the call runs after the layout has been attached
        // and measured. setUpCalendar must run before the two update calls, because they read
        // calendar and tomorrow.
        swipeRefreshLayout = view.findViewById(R.id.swipeCalendar);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        setUpCalendar();
        updateClosedDays();
        updateNoJapaneseDays();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier onCreateView is detached from its old parent before a new
        // layout is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_calendar, container, false);
        } catch (InflateException e) {
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Each receiver registered here is unregistered in onPause, so the three always come
            // and go in pairs with the visible lifecycle.
            getActivity().registerReceiver(fetchingConfigReceiver, new IntentFilter("fetchingConfig"));
            getActivity().registerReceiver(staffScheduleReceiver, new IntentFilter("staffScheduleUpdated"));
            getActivity().registerReceiver(noNewConfigReceiver, new IntentFilter("noNewConfig"));
        }
        setCalendarIsLoading();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            getActivity().unregisterReceiver(fetchingConfigReceiver);
            getActivity().unregisterReceiver(staffScheduleReceiver);
            getActivity().unregisterReceiver(noNewConfigReceiver);
        }
    }

    /**
     * Fired after a staff schedule update: both day lists are rebuilt from stored data before the
     * loading state is cleared, so the notice already reflects the new lists.
     */
    private final BroadcastReceiver staffScheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClosedDays();
            updateNoJapaneseDays();
            setCalendarFinishedLoading();
        }
    };

    private final BroadcastReceiver fetchingConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCalendarIsLoading();
        }
    };

    private final BroadcastReceiver noNewConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCalendarFinishedLoading();
        }
    };

    /**
     * Spinner and overlay are shown together; the isRefreshing check avoids restarting a spinner
     * that is already running.
     */
    private void setCalendarIsLoading() {
        if (!swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(true);
        view.findViewById(R.id.calendarLoading).setVisibility(View.VISIBLE);
    }

    private void setCalendarFinishedLoading() {
        // The overlay is hidden only inside this branch, so it is cleared together with a running
        // spinner.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            view.findViewById(R.id.calendarLoading).setVisibility(View.GONE);
        }
    }

    private void setUpCalendar() {
        calendar = view.findViewById(R.id.calendarView);

        tomorrow = Calendar.getInstance();
        // The hour comes from the Thai date-time string, while the date arithmetic uses the
        // device's default calendar. At hour 18 the minimum stays today; at 19 or later it moves
        // to the next day.
        int currentHour = DateTimeConverter.convertDateTimeStringtoHourInt(DateTimeConverter.getThaiDateTimeString());
        if(currentHour>=19) {
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar maxDate = Calendar.getInstance();
        // On day 25 or later the range reaches three months ahead, otherwise two; either way the
        // maximum is the last day of that target month. For example, day 26 adds three months and
        // ends on the last day of that month.
        if(maxDate.get(Calendar.DAY_OF_MONTH)>=25) {
            maxDate.add(Calendar.MONTH, 3);
        } else {
            maxDate.add(Calendar.MONTH, 2);
        }

        calendar.state().edit().setMinimumDate(tomorrow).setMaximumDate(
                CalendarDay.from(maxDate.get(Calendar.YEAR),
                        maxDate.get(Calendar.MONTH),
                        maxDate.getActualMaximum(Calendar.DAY_OF_MONTH))).commit();

        view.findViewById(R.id.selected_date_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView messageText = view.findViewById(R.id.custom_message);
                String customMessage = messageText.getText().toString();

                // Each line of the notice gets a bullet: "A\nB" becomes "• A\n• B". OK continues
                // to the schedule screen, Cancel only closes the dialog. An empty notice skips the
                // dialog.
                if (!customMessage.isEmpty()) {
                    customMessage = "\u2022 " + customMessage;
                    customMessage = customMessage.replace("\n", "\n\u2022 ");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.dialog_notice));
                    builder.setMessage(customMessage);
                    builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openScheduleActivity();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    openScheduleActivity();
                }
            }
        });

        TextView selectedDateText = view.findViewById(R.id.selected_date_text);
        selectedDateText.setText(DateTimeConverter.convertCalendarDaytoDateString(CalendarDay.from(tomorrow.getTime())));

        calendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The listener fires for deselection too; only a non-null selected date updates
                // the stored selection, the label and the notice.
                if (widget.getSelectedDate() != null) {
                    CalendarFragment.this.selection = date;
                    TextView selectedDateText = view.findViewById(R.id.selected_date_text);
                    selectedDateText.setText(DateTimeConverter.convertCalendarDaytoDateString(widget.getSelectedDate()));
                    updateNoticeMessageText();
                }
            }
        });
    }

    private void openScheduleActivity() {
        Intent scheduleIntent = new Intent(getActivity(), ScheduleActivity.class);

        // Nothing starts unless a day is selected. The day is passed both as the CalendarDay
        // object and as a yyyyMMdd string for the receiving screen.
        if (calendar != null) {
            CalendarDay calDay = calendar.getSelectedDate();
            if (calDay != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
                String date = sdf.format(calDay.getDate());

                scheduleIntent.putExtra("calendarDate", calDay);
                scheduleIntent.putExtra("selectedDate", date);

                startActivity(scheduleIntent);
                if (getActivity() != null)
                    getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
            }
        }
    }

    private void updateClosedDays() {
        // The current choice is stored and cleared so that it can be validated against the new
        // closed-day list and set again below.
        if (calendar.getSelectedDate() != null) {
            selection = calendar.getSelectedDate();
            calendar.clearSelection();
        }

        if (closedDates != null)
            closedDates.clear();
        closedDates = new ArrayList<>();

        ArrayList<Integer> closedDatesArray = AppData.getClosedDays(getActivity());
        // An empty list means nothing is stored yet. The fetches are started, and the method
        // returns early, leaving the previous decorators and selection as they were until
        // staffScheduleReceiver calls this again.
        if (closedDatesArray.isEmpty()) {
            DataFetcher.fetchStaffSchedule(getActivity());
            DataFetcher.fetchCustomSlots(getActivity());
            setCalendarIsLoading();
            return;
        }

        // customSelectedDay is a copy of tomorrow, so each refresh starts from the same first day;
        // the skip only works if the closed days arrive in ascending order, as fetchStaffSchedule
        // lists them, since each one is compared to the current candidate once.
        Calendar customSelectedDay = (Calendar) tomorrow.clone();
        CalendarDay firstAvailableDay = CalendarDay.from(customSelectedDay);
        // The candidate moves forward one day each time it equals a closed day. With a first day
        // of 10 and closed days 10, 11 and 14, the candidate becomes 11, then 12, and 14 no longer
        // matches, so 12 is picked.
        for (int d : closedDatesArray) {
            CalendarDay calDay = DateTimeConverter.convertStringtoCalendarDay(String.valueOf(d));
            closedDates.add(calDay);

            if (firstAvailableDay.equals(calDay)) {
                // This date is closed -> choose next day
                customSelectedDay.add(Calendar.DAY_OF_MONTH, 1);
                firstAvailableDay = CalendarDay.from(customSelectedDay);
            }
        }

        // Existing decorators are dropped so that only one ClosedDayDecorator, reading the new
        // list, disables days.
        calendar.removeDecorators();
        calendar.addDecorator(new ClosedDayDecorator());

        // setSelectedDate does not call the date listener, so selection and the shown date are
        // set here; the notice follows in updateNoJapaneseDays, which the callers run next.
        if (selection == null) {
            selection = firstAvailableDay;
            calendar.setSelectedDate(firstAvailableDay);
        } else if (closedDates.contains(selection)) {
            // Auf ausgewähltem Tag gibt es keinen freien Termin
            selection = firstAvailableDay;
            calendar.setSelectedDate(firstAvailableDay);
        } else {
            calendar.setSelectedDate(selection);
        }
        TextView selectedDateText = view.findViewById(R.id.selected_date_text);
        selectedDateText.setText(DateTimeConverter.convertCalendarDaytoDateString(selection));
    }

    /**
     * Rebuilds the list of days without Japanese service from stored data, then refreshes the
     * notice; an empty stored list just leaves the list empty.
     */
    private void updateNoJapaneseDays() {
        if (noJapDates != null)
            noJapDates.clear();
        noJapDates = new ArrayList<>();

        ArrayList<Integer> nojapDays = AppData.getNoJapaneseDays(getActivity());
        for (int i : nojapDays) {
            noJapDates.add(DateTimeConverter.convertStringtoCalendarDay(String.valueOf(i)));
        }

        updateNoticeMessageText();
    }

    /**
     * Builds the notice shown under the selected day. Each matching rule makes the view visible
     * and adds one line: one for a day without Japanese service and one for Wednesdays. Lines are
     * joined by newlines, for example both rules give two lines.
     */
    private void updateNoticeMessageText() {
        StringBuilder message = new StringBuilder();

        // With no selection, the notice is emptied and hidden, so the card click opens the
        // schedule without a dialog.
        if (selection != null) {
            view.findViewById(R.id.custom_message).setVisibility(View.GONE);
            if (noJapDates.contains(selection)) {
                view.findViewById(R.id.custom_message).setVisibility(View.VISIBLE);
                if (getActivity() != null)
                    message.append(getActivity().getResources().getString(R.string.schedule_no_japanese));
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(selection.getDate());
            // The weekday comes from the device's default calendar applied to the selected day's
            // date.
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                view.findViewById(R.id.custom_message).setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    if (message.length() > 0) message.append("\n");
                    message.append(getActivity().getResources().getString(R.string.schedule_no_medical_certifciate));
                }
            }
            TextView messageText = view.findViewById(R.id.custom_message);
            messageText.setText(message);
        } else {
            TextView messageText = view.findViewById(R.id.custom_message);
            messageText.setText("");
            view.findViewById(R.id.custom_message).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        DataFetcher.fetchCustomSlots(getActivity());
        DataFetcher.fetchStaffSchedule(getActivity());
        setCalendarIsLoading();
    }

    /**
     * Inner class that reads the fragment's current closedDates on each check and disables every
     * day found in it.
     */
    public class ClosedDayDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return closedDates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

}
