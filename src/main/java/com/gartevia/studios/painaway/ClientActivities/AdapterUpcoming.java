/*
 * Shows a user's upcoming appointments as cards in a RecyclerView and lets the user cancel or
 * discard them through status-specific dialogs. The adapter shows either a single empty-state row
 * or one card per Appointment. ViewHolderUpcoming.bind works out the appointment time and styles
 * the card by status, and its onClick opens the dialog for that status. Confirming a dialog asks
 * Backendless to remove the appointment or save it with a new negative status. On success the item
 * is dropped from the shared static list, the adapter is notified, and the list is stored again
 * through UserData.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.MessageStatus;
import com.backendless.messaging.PublishOptions;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AdapterUpcoming extends RecyclerView.Adapter {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder: 0 selects the
     * empty-state row and 1 an appointment card.
     */
    int TYPE_EMPTY = 0;
    int TYPE_APPOINTMENT = 1;

    private LayoutInflater layoutInflater;
    /**
     * Being static, this is reachable from the static nested ViewHolderUpcoming, which uses it to
     * notify after a server call. Each new AdapterUpcoming overwrites this, the list, the context
     * and the fragment for every existing holder.
     */
    private static AdapterUpcoming adapter;
    /**
     * The list passed in is kept by reference, not copied. So clear and the removals in the click
     * callbacks also change the caller's list.
     */
    private static ArrayList<Appointment> listUpcoming = new ArrayList<>();
    private static Context context;
    private static ProfileFragment profileFragment;

    /**
     * Keeps the inflater for onCreateViewHolder and fills the static fields the holders read.
     * Constructing a second adapter redirects every holder's callbacks to that one.
     */
    public AdapterUpcoming(Context context, ProfileFragment fragment, ArrayList<Appointment> upcomingList) {
        super();
        layoutInflater = LayoutInflater.from(context);
        listUpcoming = upcomingList;
        AdapterUpcoming.context = context;
        AdapterUpcoming.profileFragment = fragment;
        adapter = this;
    }

    /**
     * The type depends only on whether the list is empty, not on position. With no appointments,
     * the one row reported by getItemCount is the empty layout; otherwise every row is a card.
     */
    @Override
    public int getItemViewType(int position) {
        return listUpcoming.size() == 0 ? TYPE_EMPTY : TYPE_APPOINTMENT;
    }

    /**
     * Inflates upcoming_list_empty for TYPE_EMPTY and upcoming_list for any other value, so an
     * unexpected type still gets a card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            View v = layoutInflater.inflate(R.layout.upcoming_list_empty, parent, false);
            return new ViewHolderEmpty(v);
        }
        else {
            View v = layoutInflater.inflate(R.layout.upcoming_list, parent, false);
            return new ViewHolderUpcoming(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With an empty list, position 0 is the empty-state row and there is no appointment to
        // read, so binding is skipped. The instanceof check keeps an empty holder from being cast.
        if (listUpcoming.size() > 0) {
            final Appointment appointment = listUpcoming.get(position);
            if (holder instanceof ViewHolderUpcoming) {
                ((ViewHolderUpcoming) holder).bind(appointment);
            }
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = listUpcoming.size();
        // An empty list still reports one item so the empty-state layout appears. For example, 0
        // appointments give 1 row and 3 appointments give 3 rows.
        if (listUpcoming.size() == 0)
            itemCount = 1;

        return itemCount;
    }

    /**
     * Empties the stored list in place, which also empties the list object the caller handed in,
     * then redraws so the empty row shows.
     */
    public void clear() {
        listUpcoming.clear();
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new list reference rather than copying its items. Later removals from the card
     * dialogs act on this new list.
     */
    public void notifyDataSetUpdated(ArrayList<Appointment> upcomingList) {
        listUpcoming = upcomingList;
        notifyDataSetChanged();
    }

    /**
     * Card for one appointment. It keeps the bound Appointment and its computed Date so that
     * onClick builds its dialog and server call from the same values shown on the card.
     */
    static class ViewHolderUpcoming extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Appointment appointment;
        private Date upcomingDate;
        private CardView upcomingCard;
        private TextView calendarIconMonth;
        private TextView calendarIconDate;
        private TextView appointmentTime;
        private TextView appointmentDay;
        private TextView appointmentDate;
        private TextView appointmentStatus;
        private ImageView appointmentStatusIcon;

        public ViewHolderUpcoming(View itemView) {
            super(itemView);
            upcomingCard = (CardView) itemView.findViewById(R.id.upcoming_card);
            calendarIconMonth = (TextView) itemView.findViewById(R.id.calendarIconMonth);
            calendarIconDate = (TextView) itemView.findViewById(R.id.calendarIconDate);
            appointmentTime = (TextView) itemView.findViewById(R.id.appointmentTime);
            appointmentDay = (TextView) itemView.findViewById(R.id.appointmentDay);
            appointmentDate = (TextView) itemView.findViewById(R.id.appointmentDate);
            appointmentStatus = (TextView) itemView.findViewById(R.id.appointmentStatus);
            appointmentStatusIcon = (ImageView) itemView.findViewById(R.id.appointmentStatusIcon);
        }

        /**
         * Runs on every bind, including for recycled holders, so the appointment, the date and the
         * click listener are reset each time.
         */
        public void bind(Appointment appointmentItem) {
            this.appointment = appointmentItem;

            //Calculate date then add time to it
            upcomingDate = new Date();
            // The stored date-time value is turned into text and parsed with the pattern
            // yyyyMMdd.HH, so only the day and the hour are kept. The appointment's minute field
            // is then added on top. For example, text whose hour part is 14 plus a minute time of
            // 30 gives 14:30 on that day.
            try {
                String originalAppointmentTime = DateTimeConverter.convertDateTimeDoubleToString(appointmentItem.getAppointmentDateTime());
                upcomingDate = DateTimeConverter.addTimetoDate(
                        new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault()).parse(originalAppointmentTime),//Get time without minutes
                        0, //Hours to add
                        appointmentItem.getAppointmentMinuteTime());//Minutes to add
            }
            catch (ParseException e) {
                // On a parse failure upcomingDate keeps its starting value, the current time, and
                // the card shows that instead.
                e.printStackTrace();
            }

            // Month abbreviation and day number fill the calendar icon, and the full weekday name
            // fills the day view, all in LocaleHelper's default locale.
            calendarIconMonth.setText(new SimpleDateFormat("MMM", LocaleHelper.getDefault()).format(upcomingDate));
            calendarIconDate.setText(new SimpleDateFormat("dd", LocaleHelper.getDefault()).format(upcomingDate));
            appointmentDay.setText(new SimpleDateFormat("EEEE", LocaleHelper.getDefault()).format(upcomingDate));
            appointmentDate.setText(DateTimeConverter.convertDateToDateString(upcomingDate));
            // Each handled status sets the status text, time text, colours and icon. A status
            // other than -1, 0 or 1 sets none of them, so a recycled card keeps whatever its
            // previous bind wrote.
            switch (appointmentItem.getStatus()) {
                case -1: //Rejected
                    appointmentStatus.setText(context.getResources().getString(R.string.user_status_declined));
                    appointmentStatus.setTextColor(context.getResources().getColor(R.color.red));

                    // A declined appointment shows only its start time, in bold red.
                    appointmentTime.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault()).format(upcomingDate));
                    appointmentTime.setTextColor(context.getResources().getColor(R.color.red));
                    appointmentTime.setTypeface(null, Typeface.BOLD);

                    appointmentStatusIcon.setImageResource(R.drawable.ic_close_circle_white_18dp);
                    appointmentStatusIcon.setColorFilter(context.getResources().getColor(R.color.red));
                    break;
                case 0: //Pending
                    appointmentStatus.setText(context.getResources().getString(R.string.user_status_pending));
                    appointmentStatus.setTextColor(context.getResources().getColor(R.color.gray));

                    // A pending appointment shows a one-hour range. A start of 14:30 gives "14:30
                    // - 15:30", written in the pattern from getTimeFormat. Calendar.add carries
                    // past midnight, so 23:30 gives an end of 00:30.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(upcomingDate);
                    cal.add(Calendar.HOUR_OF_DAY, 1);
                    String appointmentTimeStart = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault()).format(upcomingDate);
                    String appointmentTimeEnd = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault()).format(cal.getTime());

                    appointmentTime.setText(appointmentTimeStart + " - " + appointmentTimeEnd);
                    appointmentTime.setTextColor(context.getResources().getColor(R.color.gray));
                    appointmentTime.setTypeface(null, Typeface.ITALIC);

                    appointmentStatusIcon.setImageResource(R.drawable.ic_help_circle_white_18dp);
                    appointmentStatusIcon.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 1: //Accepted
                    appointmentStatus.setText(context.getResources().getString(R.string.user_status_accepted));
                    appointmentStatus.setTextColor(context.getResources().getColor(R.color.green));

                    // An accepted appointment shows only its start time, in bold green.
                    appointmentTime.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault()).format(upcomingDate));
                    appointmentTime.setTextColor(context.getResources().getColor(R.color.green));
                    appointmentTime.setTypeface(null, Typeface.BOLD);

                    appointmentStatusIcon.setImageResource(R.drawable.ic_checkbox_marked_circle_white_18dp);
                    appointmentStatusIcon.setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            // The whole card is the click target; onClick matches its id.
            upcomingCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only a click whose view id is the card opens a dialog.
            if (v.getId() == R.id.upcoming_card) {
                //Display dialog depending on status
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The dialog, its buttons and the server call depend on the status at click time;
                // any other status does nothing.
                switch (appointment.getStatus()) {
                    case -1: //Rejected
                        // The admin note is added only when it is non-null and non-empty.
                        // Otherwise the message ends with a trailing space and no note.
                        String adminMessage = "";
                        if (appointment.getAdminMessage() != null && !appointment.getAdminMessage().isEmpty())
                            adminMessage = context.getResources().getString(R.string.dialog_declined_note_prefix) + appointment.getAdminMessage();

                        builder.setTitle(context.getResources().getString(R.string.dialog_declined_title));
                        builder.setMessage(context.getResources().getString(R.string.dialog_declined_message) + " " + adminMessage);
                        builder.setPositiveButton(context.getResources().getString(R.string.dialog_declined_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // This progress dialog cannot be cancelled by the user, so it
                                // stays until a callback below dismisses it.
                                final ProgressDialog deleteDlg = new ProgressDialog(context);
                                deleteDlg.setMessage(context.getResources().getString(R.string.dialog_declined_deleting));
                                deleteDlg.setCancelable(false);
                                deleteDlg.show();

                                // A declined appointment is not removed from the server. It is
                                // saved with status -2, and the local object is changed before the
                                // save is sent and set back if the save fails.
                                appointment.setStatus(-2);
                                Backendless.Data.of(Appointment.class).save(appointment, new AsyncCallback<Appointment>() {
                                    @Override
                                    public void handleResponse(Appointment response) {
                                        // A null response is handled like a failure: the status
                                        // goes back to -1 and the standard error is shown.
                                        if (response != null) {
                                            // The push text is the user's name followed by the
                                            // appointment time, day-month-year date and short
                                            // weekday, formatted from upcomingDate.
                                            String pushText = UserData.getName(context) + ": " + new SimpleDateFormat("HH:mm - dd/MM/yyyy (EEE)", LocaleHelper.getDefault()).format(upcomingDate);

                                            //Send push notification
                                            PublishOptions publishOptions = new PublishOptions();
                                            // These headers give the title, ticker and body for
                                            // Android receivers and the alert title, body and
                                            // badge count for iOS receivers.
                                            publishOptions.putHeader("android-content-title", "Appointment Cancellation");
                                            publishOptions.putHeader("android-ticker-text", "Appointment Cancellation");
                                            publishOptions.putHeader("android-content-text", pushText);
                                            publishOptions.putHeader("ios-alert-title", "Appointment Cancellation");
                                            publishOptions.putHeader("ios-alert-body", pushText);
                                            publishOptions.putHeader("ios-badge", "1");
                                            // Published on the "admin" channel after the status
                                            // save has already succeeded.
                                            Backendless.Messaging.publish("admin", pushText, publishOptions, new AsyncCallback<MessageStatus>() {
                                                @Override
                                                public void handleResponse(MessageStatus response) {
                                                    // Both publish callbacks take the same steps, so the
                                                    // item leaves the list whether or not the push is
                                                    // delivered.
                                                    deleteDlg.dismiss();
                                                    Toast.makeText(context, context.getResources().getString(R.string.toast_cancel_success), Toast.LENGTH_LONG).show();
                                                    // ArrayList.remove(Object) drops the first element
                                                    // equal to this appointment. getAdapterPosition
                                                    // gives the holder's current row, so the matching
                                                    // row animates out.
                                                    listUpcoming.remove(appointment);
                                                    adapter.notifyItemRemoved(getAdapterPosition());

                                                    // Stores the shortened list so the saved copy
                                                    // matches what is shown.
                                                    UserData.saveUserAppointments(context, listUpcoming);
                                                }

                                                @Override
                                                public void handleFault(BackendlessFault fault) {
                                                    // Same steps as a delivered push: the server already
                                                    // holds the new status.
                                                    deleteDlg.dismiss();
                                                    Toast.makeText(context, context.getResources().getString(R.string.toast_cancel_success), Toast.LENGTH_LONG).show();
                                                    listUpcoming.remove(appointment);
                                                    adapter.notifyItemRemoved(getAdapterPosition());

                                                    UserData.saveUserAppointments(context, listUpcoming);
                                                }
                                            });
                                        }
                                        else {
                                            appointment.setStatus(-1);
                                            LayoutHelper.standardErrorMessage(context);
                                            deleteDlg.dismiss();
                                        }
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        // The local status is reverted first so the object matches
                                        // the server again, even when an expired login ends the
                                        // callback early.
                                        appointment.setStatus(-1);
                                        // When didLoginExpire reports an expired login, the
                                        // callback returns here without showing the standard
                                        // error.
                                        if (Helpers.didLoginExpire(context, fault))
                                            return;

                                        LayoutHelper.standardErrorMessage(context);
                                        deleteDlg.dismiss();
                                    }
                                });


                            }
                        });

                        // Dismiss only closes the dialog; nothing is changed locally or on the
                        // server.
                        builder.setNegativeButton(context.getResources().getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                        break;
                    case 0: //Pending
                        // A pending appointment is deleted from the server outright instead of
                        // being saved with a new status.
                        builder.setTitle(context.getResources().getString(R.string.dialog_pending_title));
                        builder.setMessage(context.getResources().getString(R.string.dialog_pending_message));
                        builder.setPositiveButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                final ProgressDialog cancelDlg = new ProgressDialog(context);
                                cancelDlg.setMessage(context.getResources().getString(R.string.dialog_canceling));
                                cancelDlg.setCancelable(false);
                                cancelDlg.show();

                                //Delete appointment from server
                                Backendless.Data.of(Appointment.class).remove(appointment, new AsyncCallback<Long>() {
                                    @Override
                                    public void handleResponse(Long response) {
                                        // On success the row is removed and the list stored in the
                                        // same way as for a declined appointment, but no push is
                                        // sent.
                                        cancelDlg.dismiss();
                                        Toast.makeText(context, context.getResources().getString(R.string.toast_cancel_success), Toast.LENGTH_LONG).show();
                                        listUpcoming.remove(appointment);
                                        adapter.notifyItemRemoved(getAdapterPosition());

                                        UserData.saveUserAppointments(context, listUpcoming);
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        // A failed removal leaves the local list as it was. No
                                        // status was changed here, so nothing needs reverting.
                                        if (Helpers.didLoginExpire(context, fault))
                                            return;

                                        LayoutHelper.standardErrorMessage(context);
                                        cancelDlg.dismiss();
                                    }
                                });
                            }
                        });

                        builder.setNegativeButton(context.getResources().getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                        break;
                    case 1: //Accepted
                        // The dialog message reuses the same time and date text shown on the card,
                        // built from upcomingDate.
                        String appointmentTime = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault()).format(upcomingDate);
                        String appointmentDate = DateTimeConverter.convertDateToDateString(upcomingDate);

                        builder.setTitle(context.getResources().getString(R.string.dialog_accepted_title));
                        builder.setMessage(context.getResources().getString(R.string.dialog_accepted_message_prefix) + " " + appointmentTime + " " + context.getResources().getString(R.string.dialog_accepted_bet_date_time) + " " + appointmentDate);
                        builder.setPositiveButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                final ProgressDialog cancelDlg = new ProgressDialog(context);
                                cancelDlg.setMessage(context.getResources().getString(R.string.dialog_canceling));
                                cancelDlg.setCancelable(false);
                                cancelDlg.show();

                                // An accepted appointment is cancelled by saving it with status -3
                                // rather than deleting it. The local status is set before the save
                                // and reset to 1 if the response is null or the save fails.
                                appointment.setStatus(-3);
                                Backendless.Data.of(Appointment.class).save(appointment, new AsyncCallback<Appointment>() {
                                    @Override
                                    public void handleResponse(Appointment response) {
                                        if (response != null) {
                                            cancelDlg.dismiss();
                                            Toast.makeText(context, context.getResources().getString(R.string.toast_cancel_success), Toast.LENGTH_LONG).show();
                                            listUpcoming.remove(appointment);
                                            adapter.notifyItemRemoved(getAdapterPosition());

                                            UserData.saveUserAppointments(context, listUpcoming);
                                        }
                                        else {
                                            appointment.setStatus(1);
                                            LayoutHelper.standardErrorMessage(context);
                                            cancelDlg.dismiss();
                                        }
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        appointment.setStatus(1);
                                        if (Helpers.didLoginExpire(context, fault))
                                            return;

                                        LayoutHelper.standardErrorMessage(context);
                                        cancelDlg.dismiss();
                                    }
                                });
                            }
                        });

                        builder.setNegativeButton(context.getResources().getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                        break;
                }
            }
        }
    }

    /**
     * Row shown when the list is empty. Its layout needs no data, so the holder only wraps the
     * view.
     */
    static class ViewHolderEmpty extends RecyclerView.ViewHolder {

        public ViewHolderEmpty(View itemView) {
            super(itemView);
        }
    }
}
