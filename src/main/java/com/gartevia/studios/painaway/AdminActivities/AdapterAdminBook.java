/*
 * Lists users on an admin booking screen and books an appointment for the tapped user at one
 * preselected hour. The adapter shows a filtered copy of the user list, which animateTo reshapes
 * by removing, adding and moving rows. Each row's holder fills in profile details. Tapping a row
 * opens a time picker limited to three minute marks within the selected hour. Choosing a time
 * counts the active appointments already at that hour on Backendless and compares the count with
 * the slot limit from the locally stored schedule or a per-hour override. If a slot is free, it
 * saves the appointment, links it to the user, pushes a notification and returns to MainActivity.
 * The context, date, slot string and both lists are static, so every adapter instance and every
 * holder share them.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.MessageStatus;
import com.backendless.messaging.PublishOptions;
import com.backendless.persistence.DataQueryBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.painaway.ClientActivities.MainActivity;
import com.gartevia.studios.painaway.ClientActivities.PhotoActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.CustomTimePicker.mRadialPickerLayout;
import com.gartevia.studios.painaway.CustomTimePicker.mTimePickerDialog;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Binds rows from filteredUsers, not listUsers. Positions passed to removeItem, addItem and
 * moveItem refer to the filtered list.
 */
public class AdapterAdminBook extends RecyclerView.Adapter<AdapterAdminBook.ViewHolderAdminBook>  {

    /**
     * Only non-static field; it is created from the booking activity in the constructor and used
     * to inflate each row.
     */
    private LayoutInflater layoutInflater;
    /**
     * Holds the very list object passed to the constructor, so clear() also empties the caller's
     * list.
     */
    private static List<BackendlessUser> listUsers = new ArrayList<>();
    /**
     * Static, so the nested static holder class can start activities, read resources and show
     * dialogs without its own reference. A new adapter replaces it for all existing holders.
     */
    private static AdminBookingActivity context;

    /**
     * Hour being booked, in the "yyyyMMdd.HH" form that the click handler parses. The same string
     * is also used as a number in the query and the appointment. Static, so every holder books
     * against the value from the most recently built adapter.
     */
    private static String selectedDate;
    /**
     * Stored by the constructor; the code shown here never reads it.
     */
    private static String scheduleSlots;

    /**
     * Sets the shared static state before any row is bound. The filtered list starts as a separate
     * copy of the full list, so later filtering never changes listUsers.
     */
    public AdapterAdminBook(AdminBookingActivity context, List<BackendlessUser> list, String selectedDate, String scheduleSlots){
        super();
        this.layoutInflater=LayoutInflater.from(context);
        this.listUsers = list;
        this.context = context;
        this.selectedDate = selectedDate;
        this.scheduleSlots = scheduleSlots;
        // Copy taken after listUsers is assigned; it starts with the same users in the same order.
        AdapterAdminBook.this.filteredUsers = new ArrayList<>(listUsers);

    }

    /**
     * Empties both lists and redraws everything. Since listUsers is the constructor's argument,
     * the caller's list is emptied too.
     */
    public void clear()
    {
        listUsers.clear();
        filteredUsers.clear();
        notifyDataSetChanged();
    }

    @Override
    public AdapterAdminBook.ViewHolderAdminBook onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates without attaching (false), because RecyclerView attaches the row view itself.
        View view = layoutInflater.inflate(R.layout.admin_users_list, viewGroup, false);
        ViewHolderAdminBook holder = new ViewHolderAdminBook(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterAdminBook.ViewHolderAdminBook viewHolderAdminBook, int position) {
        // Position indexes the filtered list, so after a filter, row 0 is the first matching user,
        // not the first user overall.
        viewHolderAdminBook.bind(filteredUsers.get(position));
    }

    @Override
    public int getItemCount() {
        // The count follows the filter, so it drops to 0 when no user matches.
        return filteredUsers.size();
    }


