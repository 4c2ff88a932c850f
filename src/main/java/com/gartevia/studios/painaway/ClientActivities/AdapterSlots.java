/*
 * Lists the time slots of a day for ScheduleActivity, one row per slot time, and opens
 * BookingActivity when a bookable slot is tapped. Slot times are Double keys of a map whose values
 * are free appointment counts or negative state codes; the keys are sorted into a list that maps
 * row positions to map entries. Almost all state is static, shared by the static ViewHolder and by
 * every adapter instance, and the constructor and notifyDataSetUpdated overwrite it. A tap removes
 * every other row, then after 500 ms starts the booking screen with the slot's details.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AdapterSlots extends RecyclerView.Adapter<AdapterSlots.ViewHolderSlots> {
    /**
     * Static so the static ViewHolder can reach it; each new adapter overwrites it.
     */
    private static Context context;

    private LayoutInflater layoutInflater;

    /**
     * Sorted keys of slots; a row position indexes this list, and the key then looks up slots.
     * Both must change together.
     */
    private static ArrayList<Double> timeslots = new ArrayList<>();
    /**
     * Holds the caller's map object, so clear() and removeOtherItems also change the caller's map.
     */
    private static HashMap<Double,Integer> slots = new HashMap<>();
    private static String staffListString;
    /**
     * Read from AppData once when the adapter is built; it decides whether full slots can be
     * booked through the wait list.
     */
    private static Boolean waitListEnabled = false;
    private static ScheduleActivity activity;
    /**
     * The most recently built adapter; click handlers call removeOtherItems on it.
     */
    private static AdapterSlots adapter;

    /**
     * Values of 1 or more count free appointments; 0 is a full slot, -1 none, -2 lunch and -3
     * still loading.
     */
    private static final int SLOT_TYPE_WAITING_LIST = 0;
    private static final int SLOT_TYPE_NO_AVAILABILITY = -1;
    private static final int SLOT_TYPE_LUNCH = -2;
    private static final int SLOT_TYPE_LOADING = -3;

    public AdapterSlots(Context context, ScheduleActivity activity, HashMap<Double,Integer> allSlots, String staff) {
        layoutInflater = LayoutInflater.from(context);
        slots = allSlots;
        // The static list is cleared first, so keys of an earlier instance do not stay in place.
        timeslots.clear();
        timeslots.addAll(allSlots.keySet());
        // Sorts ascending, so rows appear in time order whatever order the map keys come in.
        Collections.sort(timeslots);
        this.activity = activity;
        this.context = context;
        staffListString = staff;
        waitListEnabled = AppData.getShowWaitList(context);
        adapter = AdapterSlots.this;
    }

    public void clear() {
        slots.clear();
        timeslots.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the map and rebuilds the sorted key list before a full rebind, keeping positions in
     * step with the new data.
     */
    public void notifyDataSetUpdated(HashMap<Double,Integer> allSlots) {
        slots = allSlots;
        timeslots.clear();
        timeslots.addAll(allSlots.keySet());
        Collections.sort(timeslots);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolderSlots onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.slots_list,parent,false);
        return new ViewHolderSlots(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolderSlots holder, int position) {
        holder.bind(timeslots.get(position));
    }

    /**
     * Walks from the end so removing index i never shifts an index still to be visited. With four
     * rows and position_kept 1 it removes 3, 2, then 0, leaving the kept slot at position 0. A
     * position_kept of -1 removes every row.
     */
    public void removeOtherItems(int position_kept) {
        for (int i = timeslots.size() - 1; i >= 0; i--) {
            if (i != position_kept){
                slots.remove(timeslots.get(i));
                timeslots.remove(i);
                this.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return timeslots.size();
    }


    /**
     * Static, so it reaches adapter state only through the static fields.
     */
    static class ViewHolderSlots extends RecyclerView.ViewHolder {
        private TextView appointmentTime,appointmentsAvailable,appointmentsMessage,appointmentsWaitList;
        private ImageView imageTime;
        /**
         * Kept as fields so the click runnable can send this slot's values to BookingActivity.
         */
        private String dateTimeAppointment=null, timeAppointment=null, availableAppointments=null;
        private ProgressBar progressbar;
        private CardView slotCard;
        RelativeLayout container;

        public ViewHolderSlots(@NonNull View itemView) {
            super(itemView);

            appointmentTime = itemView.findViewById(R.id.appointmentTime);
            appointmentsAvailable = itemView.findViewById(R.id.appointmentsAvailable);
            appointmentsMessage = itemView.findViewById(R.id.appointmentsMessage);
            appointmentsWaitList = itemView.findViewById(R.id.appointmentWaitList);
            imageTime = itemView.findViewById(R.id.timeImage);
            progressbar = itemView.findViewById(R.id.progressBar);
            slotCard = itemView.findViewById(R.id.slot_card);
            container = itemView.findViewById(R.id.slots_container);
        }

        public void bind(final Double timeslot) {
            dateTimeAppointment = DateTimeConverter.convertDateTimeDoubleToString(timeslot);
            timeAppointment = DateTimeConverter.convertDateTimeDoubletoTimeString(timeslot);

            // Every key in timeslots has an entry in slots because the two are always filled
            // together.
            int available = slots.get(timeslot);

            // A value of 3 gives "3 " plus the localized suffix; 0 and -1 both show the
            // no-appointments text, and loading shows nothing.
            switch (available){
                case SLOT_TYPE_LOADING : availableAppointments = ""; break;
                case SLOT_TYPE_LUNCH :
                    availableAppointments = context.getResources().getString(R.string.schedule_lunch_break);
                    break;
                case SLOT_TYPE_NO_AVAILABILITY :
                case SLOT_TYPE_WAITING_LIST :
                    availableAppointments = context.getResources().getString(R.string.schedule_no_appointments);
                    break;
                default : availableAppointments = available +
                        " "+context.getResources().getString(R.string.schedule_appointments_suffix);
                    break;
            }

            //Show the time of the slot
            appointmentTime.setText(timeAppointment);

            appointmentsAvailable.setText(availableAppointments);
            //get first hour of appointment
            int appointmentStartHour = DateTimeConverter.convertDateTimeStringtoHourInt(dateTimeAppointment);

            //Set Image background according to time
            if(appointmentStartHour<=11){
                imageTime.setImageResource(R.drawable.ic_weather_sunset_up_white_48dp);
            } else if (appointmentStartHour>=17) {
                imageTime.setImageResource(R.drawable.ic_weather_sunset_down_white_48dp);
            } else {
                imageTime.setImageResource(R.drawable.ic_weather_sunny_white_48dp);
            }

            // Grey is applied first so a recycled row never keeps the colours of an earlier
            // bookable slot.
            int grey = Color.parseColor("#9E9E9E");
            imageTime.setColorFilter(grey, android.graphics.PorterDuff.Mode.SRC_IN);
            appointmentTime.setTextColor(grey);
            appointmentsAvailable.setTextColor(grey);

            // The food icon replaces the time icon only for a lunch slot starting at hour 14 or
            // 15.
            if(appointmentStartHour>=14 && appointmentStartHour<=15
                    && available == SLOT_TYPE_LUNCH     ) {
                //This is the lunch break time, show the food icon
                imageTime.setImageResource(R.drawable.ic_food_variant_white_48dp);
                imageTime.setColorFilter(grey, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            if(available == SLOT_TYPE_WAITING_LIST && waitListEnabled) {
                //Full slot with the wait list enabled, show the wait list label
                appointmentsWaitList.setVisibility(View.VISIBLE);
            } else {
                appointmentsWaitList.setVisibility(View.GONE);
            }

            //Slot is loaded
            if(available > SLOT_TYPE_LOADING){
                progressbar.setVisibility(View.GONE);
                //Hide the message
                appointmentsMessage.setVisibility(View.GONE);

                //Dim all views if the slot is unavailable
                if( available==SLOT_TYPE_LUNCH ||
                    available==SLOT_TYPE_NO_AVAILABILITY ||
                    available==SLOT_TYPE_WAITING_LIST          ) {
                    appointmentTime.setTextColor(grey);
                    appointmentsAvailable.setTextColor(grey);
                    appointmentsMessage.setTextColor(grey);
                    imageTime.setColorFilter(grey, android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    //Appointments are available, make it not grey
                    appointmentTime.setTextColor(Color.parseColor("#424242"));
                    appointmentsAvailable.setTextColor(Color.parseColor("#424242"));
                    appointmentsMessage.setTextColor(Color.parseColor("#424242"));
                    imageTime.setColorFilter(Color.parseColor("#FDD835"), android.graphics.PorterDuff.Mode.SRC_IN);
                }

                //Only clickable with free appointments or a full slot with the wait list enabled
                if (available < 1 && (available!=SLOT_TYPE_WAITING_LIST || !waitListEnabled)) {
                    slotCard.setClickable(false);
                } else {
                    slotCard.setClickable(true);
                    //Set Click Listener to open appointment
                    slotCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Keeps only the tapped row, then waits 500 ms before launching the
                            // booking screen.
                            adapter.removeOtherItems(getAdapterPosition());
                            itemView.postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    // Starting an activity from the application context needs
                                    // FLAG_ACTIVITY_NEW_TASK, which is added below.
                                    Intent intent = new Intent(context.getApplicationContext(), BookingActivity.class);
                                    intent.putExtra("selectedDate", dateTimeAppointment);
                                    intent.putExtra("selectedAvailable", available);
                                    intent.putExtra("appointmentsAvailable", availableAppointments );
                                    intent.putExtra("staffAvailable", staffListString );
                                    intent.putExtra("appointmentTime", timeAppointment);
                                    //Get the slots of the day with the corresponding timestamp format
                                    String timestamp = dateTimeAppointment.substring(dateTimeAppointment.indexOf("."));
                                    timestamp = timestamp.replace(".","");
                                    //Drop a leading zero to match the schedule keys
                                    if(timestamp.startsWith("0")){
                                        timestamp = timestamp.substring(1);
                                    }
                                    // The matching entry of the activity's scheduleToday is passed
                                    // as text.
                                    intent.putExtra("scheduleSlots", String.valueOf(activity.scheduleToday.get(timestamp)) );

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }, 500);
                        }
                    });
                }
            } else {
                // A loading slot shows the progress bar until the data is updated and the row is
                // bound again.
                progressbar.setVisibility(View.VISIBLE);
            }
        }

    }

}
