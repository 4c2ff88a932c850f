package com.gartevia.studios.painaway.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.MessageStatus;
import com.backendless.messaging.PublishOptions;
import com.backendless.persistence.DataQueryBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.painaway.AdminActivities.AdapterAdminAccepted;
import com.gartevia.studios.painaway.AdminActivities.AdapterAdminCanceled;
import com.gartevia.studios.painaway.AdminActivities.AdapterAdminDeclined;
import com.gartevia.studios.painaway.AdminActivities.AdapterAdminHistory;
import com.gartevia.studios.painaway.AdminActivities.AdapterAdminNew;
import com.gartevia.studios.painaway.AdminActivities.AdapterTestimonials;
import com.gartevia.studios.painaway.AdminActivities.AdminActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.CustomTimePicker.mTimePickerDialog;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fields; every method is static and takes the Context, adapter and lists it works on as
 * arguments, so all UI state is owned by the calling screen.
 */
public class AdminAppointmentsHelper
{
    // checks available slots updates client code of users and some other stuff

    public static void makeClientCodeDialog(final Context context, final mTimePickerDialog.OnInfoSetListener listener, String clientURL, String clientName)
    {
        // The context is cast to Activity to reach its FragmentManager, so callers must pass an
        // Activity and not an application context, or this cast throws ClassCastException.
        FragmentManager fm = ((Activity)context).getFragmentManager();
        // The picker opens at the current hour and minute. The false argument below asks for
        // 12-hour mode, and the last argument 2 is the mode value used only for client-code
        // editing, against 1 and 0 for accept and decline.
        final Calendar          cal = Calendar.getInstance();

        // setup all of the needed stuff for the dialog
        mTimePickerDialog tpd = mTimePickerDialog.newInstance(listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false, 2);
        // The dialog is relabelled with the edit-profile title and the save text, so the time
        // picker doubles as the client-code editor.
        tpd.setTitle(context.getResources().getString(R.string.button_edit_profile));
        tpd.setAccentColor(context.getResources().getColor(R.color.colorPrimary));
        tpd.setOkText(context.getResources().getString(R.string.action_save));
        tpd.setCancelText(context.getResources().getString(R.string.timepicker_cancel));
        tpd.setClientName(clientName);
        // An empty URL is treated like null, so the dialog gets either a non-empty image URL or
        // null and never an empty string.
        if(clientURL != null && !clientURL.isEmpty())
        {
            tpd.setClientImage(clientURL);
        }
        else
        {
            tpd.setClientImage(null);
        }

        tpd.show(fm, "TimepickerDialog");
    }