    /**
     * Holds one row's views and the user bound to it. It also receives the picker's callbacks, so
     * the booking flow runs against whatever user was last bound to this holder.
     */
    static class ViewHolderAdminBook extends RecyclerView.ViewHolder implements View.OnClickListener, mTimePickerDialog.OnInfoSetListener  {
        private TextView clientName;
        private TextView clientEmail;
        private TextView clientPhone;
        private TextView clientCode;
        private TextView clientBday;
        private ImageView clientBdayIcon;
        private ImageView clientImage;
        private TextView clientAgeGender;

        /**
         * Set on every bind and read later by the click handler and onTimeSet, so a recycled row
         * books the user it currently shows.
         */
        private BackendlessUser user;
        /**
         * Raw "name" property, possibly null. It is used for the picker title and the success
         * toast, while the row itself shows "---".
         */
        private String name;
        private String email;
        private String phone;
        private String code;


        public ViewHolderAdminBook(View itemView) {
            super(itemView);
            clientName = (TextView) itemView.findViewById(R.id.clientName);
            clientEmail = (TextView) itemView.findViewById(R.id.clientEmail);
            clientPhone = (TextView) itemView.findViewById(R.id.clientPhone);
            clientCode = (TextView) itemView.findViewById(R.id.clientCode);
            clientBday = (TextView) itemView.findViewById(R.id.birthday);
            clientBdayIcon = (ImageView) itemView.findViewById(R.id.birthdayIcon);
            clientImage = (ImageView) itemView.findViewById(R.id.clientImage);
            clientAgeGender = (TextView) itemView.findViewById(R.id.clientAgeGender);

            // Uses an anonymous listener on the whole row. The empty onClick below is never
            // registered for it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Locale current = LocaleHelper.getDefault();

                    // Uses the 24-hour dial only for Japanese and Thai locales; every other
                    // language gets AM/PM.
                    boolean is24Hour = current.getLanguage().equals("ja") || current.getLanguage().equals("th") ? true : false;

                    FragmentManager fragmentManager = context.getFragmentManager();
                    Date appointmentDate = null;
                    SimpleDateFormat sdfDateToCompare = null;
                    try {
                        // Parsing fails with ParseException if selectedDate does not match
                        // "yyyyMMdd.HH". The handler then only prints the trace and no dialog
                        // opens.
                        sdfDateToCompare = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
                        appointmentDate = sdfDateToCompare.parse(selectedDate);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(appointmentDate);
                        // Minute 0 of the selected hour. It is listed last among the selectable
                        // times.
                        Timepoint minTime = new Timepoint(calendar.get(Calendar.HOUR_OF_DAY), 0);

                        // Allows exactly three choices, all inside the selected hour. For hour 14
                        // these are 14:15, 14:30 and 14:00, so the hour chosen in the dialog
                        // cannot differ from the one being booked.
                        Timepoint [] selectableTimepointArray = new Timepoint[3];
                        selectableTimepointArray[0] = new Timepoint(calendar.get(Calendar.HOUR_OF_DAY), 15);
                        selectableTimepointArray[1] = new Timepoint(calendar.get(Calendar.HOUR_OF_DAY), 30);
                        selectableTimepointArray[2] = minTime;


                        // Starts the dial at the parsed time. Because the format has no minutes,
                        // the starting minute is always 0.
                        mTimePickerDialog tpd = mTimePickerDialog.newInstance(
                                ViewHolderAdminBook.this,
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                is24Hour,1);
                        tpd.setTitle(DateTimeConverter.convertDateToDateString(appointmentDate));

                        tpd.setSelectableTimes(selectableTimepointArray);

                        tpd.setAccentColor(context.getResources().getColor(R.color.colorPrimary));
                        tpd.setOkText(context.getResources().getString(R.string.timepicker_accept));
                        tpd.setCancelText(context.getResources().getString(R.string.timepicker_cancel));

                        tpd.setClientName(name);
                        // Treats an empty URL the same as null, so the dialog gets null instead of
                        // an unusable address.
                        String imageUrlProfile = (String) user.getProperty("profileImageUrl");
                        if(imageUrlProfile!=null && !imageUrlProfile.isEmpty()) {
                            tpd.setClientImage(imageUrlProfile);
                        } else {
                            tpd.setClientImage(null);
                        }

                        tpd.show(fragmentManager, "TimepickerDialog");


                    } catch(ParseException ex)
                    {

                        ex.printStackTrace();
                    }

                }
            });

        }

        /**
         * Called for every bind, including recycled rows. Each view is set on every path so no
         * value leaks from the user bound before.
         */
        public void bind(BackendlessUser user){
            this.user = user;

            final String imageUrl = (String) user.getProperty("profileImageUrl");
            // Clears any photo tap handler left from the previous user. One is added back only
            // after this user's image loads.
            clientImage.setOnClickListener(null);
            if(imageUrl != null) {
                // The signature built from the current time gives each bind a new cache key, so
                // the profile photo is fetched again instead of reusing a cached copy under the
                // same key. thumbnail(0.25f) shows a quarter-size version while the full image
                // loads.
                Glide.with(context)
                        .load(imageUrl)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .signature(new ObjectKey(System.currentTimeMillis()))
                                .centerCrop()
                                .circleCrop())
                        .thumbnail(0.25f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The failure callback may not run on the main thread, so loading
                                // the default avatar is posted to the main looper.
                                if(context != null) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(context)
                                                    .load(R.drawable.default_avatar)
                                                    .apply(new RequestOptions()
                                                            .centerCrop()
                                                            .circleCrop())
                                                    .into(clientImage);                                        }
                                    });
                                }
                                // A failed load leaves nothing worth enlarging, so the photo stays
                                // untappable.
                                clientImage.setOnClickListener(null);
                                // Returning false lets Glide continue its normal failure handling
                                // on the target.
                                return false;

                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                // Only a successfully loaded photo opens PhotoActivity with the
                                // same URL.
                                clientImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent photoIntent = new Intent(context, PhotoActivity.class);
                                        photoIntent.putExtra("imageUrl", imageUrl);
                                        context.startActivity(photoIntent);


                                    }
                                });
                                // Returning false lets Glide still put the drawable into
                                // clientImage.
                                return false;
                            }
                        })
                        .into(clientImage);

            } else {
                // With no URL there is nothing to view, so no tap handler is set here; one left
                // over from an earlier bind of this recycled row was cleared above.
                Glide.with(context)
                        .load(R.drawable.default_avatar)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .circleCrop())
                        .into(clientImage);
            }

            // A missing or empty name shows "---". The field keeps the raw value for later use in
            // the dialog and toast.
            name = (String) user.getProperty("name");
            if(name != null && !name.isEmpty()) {
                clientName.setText(name);
            } else {
                clientName.setText("---");
            }

            // Falls back from the account email to the "contactEmail" property, then to "---".
            // Either empty or null counts as missing.
            email = user.getEmail();
            if(email == null || email.isEmpty()) {
                email = (String) user.getProperty("contactEmail");
            }
            if(email == null || email.isEmpty()) {
                email = "---";
            }
            clientEmail.setText(email);

            phone = (String) user.getProperty("phoneNumber");
            // Written as "".equals(phone) so the empty check comes after the null check has
            // passed.
            if(phone != null && !"".equals(phone)) {
                clientPhone.setText(phone);
            } else {
                clientPhone.setText("---");
            }

            code = (String) user.getProperty("clientCode");
            // Visibility of the code label is decided by LayoutHelper from the code value.
            LayoutHelper.checkTextViewVisibility(code, clientCode);

            //Age
            int birthday = (int)user.getProperty("birthday");
            // Stays empty unless a birthday is set and the computed age is at least 1. A newborn
            // therefore shows no age.
            String clientAge = "";
            if(birthday != 0) {
                if (DateTimeConverter.calculateAge(birthday) >= 1) {
                    int age = DateTimeConverter.calculateAge((int) user.getProperty("birthday"));
                    clientAge = age + "";
                }
            }

            // Birthday
            String clientGender="";
            // A birthday of 0 means none is stored. Both the date and its icon are hidden and the
            // text is cleared.
            if(birthday != 0) {
                // Only a near birthday is shown, formatted as day/month/year. Any failure while
                // converting or formatting hides both views instead.
                if (DateTimeConverter.isBirthdayNear(birthday)) {

                    try {

                        clientBday.setVisibility(View.VISIBLE);
                        SimpleDateFormat sdfDateToCompare = new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault());
                        Date innerDate = DateTimeConverter.convertInttoDate(birthday);
                        clientBday.setText(sdfDateToCompare.format(innerDate));

                        clientBdayIcon.setVisibility(View.VISIBLE);

                    } catch (Exception ex) {
                        clientBday.setVisibility(View.GONE);
                        clientBdayIcon.setVisibility(View.GONE);
                    }
                } else {
                    clientBday.setVisibility(View.GONE);
                    clientBday.setText("");

                    clientBdayIcon.setVisibility(View.GONE);
                }
            } else {
                clientBday.setVisibility(View.GONE);
                clientBday.setText("");

                clientBdayIcon.setVisibility(View.GONE);
            }
            // Gender 1 gives "M" and 2 gives "F". Any other value leaves clientGender empty, so
            // only the age shows.
            int gender = (int) user.getProperty("gender");
            switch(gender)
            {
                case 1:
                    clientGender = "M";
                    break;
                case 2:
                    clientGender = "F";
                    break;
            }

            // Age and letter are joined with no space. Age 34 and gender 2 give "34F". No age and
            // no known gender give an empty label.
            clientAgeGender.setText(clientAge + clientGender);
        }

        /**
         * Left empty. The row tap is handled by the listener set in the constructor.
         */
        @Override
        public void onClick(View v) {

        }

        /**
         * Only the minute is used. The hour always comes from selectedDate, which the selectable
         * times already fix.
         */
        @Override
        public void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int second) {


            // Not cancelable, so the admin waits until every exit path below dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.appointment_saving));
            progressDialog.show();

            DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
            // Counts active appointments (status 1) whose stored hour value equals selectedDate.
            // The string is placed into the clause as a number.
            dataQueryBuilder.setWhereClause("status = 1 and appointmentDateTime = " + selectedDate);
            dataQueryBuilder.setPageSize(100);

            Backendless.Data.of(Appointment.class).getObjectCount(dataQueryBuilder, new AsyncCallback<Integer>() {
                @Override
                public void handleResponse(Integer appointmentSearchResult) {

                    int appointmentCount = appointmentSearchResult.intValue();

                    // The count is compared later with the slot limit. Only a negative count is
                    // treated as an error.
                    if (appointmentCount >= 0) {

                        // Without stored schedules, no slot limit can be known, so booking stops
                        // with an error.
                        ArrayList<Schedule> localStoredSchedules = AppData.getScheduleList(context);

                        if(localStoredSchedules == null || localStoredSchedules.isEmpty()) {
                            LayoutHelper.standardErrorMessage(context);
                            progressDialog.dismiss();
                            return;
                        }

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(DateTimeConverter.convertDateTimeStringtoDate(selectedDate));
                        // Calendar.MONTH starts at 0, so 1 is added to match the schedule's month
                        // numbers. For March, MONTH is 2 and selectedMonth is 3.
                        int selectedMonth = calendar.get(Calendar.MONTH) + 1;
                        int selectedDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);


                        Schedule selectedSchedule = null;

                        // Does not stop at the first match, so if several schedules share the
                        // month, the last one in the list is used.
                        for(Schedule item : localStoredSchedules) {
                            if(item.getMonth().intValue() == selectedMonth) {
                                selectedSchedule = item;
                            }
                        }

                        if(selectedSchedule == null) {
                            LayoutHelper.standardErrorMessage(context);
                            progressDialog.dismiss();
                            return;
                        }

                        HashMap<String, String> dailySchedule = null;

                        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Sunday
                        // therefore reads getDay1 and Saturday reads getDay7. Each day is JSON
                        // parsed into a map from hour string to slot count.
                        switch(selectedDayOfWeek)
                        {
                            case 1:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay1(), new TypeToken<HashMap<String, String>>() {}.getType());
                                break;
                            case 2:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay2(), new TypeToken<HashMap<String, String>>() {}.getType());

                                break;
                            case 3:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay3(), new TypeToken<HashMap<String, String>>() {}.getType());

                                break;
                            case 4:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay4(), new TypeToken<HashMap<String, String>>() {}.getType());

                                break;
                            case 5:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay5(), new TypeToken<HashMap<String, String>>() {}.getType());

                                break;
                            case 6:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay6(), new TypeToken<HashMap<String, String>>() {}.getType());

                                break;
                            case 7:
                                dailySchedule = new Gson().fromJson(selectedSchedule.getDay7(), new TypeToken<HashMap<String, String>>() {}.getType());

                                break;
                        }

                        if(dailySchedule != null) {
                            // The schedule keys hours without a leading zero, so a key like "09"
                            // is changed to "9" before the lookup.
                            String hourKey = DateTimeConverter.convertDateTimeStringtoHourString(selectedDate);
                            //Strip the leading zero of the hour
                            if(DateTimeConverter.convertDateTimeStringtoHourString(selectedDate).startsWith("0")) {
                                hourKey = hourKey.substring(1);
                            }
                            //Get max slots
                            String slotsString = dailySchedule.get(hourKey);

                            // An hour missing from the day's map means the hour is not bookable
                            // and is reported as an error.
                            if(slotsString != null) {

                                int currentHourAvbSlots = 0;

                                // The map value must be a decimal integer string, or
                                // Integer.parseInt throws NumberFormatException.
                                currentHourAvbSlots = Integer.parseInt(slotsString);

                                // Per-hour overrides are keyed by the same numeric value as
                                // selectedDate. When one exists, it replaces the schedule's slot
                                // count for this hour.
                                HashMap<Double, Integer> customSlots = AppData.getCustomSlotsAvailable(context);
                                if(customSlots != null && !customSlots.isEmpty()) {
                                    if(customSlots.get(Double.valueOf(selectedDate)) != null) {
                                        currentHourAvbSlots = customSlots.get(Double.valueOf(selectedDate)).intValue();
                                    }
                                }

                                //Check available slots
                                if (currentHourAvbSlots - appointmentCount >= 1) {

                                    // Stores the hour as the same numeric value used in the count
                                    // query, so later counts for this hour include this
                                    // appointment. The minute is kept separately.
                                    Appointment appointment = new Appointment();
                                    appointment.setAppointmentDateTime(Double.valueOf(selectedDate));
                                    appointment.setAppointmentMinuteTime(minute);

                                    //Set AppointmentStatus
                                    appointment.setStatus(1);

                                    // Sets both the client id and the client object before saving.
                                    // The relation is also written explicitly after the save.
                                    appointment.setClientId(user.getObjectId());
                                    appointment.setClient(user);


                                    // Save first, relate second. The relation call needs the new
                                    // appointment's objectId, which only exists once the save
                                    // succeeds.
                                    Backendless.Data.of(Appointment.class).save(appointment, new AsyncCallback<Appointment>() {
                                        @Override
                                        public void handleResponse(Appointment response) {
                                            if (response != null) {                                                //Save relationship
                                                final HashMap objectToRelateF = new HashMap();
                                                objectToRelateF.put("objectId", response.getObjectId());

                                                final HashMap relatedObjectIdF = new HashMap();
                                                relatedObjectIdF.put("objectId", user.getObjectId());

                                                final ArrayList bulkRelatedObjectsF = new ArrayList();
                                                bulkRelatedObjectsF.add(relatedObjectIdF);

                                                // Links the new appointment's "client" relation to
                                                // this user by objectId. The response holds the
                                                // number of relations set.
                                                Backendless.Data.of("Appointment").addRelation(objectToRelateF, "client", bulkRelatedObjectsF, new AsyncCallback<Integer>() {
                                                    @Override
                                                    public void handleResponse(Integer response) {
                                                        if (response != null) {
                                                            // Only reached after both the save and the relation
                                                            // succeed. positiveResult then sends the
                                                            // notification and leaves the screen.
                                                            positiveResult(user, progressDialog);
                                                        } else {
                                                            progressDialog.dismiss();
                                                            LayoutHelper.standardErrorMessage(context);
                                                        }
                                                    }

                                                    @Override
                                                    public void handleFault(BackendlessFault fault) {
                                                        // When the helper reports an expired login, the
                                                        // callback returns here without removing the
                                                        // appointment or dismissing the dialog.
                                                        if (Helpers.didLoginExpire(context, fault)) return;
                                                        // Removes the just-saved appointment when linking it
                                                        // fails, so an unlinked booking does not keep using
                                                        // up a slot. The relation fault's message is shown
                                                        // whether or not the removal succeeds.
                                                        Backendless.Data.of(Appointment.class).remove(response, new AsyncCallback<Long>() {
                                                            @Override
                                                            public void handleResponse(Long response) {
                                                                progressDialog.dismiss();
                                                                Toast.makeText(context, fault.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                            @Override
                                                            public void handleFault(BackendlessFault removeFault) {
                                                                progressDialog.dismiss();
                                                                Toast.makeText(context, fault.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {
                                            // As above, an expired login ends this callback at
                                            // once.
                                            if (Helpers.didLoginExpire(context, fault)) return;
                                            progressDialog.dismiss();
                                            LayoutHelper.standardErrorMessage(context);
                                        }
                                    });


                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(context, context.getResources().getString(R.string.schedule_timeslot_full), Toast.LENGTH_LONG).show();

                                    //No available slots
                                }
                            } else {
                                progressDialog.dismiss();
                                LayoutHelper.standardErrorMessage(context);
                            }
                        } else {
                            progressDialog.dismiss();
                            LayoutHelper.standardErrorMessage(context);
                        }
                    } else {
                        progressDialog.dismiss();
                        LayoutHelper.standardErrorMessage(context);
                    }
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    // A failed count leaves the slot check with no data, so booking stops before
                    // anything is saved.
                    if (Helpers.didLoginExpire(context, fault)) return;
                    progressDialog.dismiss();

                    LayoutHelper.standardErrorMessage(context);
                }
            });
        }


        /**
         * Required by the picker's listener interface; notes are not used in this flow.
         */
        @Override
        public void onNotesSet(String notes) {

        }

        /**
         * Required by the picker's listener interface; client codes set in the picker are ignored
         * here.
         */
        @Override
        public void onClientCodeSet(String code) {

        }

        /**
         * Runs after the appointment is saved and linked. It notifies the booked user and then
         * sends the admin back to MainActivity.
         */
        private void positiveResult(BackendlessUser user, final ProgressDialog progressDialog) {
            String notificationTitle = context.getResources().getString(R.string.notif_booked_appointment);
            String notification = context.getResources().getString(R.string.notif_booked_appointment_details);

            // The user's stored locale selects the notification language. Only "th", "ja" and "en"
            // are recognised. A null or other value keeps the strings from the device locale read
            // above.
            String blUserLocale = (String)user.getProperty("blUserLocale");

            //Used to set a custom notification based on the user locale
            if(blUserLocale == null) {

            }
            else {
                switch(blUserLocale) {
                    case "th":
                        notificationTitle = Helpers.getStringForLocale(context, "th", R.string.notif_booked_appointment);
                        notification = Helpers.getStringForLocale(context, "th", R.string.notif_booked_appointment_details);
                        break;
                    case "ja":
                        notificationTitle = Helpers.getStringForLocale(context, "ja", R.string.notif_booked_appointment);
                        notification = Helpers.getStringForLocale(context, "ja", R.string.notif_booked_appointment_details);
                        break;
                    case "en":
                        notificationTitle = Helpers.getStringForLocale(context, "en", R.string.notif_booked_appointment);
                        notification = Helpers.getStringForLocale(context, "en", R.string.notif_booked_appointment_details);
                        break;
                    default:
                        break;
                }
            }

            // Each user's pushes go to a channel named after their user id.
            String channelName = user.getUserId(); // the channel name for publish/subscribe

            // Sends the same title and text as both Android and iOS push headers, with the iOS
            // badge set to 1.
            PublishOptions publishOptions = new PublishOptions();
            publishOptions.putHeader("android-content-title", notificationTitle);
            publishOptions.putHeader("android-ticker-text", notificationTitle);
            publishOptions.putHeader("android-content-text", notification);
            publishOptions.putHeader("ios-alert-title", notificationTitle);
            publishOptions.putHeader("ios-alert-body", notification);
            publishOptions.putHeader("ios-badge", "1");

            // Both callbacks end the same way. The appointment already exists, so a failed push
            // still reports success and navigates away.
            Backendless.Messaging.publish(channelName, notification, publishOptions, new AsyncCallback<MessageStatus>() {
                @Override
                public void handleResponse(MessageStatus response) {
                    progressDialog.dismiss();
                    Toast.makeText(context, String.format(context.getResources().getString(R.string.appointment_booked_admin), name), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity in the task and closes the
                    // booking screens above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    progressDialog.dismiss();
                    Toast.makeText(context, String.format(context.getResources().getString(R.string.appointment_booked_admin), name), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * SEARCH FILTER
     */
    private static List<BackendlessUser> filteredUsers;

    /**
     * Changes only the filtered list and tells the RecyclerView which row went, so it can animate
     * the removal.
     */
    public BackendlessUser removeItem(int position) {
        final BackendlessUser model = filteredUsers.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    /**
     * Inserts into the filtered list at a position in the filtered list, for an animated
     * insertion.
     */
    public void addItem(int position, BackendlessUser model) {
        filteredUsers.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Remove then add at toPosition, so toPosition is read against the list after the removal.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final BackendlessUser model = filteredUsers.remove(fromPosition);
        filteredUsers.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Turns the shown list into models in three passes. Removals go first so additions and moves
     * work on indexes free of stale rows. Moves go last to fix the order.
     */
    public void animateTo(List<BackendlessUser> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<BackendlessUser> newModels) {
        // Walks backwards so removing index i does not shift indexes still to be visited.
        for (int i = filteredUsers.size() - 1; i >= 0; i--) {
            final BackendlessUser model = filteredUsers.get(i);
            // Membership uses the list's contains, so matching depends on BackendlessUser's
            // equals.
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<BackendlessUser> newModels) {
        // Inserts each missing user at its index in newModels. Because removals came first, every
        // earlier index already holds a user from newModels.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final BackendlessUser model = newModels.get(i);
            if (!filteredUsers.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<BackendlessUser> newModels) {
        // Walks from the end of newModels and moves each user found elsewhere to its target index.
        // The list is already limited to the same users, so these moves leave it in newModels
        // order. For filtered [B, A] and target [A, B], B at toPosition 1 is found at 0 and moved,
        // giving [A, B].
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final BackendlessUser model = newModels.get(toPosition);
            final int fromPosition = filteredUsers.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