    /**
     * Saves clientCode on the given user in Backendless, then patches the same user in whichever
     * admin adapter was passed, so the list shows the new code without a reload.
     */
    public static void updateClientCodeInBackground(final Context context, final RecyclerView.Adapter adapter, final BackendlessUser user, final String clientCode)
    {
        // The spinner is not cancelable, so the admin cannot leave or repeat the action until a
        // callback dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getResources().getString(R.string.profile_saving));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The property is set on the caller's user object before the save, so that object already
        // holds the new code even when the save later fails.
        user.setProperty("clientCode", clientCode);
        // Saving goes through the BackendlessUser table by way of Backendless.Data, and the result
        // comes back asynchronously through the callback below.
        Backendless.Data.of(BackendlessUser.class).save(user, new AsyncCallback<BackendlessUser>()
        {
            @Override
            public void handleResponse(final BackendlessUser savedUser)
            {
                // A null response is handled like a failure: the spinner is dismissed and the
                // standard error message is shown.
                if(savedUser != null)
                {
                    // The success steps run 1000 ms later on a Handler created here, so the
                    // spinner stays up for at least one second after the save answers.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {

                            // After dismissing and toasting, the adapter is matched against six
                            // adapter types in turn; an adapter of any other type is left
                            // unchanged and shows the new code only after its data is reloaded.
                            progressDialog.dismiss();
                            Toast.makeText(context, context.getResources().getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();

                            // if everything is in order just update the adapter locally
                            if(adapter instanceof AdapterAdminNew)
                            {
                                ((AdapterAdminNew) adapter).updateClientCode(user, clientCode);
                            }
                            else if (adapter instanceof AdapterAdminAccepted)
                            {
                                ((AdapterAdminAccepted) adapter).updateClientCode(user, clientCode);
                            }
                            else if (adapter instanceof AdapterAdminCanceled)
                            {
                                ((AdapterAdminCanceled) adapter).updateClientCode(user, clientCode);
                            }
                            else if (adapter instanceof AdapterAdminDeclined)
                            {
                                ((AdapterAdminDeclined) adapter).updateClientCode(user, clientCode);
                            }
                            else if (adapter instanceof AdapterAdminHistory)
                            {
                                ((AdapterAdminHistory) adapter).updateClientCode(user, clientCode);
                            }
                            else if (adapter instanceof AdapterTestimonials)
                            {
                                ((AdapterTestimonials) adapter).updateClientCode(user, clientCode);
                            }

                        }
                    }, 1000);
                }
                else
                {
                    progressDialog.dismiss();
                    LayoutHelper.standardErrorMessage(context);
                }
            }

            // Save faults first go to Helpers.didLoginExpire; when it returns true this method
            // returns at once, without dismissing the spinner or showing the error message.
            @Override
            public void handleFault(BackendlessFault fault)
            {
                if(Helpers.didLoginExpire(context, fault))
                    return;

                progressDialog.dismiss();
                LayoutHelper.standardErrorMessage(context);
            }
        });
    }

    /**
     * Builds the time-picker dialog used to accept or decline one appointment; the title,
     * selectable minutes and client details all come from the appointment, and the OK label comes
     * from acceptTrue.
     */
    public static void makeAcceptDeclineDialog(final Context context, final mTimePickerDialog.OnInfoSetListener listener, Appointment appointment, boolean acceptTrue)
    {
        // 24-hour mode is turned on only when the default language from LocaleHelper is Japanese
        // ("ja") or Thai ("th"); every other language gets the 12-hour picker.
        boolean is24HourEnabled = LocaleHelper.getDefault().getLanguage().equals("ja") || LocaleHelper.getDefault().getLanguage().equals("th");

        // As in makeClientCodeDialog, the context must be an Activity for this cast.
        FragmentManager fm = ((Activity)context).getFragmentManager();
        // The stored date-time double is turned into a Date, and the calendar gives the hour the
        // client asked for; that hour is fixed, and only the minutes can be chosen.
        Date date = DateTimeConverter.convertDateTimeDoubletoDate(appointment.getAppointmentDateTime());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // setup the minutes of the HourPickers
        Timepoint timepointToday = new Timepoint(cal.get(Calendar.HOUR_OF_DAY), 0);
        // Only three minutes are offered, all within the requested hour: :15, :30 and :00. For a
        // 14 o'clock request that is 14:15, 14:30 and 14:00.
        Timepoint[] times = {new Timepoint(cal.get(Calendar.HOUR_OF_DAY), 15), new Timepoint(cal.get(Calendar.HOUR_OF_DAY), 30), timepointToday};

        // setup all of the needed stuff for the dialog
        mTimePickerDialog tpd = mTimePickerDialog.newInstance(listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourEnabled, acceptTrue ? 1 : 0);
        // The dialog title is the appointment's date as text, since the time is what the admin
        // picks.
        tpd.setTitle(DateTimeConverter.convertDateToDateString(date));
        // Passing the three Timepoints limits the picker to those times within the hour.
        tpd.setSelectableTimes(times);
        tpd.setAccentColor(context.getResources().getColor(R.color.colorPrimary));
        if(acceptTrue)
        {
            tpd.setOkText(context.getResources().getString(R.string.timepicker_accept));
        }
        else
        {
            tpd.setOkText(context.getResources().getString(R.string.timepicker_decline));
        }
        tpd.setCancelText(context.getResources().getString(R.string.timepicker_cancel));
        // The client's "name" property is cast straight to String, so appointment.getClient() must
        // not be null here.
        tpd.setClientName((String) appointment.getClient().getProperty("name"));

        // As in makeClientCodeDialog, an empty profileImageUrl is passed on as null.
        String clientURL = (String) appointment.getClient().getProperty("profileImageUrl");
        if(clientURL != null && !clientURL.isEmpty())
        {
            tpd.setClientImage(clientURL);
        }
        else
        {
            tpd.setClientImage(null);
        }

        tpd.show(fm, "TimepickerDialog");
    }

    /**
     * Checks, before the accept or decline dialog opens, that the appointment is still in the
     * state it had when clicked; for an accept it also checks that the requested hour has a free
     * slot. Only when both hold does it call makeAcceptDeclineDialog; otherwise it removes the
     * stale row or shows a message.
     */
    public static void checkAppointmentState(final AdminActivity context, final mTimePickerDialog.OnInfoSetListener listener, final RecyclerView.Adapter adapter, final Appointment appointment, final boolean acceptTrue, final List<Appointment> list, final List<Appointment> filteredList, final int position)
    {
        // check if the state was changed in the meantime
        // also check if the schedule is still available for this pick
        final int currentStatus = appointment.getStatus(); // by the time of the click
        // One spinner covers both the reload and the slot count below, and each exit path must
        // dismiss it.
        final ProgressDialog checkAppointment = new ProgressDialog(context);
        checkAppointment.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        checkAppointment.setMessage(context.getResources().getString(R.string.loading_appointment));
        checkAppointment.setCancelable(false);
        checkAppointment.show();

        // The appointment is fetched again by objectId, so the status compared below is the
        // backend's current one and not the copy the list holds.
        Backendless.Data.of(Appointment.class).findById(appointment.getObjectId(), new AsyncCallback<Appointment>()
        {

            @Override
            public void handleResponse(Appointment response)
            {
                // A null result is treated like a fault and shows the standard error message.
                if(response != null)
                {
                    // Any difference counts: a row clicked with status 0 and found with status 1
                    // or -1 is treated as already handled by someone else.
                    int newStatus = response.getStatus();
                    if(currentStatus != newStatus)
                    {
                        // status has been changed, display this change to the user and remove the item from the list
                        checkAppointment.dismiss();
                        // The toast text is chosen by acceptTrue, the action the admin tried, and
                        // not by newStatus.
                        String message = acceptTrue ? context.getResources().getString(R.string.status_accepted) : context.getResources().getString(R.string.status_declined);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                        // remove the item without notifying the client
                        list.remove(appointment);
                        // The object is removed from both the full and the filtered list, and the
                        // adapter is told about the caller's position. The client gets no
                        // notification on this path.
                        filteredList.remove(appointment);
                        adapter.notifyItemRemoved(position);

                        // also update the title in supportActionBar
                        if(adapter instanceof AdapterAdminNew && context.getSupportActionBar() != null)
                        {
                            // The tab title is rebuilt from the tabs_admin array with the new
                            // count, so index 0 must stay the new tab and index 2 the accepted
                            // tab.
                            context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[0] +  " (" + list.size() + ")");
                        }
                        else if(adapter instanceof AdapterAdminAccepted && context.getSupportActionBar() != null)
                        {
                            context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[2] +  " (" + list.size() + ")");
                        }
                    }
                    else
                    {
                        // Declines skip the capacity check; only an accept needs a free slot.
                        if(acceptTrue)
                        {
                            // appointment is to be accepted so check if there are free time slots available
                            if(context.schedules == null || context.schedules.isEmpty())
                            {
                                LayoutHelper.standardErrorMessage(context);
                                checkAppointment.dismiss();
                                return;
                            }

                            // Capacity depends on the requested date, not on today's date, so the
                            // calendar is set from the appointment's own date-time.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(DateTimeConverter.convertDateTimeDoubletoDate(appointment.getAppointmentDateTime()));

                            // extract the month of the year
                            int monthToday = cal.get(Calendar.MONTH) + 1;
                            // Calendar.MONTH is zero-based, so 1 is added to match
                            // Schedule.getMonth(); March gives 2 + 1 = 3. DAY_OF_WEEK runs from
                            // SUNDAY = 1 to SATURDAY = 7.
                            int dayToday = cal.get(Calendar.DAY_OF_WEEK);
                            // Each schedule in the activity's list is checked, and any whose month
                            // matches replaces the previous pick, so when several share a month
                            // the last one in the list wins. No match ends the check with the
                            // error message.
                            Schedule scheduleToday = null;

                            for (Schedule schedule : context.schedules)
                            {
                                if(schedule.getMonth() == monthToday)
                                {
                                    scheduleToday = schedule;
                                }
                            }

                            if(scheduleToday == null)
                            {
                                LayoutHelper.standardErrorMessage(context);
                                checkAppointment.dismiss();
                                return;
                            }

                            // get the hashmap with the array for the day
                            HashMap<String, String> todaysAvailabilityMap = null;
                            // Each weekday reads its own JSON day field, in order: Sunday uses
                            // getDay1, Monday getDay2 and so on up to Saturday with getDay7. Gson
                            // parses that field into a map from hour string to slot-count string.
                            switch(dayToday)
                            {
                                case Calendar.SUNDAY:
                                    Gson gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay1(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                case Calendar.MONDAY:
                                    gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay2(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                case Calendar.TUESDAY:
                                    gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay3(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                case Calendar.WEDNESDAY:
                                    gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay4(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                case Calendar.THURSDAY:
                                    gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay5(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                case Calendar.FRIDAY:
                                    gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay6(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                case Calendar.SATURDAY:
                                    gson = new Gson();
                                    todaysAvailabilityMap = gson.fromJson(scheduleToday.getDay7(), new TypeToken<HashMap<String, String>>(){}.getType());
                                    break;
                                default:
                                    break;
                            }

                            // The map is null when the matched day field gives no map, for example
                            // when Gson gets a null day string; the check then stops with the
                            // error message.
                            if(todaysAvailabilityMap == null)
                            {
                                LayoutHelper.standardErrorMessage(context);
                                checkAppointment.dismiss();
                                return;
                            }

                            // get query the database for the appointments at this exact time to check if it is possible to put the new appointment there
                            DataQueryBuilder queryBuilderAppointments = DataQueryBuilder.create();
                            // Counts the appointments with status 1 booked at exactly the same
                            // date-time value as this one, which gives the slots already taken in
                            // that hour.
                            queryBuilderAppointments.setWhereClause("status = 1 and appointmentDateTime = " + DateTimeConverter.convertDateTimeDoubleToString(appointment.getAppointmentDateTime()));

                            // The map is copied into a final local because the anonymous callback
                            // below can only capture final or effectively final variables.
                            final HashMap<String, String> finalTodaysAvailabilityMap = todaysAvailabilityMap;
                            Backendless.Data.of(Appointment.class).getObjectCount(queryBuilderAppointments, new AsyncCallback<Integer>()
                            {
                                @Override
                                public void handleResponse(Integer count)
                                {
                                    // A count below zero is treated as an error; zero or more goes
                                    // on to the slot lookup.
                                    if(count >= 0)
                                    {
                                        // get appointment availability
                                        final int availableTimeslots;
                                        // The date-time double is turned into its string form and
                                        // then into an hour string, which is used as the key into
                                        // the day's availability map.
                                        String dateHourTimeClicked = DateTimeConverter.convertDateTimeDoubleToString(appointment.getAppointmentDateTime());
                                        String timeHourStringClicked = DateTimeConverter.convertDateTimeStringtoHourString(dateHourTimeClicked);
                                        // One leading zero is dropped, so "09" becomes "9"; the
                                        // map keys are expected to carry no leading zero, and a
                                        // key that misses the map ends with the error message.
                                        if(timeHourStringClicked.startsWith("0"))
                                        {
                                            timeHourStringClicked = timeHourStringClicked.substring(1);
                                        }
                                        String timeSlotString = finalTodaysAvailabilityMap.get(timeHourStringClicked);
                                        if(timeSlotString == null)
                                        {
                                            // the availability listing could not be found for this slot
                                            LayoutHelper.standardErrorMessage(context);
                                            checkAppointment.dismiss();
                                            return;
                                        }

                                        // get the number of maximum timeslots for this time of day
                                        availableTimeslots = Integer.parseInt(timeSlotString);

                                        // get the custom number of timeslot for the selected date
                                        HashMap<Double, Integer> customSlots = AppData.getCustomSlotsAvailable(context);
                                        // The weekly value from the map is the default. A non-null
                                        // entry in the custom slots from AppData, keyed by this
                                        // appointment's exact date-time double, replaces it for
                                        // that one hour.
                                        int newAvailableTimeslot = availableTimeslots;

                                        // if there is no available custom slots for this date than just show the original number of slots
                                        // in other case extract the number of slots for this day
                                        if(customSlots != null && !customSlots.isEmpty() && customSlots.get(appointment.getAppointmentDateTime()) != null)
                                            newAvailableTimeslot = customSlots.get(appointment.getAppointmentDateTime());

                                        // we subtract the taken availability and see if we have any timeslots available
                                        if(newAvailableTimeslot - count >= 1)
                                        {
                                            // we still have some available spots so the appointment can be made
                                            checkAppointment.dismiss();
                                            // At least one slot must be left after subtracting the
                                            // accepted ones. With 3 slots and 2 accepted, 3 - 2 =
                                            // 1 and the accept dialog opens; with 3 accepted, 3 -
                                            // 3 = 0 and the full-timeslot toast is shown.
                                            makeAcceptDeclineDialog(context, listener, appointment, acceptTrue);
                                        }
                                        else
                                        {
                                            // timeslot does not have any available timeslots
                                            checkAppointment.dismiss();
                                            Toast.makeText(context, context.getResources().getString(R.string.schedule_timeslot_full), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        // A negative count takes this branch.
                                        checkAppointment.dismiss();
                                        LayoutHelper.standardErrorMessage(context);
                                    }
                                }

                                @Override
                                public void handleFault(BackendlessFault fault)
                                {
                                    // As with the other faults, an expired login returns early and
                                    // leaves the spinner showing.
                                    if(Helpers.didLoginExpire(context, fault))
                                        return;

                                    checkAppointment.dismiss();
                                    LayoutHelper.standardErrorMessage(context);
                                }
                            });
                        }
                        else
                        {
                            // appointment is to be declined be the timeslot availability does not matter, just continue
                            checkAppointment.dismiss();
                            // The spinner is dismissed before the dialog opens, so the dialog is
                            // not shown under it.
                            makeAcceptDeclineDialog(context, listener, appointment, acceptTrue);
                        }
                    }
                }
                else
                {
                    // A null reload result gets the same handling as a fault.
                    checkAppointment.dismiss();
                    LayoutHelper.standardErrorMessage(context);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault)
            {
                // A fault on the reload takes the same route: an expired login returns early, and
                // any other fault dismisses the spinner and shows the error message.
                if(Helpers.didLoginExpire(context, fault))
                    return;

                checkAppointment.dismiss();
                LayoutHelper.standardErrorMessage(context);
            }
        });
    }

    /**
     * Marks the appointment accepted (status 1) with the picked minute, saves it, then pushes a
     * notification to the client's channel. The notification carries the final time when it can be
     * worked out, and the row then leaves the list.
     */
    public static void acceptAppointment(final AdminActivity context, final Appointment appointment, final int minuteTime, final RecyclerView.Adapter adapter, final List<Appointment> list, final List<Appointment> filteredList, final int position)
    {
        final ProgressDialog accept = new ProgressDialog(context);
        accept.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        accept.setMessage(context.getResources().getString(R.string.appointment_saving));
        accept.setCancelable(false);
        accept.show();

        // save the changes to the appointment in the backend
        appointment.setStatus(1);
        // Both fields are set on the caller's object before the save, so the list copy already has
        // status 1 and the new minute even if the save fails.
        appointment.setAppointmentMinuteTime(minuteTime);

        // data calculate
        String accDate = DateTimeConverter.convertDateTimeDoubleToString(appointment.getAppointmentDateTime());
        // The date-time string must match yyyyMMdd.HH, with the hour after the dot, for this parse
        // to work; the formatter uses the default locale from LocaleHelper.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
        Date date = null;
        try
        {
            // A parse failure is swallowed and leaves date null, which makes finalTimeString null
            // and keeps the generic notification text without the time.
            date = formatter.parse(accDate);
        }
        catch (ParseException e){}
        // When parsing worked, the date and minuteTime go through addTimetoDate and then
        // convertDatetoTime to build the time text placed in the accepted message.
        final String finalTimeString;
        if(date != null)
            finalTimeString = DateTimeConverter.convertDatetoTime(DateTimeConverter.addTimetoDate(date, 0, minuteTime));
        else
            finalTimeString = null;

        // The save result only decides whether to notify; the list row is not touched until the
        // publish callback.
        Backendless.Data.of(Appointment.class).save(appointment, new AsyncCallback<Appointment>()
        {
            @Override
            public void handleResponse(Appointment response)
            {
                if(response != null)
                {
                    String title = context.getResources().getString(R.string.notif_acc_appointment);
                    String message = context.getResources().getString(R.string.notif_open_details);

                    // The texts start in the admin device's own language. They are replaced only
                    // when the client's blUserLocale is "en", "ja" or "th"; a null or other locale
                    // keeps the device strings.
                    String clientLocale =  (String) appointment.getClient().getProperty("blUserLocale");
                    if(clientLocale != null)
                    {
                        // depending on the setting we set the correct notification text, acc to the language of the device of the user
                        switch (clientLocale)
                        {
                            case "en":
                                title = Helpers.getStringForLocale(context, "en", R.string.notif_acc_appointment);
                                // The message is swapped for the accepted template only when a
                                // time string exists; with a null time the title is localized but
                                // the message stays the generic notif_open_details text from the
                                // admin device's resources.
                                if(finalTimeString != null)
                                    message = String.format(Helpers.getStringForLocale(context, "en", R.string.notif_open_details_accepted), finalTimeString);
                                break;
                            case "ja":
                                title = Helpers.getStringForLocale(context, "ja", R.string.notif_acc_appointment);
                                if(finalTimeString != null)
                                    message = String.format(Helpers.getStringForLocale(context, "ja", R.string.notif_open_details_accepted), finalTimeString);
                                break;
                            case "th":
                                title = Helpers.getStringForLocale(context, "th", R.string.notif_acc_appointment);
                                if(finalTimeString != null)
                                    message = String.format(Helpers.getStringForLocale(context, "th", R.string.notif_open_details_accepted), finalTimeString);
                                break;
                        }
                    }

                    // build the Platform specific content
                    PublishOptions publishOptions = new PublishOptions();
                    // The same title and message go into both the Android and the iOS headers, and
                    // the iOS badge is set to 1.
                    publishOptions.putHeader("android-content-title", title); // GCM parameter
                    publishOptions.putHeader("android-ticker-text", title); // GCM parameter
                    publishOptions.putHeader("android-content-text", message); // GCM parameter
                    publishOptions.putHeader("ios-alert-title", title); // Apple parameter
                    publishOptions.putHeader("ios-alert-body", message); // Apple parameter
                    publishOptions.putHeader("ios-badge", "1"); // Apple parameter

                    // The notification is published on the channel named by the client's id, so
                    // the client must be subscribed to that channel to receive it.
                    Backendless.Messaging.publish(appointment.getClientId(), message, publishOptions, new AsyncCallback<MessageStatus>()
                    {
                        @Override
                        public void handleResponse(MessageStatus response)
                        {
                            // On a successful push, the spinner is dismissed, the row is removed
                            // from both lists at the caller's position, the tab count is refreshed
                            // and the accepted toast is shown.
                            accept.dismiss();
                            list.remove(appointment);
                            filteredList.remove(appointment);
                            adapter.notifyItemRemoved(position);
                            // also update the title in supportActionBar
                            if(adapter instanceof AdapterAdminNew && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[0] +  " (" + list.size() + ")");
                            }
                            else if(adapter instanceof AdapterAdminAccepted && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[2] +  " (" + list.size() + ")");
                            }
                            Toast.makeText(context, context.getResources().getString(R.string.appointment_accepted), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void handleFault(BackendlessFault fault)
                        {
                            // A failed push runs the same steps as a successful one, because the
                            // save has already succeeded by this point; the admin gets the
                            // accepted toast either way.
                            accept.dismiss();
                            list.remove(appointment);
                            filteredList.remove(appointment);
                            adapter.notifyItemRemoved(position);
                            // also update the title in supportActionBar
                            if(adapter instanceof AdapterAdminNew && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[0] +  " (" + list.size() + ")");
                            }
                            else if(adapter instanceof AdapterAdminAccepted && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[2] +  " (" + list.size() + ")");
                            }
                            Toast.makeText(context, context.getResources().getString(R.string.appointment_accepted), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                {
                    // A null save response and a save fault both leave the row in the list, so the
                    // admin can try again.
                    accept.dismiss();
                    LayoutHelper.standardErrorMessage(context);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault)
            {
                if(Helpers.didLoginExpire(context, fault))
                    return;

                accept.dismiss();
                LayoutHelper.standardErrorMessage(context);
            }
        });
    }

    /**
     * Sets the appointment to status -1 with the admin's message, saves it and pushes a decline
     * notification. It takes any AppCompatActivity, because unlike accept it never reads
     * AdminActivity state such as the schedules.
     */
    public static void declineAppointment(final AppCompatActivity context, final Appointment appointment, String decMessage, final RecyclerView.Adapter adapter, final List<Appointment> list, final List<Appointment> filteredList, final int position)
    {
        final ProgressDialog decline = new ProgressDialog(context);
        decline.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        decline.setMessage(context.getResources().getString(R.string.appointment_saving));
        decline.setCancelable(false);
        decline.show();

        // save the changes to the appointment in the backend
        appointment.setStatus(-1);
        // Like accept, the status and message are written onto the caller's object before the save
        // is confirmed.
        appointment.setAdminMessage(decMessage);

        Backendless.Data.of(Appointment.class).save(appointment, new AsyncCallback<Appointment>()
        {
            @Override
            public void handleResponse(Appointment response)
            {
                if(response != null)
                {
                    String title = context.getResources().getString(R.string.notif_dec_appointment);
                    String message = context.getResources().getString(R.string.notif_open_details);

                    // The decline message has no time placeholder, so both title and message
                    // switch as a pair for "en", "ja" or "th"; any other or null locale keeps the
                    // device-language strings.
                    String clientLocale =  (String) appointment.getClient().getProperty("blUserLocale");
                    if(clientLocale != null)
                    {
                        // depending on the setting we set the correct notification text, acc to the language of the device of the user
                        switch (clientLocale)
                        {
                            case "en":
                                title = Helpers.getStringForLocale(context, "en", R.string.notif_dec_appointment);
                                message = Helpers.getStringForLocale(context, "en", R.string.notif_open_details);
                                break;
                            case "ja":
                                title = Helpers.getStringForLocale(context, "ja", R.string.notif_dec_appointment);
                                message = Helpers.getStringForLocale(context, "ja", R.string.notif_open_details);
                                break;
                            case "th":
                                title = Helpers.getStringForLocale(context, "th", R.string.notif_dec_appointment);
                                message = Helpers.getStringForLocale(context, "th", R.string.notif_open_details);
                                break;
                        }
                    }

                    // build the Platform specific content
                    PublishOptions publishOptions = new PublishOptions();
                    publishOptions.putHeader("android-content-title", title); // GCM parameter
                    publishOptions.putHeader("android-ticker-text", title); // GCM parameter
                    publishOptions.putHeader("android-content-text", message); // GCM parameter
                    publishOptions.putHeader("ios-alert-title", title); // Apple parameter
                    publishOptions.putHeader("ios-alert-body", message); // Apple parameter
                    publishOptions.putHeader("ios-badge", "1"); // Apple parameter

                    // The headers and channel are the same as for accept, so the client tells the
                    // two apart only by the title and text.
                    Backendless.Messaging.publish(appointment.getClientId(), message, publishOptions, new AsyncCallback<MessageStatus>()
                    {
                        @Override
                        public void handleResponse(MessageStatus response)
                        {
                            decline.dismiss();
                            list.remove(appointment);
                            filteredList.remove(appointment);
                            adapter.notifyItemRemoved(position);

                            // also update the title in supportActionBar
                            if(adapter instanceof AdapterAdminNew && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[0] +  " (" + list.size() + ")");
                            }
                            else if(adapter instanceof AdapterAdminAccepted && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[2] +  " (" + list.size() + ")");
                            }

                            Toast.makeText(context, context.getResources().getString(R.string.appointment_declined), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void handleFault(BackendlessFault fault)
                        {
                            // As with accept, a push failure still removes the row and shows the
                            // declined toast, since the status change is already saved.
                            decline.dismiss();
                            list.remove(appointment);
                            filteredList.remove(appointment);
                            adapter.notifyItemRemoved(position);

                            // also update the title in supportActionBar
                            if(adapter instanceof AdapterAdminNew && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[0] +  " (" + list.size() + ")");
                            }
                            else if(adapter instanceof AdapterAdminAccepted && context.getSupportActionBar() != null)
                            {
                                context.getSupportActionBar().setTitle(context.getResources().getStringArray(R.array.tabs_admin)[2] +  " (" + list.size() + ")");
                            }

                            Toast.makeText(context, context.getResources().getString(R.string.appointment_declined), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                {
                    decline.dismiss();
                    LayoutHelper.standardErrorMessage(context);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault)
            {
                if(Helpers.didLoginExpire(context, fault))
                    return;

                decline.dismiss();
                LayoutHelper.standardErrorMessage(context);
            }
        });
    }

    /**
     * Sorts the given list in place and returns that same list, not a copy; an empty list is
     * returned as it is.
     */
    public static List<Appointment> sortAppointmentsByMinuteTime(List<Appointment> list)
    {
        // just a simple method to help sort arrays of appointments between each other
        if(!list.isEmpty())
        {
            // Collections.sort is stable, so appointments equal in both keys keep their current
            // order.
            Collections.sort(list, new Comparator<Appointment>()
            {
                @Override
                public int compare(Appointment s1, Appointment s2)
                {
                    // The date-time value holds the day and hour, so it decides the order first;
                    // the minute breaks ties only within the same hour. For two bookings in one
                    // hour at minutes 30 and 15, the :15 one comes first.
                    int returnVal = s1.getAppointmentDateTime().compareTo(s2.getAppointmentDateTime()); // compare by days and hours first

                    // same day and hour, so sort by minutes
                    if(returnVal == 0)
                        returnVal = s1.getAppointmentMinuteTime().compareTo(s2.getAppointmentMinuteTime());

                    return returnVal;
                }
            });
        }

        // Callers may ignore the return value, since the list they passed in is now the sorted
        // one.
        return list;
    }
}
