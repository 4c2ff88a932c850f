package com.gartevia.studios.painaway.AdminActivities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.backendless.BackendlessUser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.gartevia.studios.painaway.ClientActivities.PhotoActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomTimePicker.mRadialPickerLayout;
import com.gartevia.studios.painaway.CustomTimePicker.mTimePickerDialog;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.AdminAppointmentsHelper;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * RecyclerView adapter for new appointment requests on the admin screen. It keeps two lists: the
 * full list it was given and a filtered copy that is what the rows actually show. The view holder
 * passes both lists to the helper, so it can drop a row from each.
 */
public class AdapterAdminNew extends RecyclerView.Adapter<AdapterAdminNew.ViewHolderAdminNew> {

    private List<Appointment> listNewAppointments = new ArrayList<>();
    private List<Appointment> filteredNewAppointments;
    private LayoutInflater layoutInflater;
    private AdminActivity context;
    private static AdapterAdminNew adapter;

    AdapterAdminNew(AdminActivity context, List<Appointment> appointments) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listNewAppointments = appointments;
        this.context = context;
        adapter = this;
        // A copy, so that filtering and animated removals change only what is shown and never the
        // list passed in.
        filteredNewAppointments = new ArrayList<>(listNewAppointments);
    }

    /**
     * Clears the caller's list too, because listNewAppointments is the very list passed to the
     * constructor or to notifyDataSetUpdated, not a copy.
     */
    public void clear() {
        listNewAppointments.clear();
        filteredNewAppointments.clear();
        notifyDataSetChanged();
    }

    /**
     * Takes the new list as the full list by reference and shows a fresh copy of it, which drops
     * any filter in effect.
     */
    void notifyDataSetUpdated(List<Appointment> updatedData) {
        this.listNewAppointments = updatedData;
        this.filteredNewAppointments = new ArrayList<>(updatedData);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderAdminNew onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.layoutInflater.inflate(R.layout.admin_appointments_list_created, parent, false);
        return new ViewHolderAdminNew(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderAdminNew holder, int position) {
        holder.bind(filteredNewAppointments.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredNewAppointments.size();
    }

    private Appointment removeItem(int position) {
        final Appointment model = filteredNewAppointments.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Appointment appointment) {
        filteredNewAppointments.add(position, appointment);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final Appointment model = filteredNewAppointments.remove(fromPosition);
        filteredNewAppointments.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Turns the shown list into the given list with row animations. The order matters: removals
     * first, so additions insert at their final indexes, and moves last, to fix the order of rows
     * that survived. When it finishes, filteredNewAppointments holds exactly the given list's
     * items in its order, as long as that list has no duplicates.
     */
    public void animateTo(List<Appointment> appointments) {
        applyAndAnimateRemovals(appointments);
        applyAndAnimateAdditions(appointments);
        applyAndAnimateMovedItems(appointments);
    }

    /**
     * Walks backwards so that removing index i never shifts an index still to be visited.
     */
    private void applyAndAnimateRemovals(List<Appointment> appointments) {
        for (int i = filteredNewAppointments.size() - 1; i >= 0; i--) {
            final Appointment model = filteredNewAppointments.get(i);
            if (!appointments.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Walks forwards and inserts each missing item at its index in the target list. The items
     * before it are already in place, so i is never past the end.
     */
    private void applyAndAnimateAdditions(List<Appointment> appointments) {
        for (int i = 0, count = appointments.size(); i < count; i++) {
            final Appointment model = appointments.get(i);
            if (!filteredNewAppointments.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Walks from the end of the target list backwards. Each item that is already placed stays
     * behind the next insertion point. Example: shown [A,B,C], target [C,A,B]. B moves 1→2 giving
     * [A,C,B]... then A moves 0→1 giving [C,A,B], and C is then at 0.
     */
    private void applyAndAnimateMovedItems(List<Appointment> appointments) {
        for (int toPosition = appointments.size() - 1; toPosition >= 0; toPosition--) {
            final Appointment model = appointments.get(toPosition);
            final int fromPosition = filteredNewAppointments.indexOf(model);
            // indexOf gives -1 only when the item is missing, which cannot happen after the
            // additions; the check still keeps a bad index out of moveItem.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Sets the code on every appointment of this client in both lists. The same Appointment
     * objects are usually in both lists, so setting it twice does no harm. Then all rows are
     * redrawn, because that client may have several rows.
     */
    public void updateClientCode(BackendlessUser client, String clientCode) {
        for (Appointment a : listNewAppointments) {
            if (a.getClient().getUserId().equals(client.getObjectId()))
                a.getClient().setProperty("clientCode", clientCode);
        }
        for (Appointment a : filteredNewAppointments) {
            if (a.getClient().getUserId().equals(client.getObjectId()))
                a.getClient().setProperty("clientCode", clientCode);
        }
        notifyDataSetChanged();
    }

    /**
     * One row. It handles its own action buttons and also gets the time, notes and client-code
     * results from the dialogs opened by those buttons.
     */
    class ViewHolderAdminNew extends RecyclerView.ViewHolder implements View.OnClickListener, mTimePickerDialog.OnInfoSetListener {
        private ImageView clientImage, actionCode, actionCall, actionEmail, actionAccept, actionDecline, clientNotesIcon, clientBdayIcon;
        private TextView clientName, clientEmail, clientPhone, clientCode, clientNotes, clientBday, appointmentTime, appointmentDate, appointmentDay, clientAgeGender, created;
        /**
         * Cached by bind so that onClick can dial, mail or title the code dialog with the row's
         * current client, since holders are reused.
         */
        private String name, email, phone, code;

        private Appointment appointment;

        ViewHolderAdminNew(View itemView) {
            super(itemView);
            clientName = (TextView) itemView.findViewById(R.id.clientName);
            clientEmail = (TextView) itemView.findViewById(R.id.clientEmail);
            clientPhone = (TextView) itemView.findViewById(R.id.clientPhone);
            clientCode = (TextView) itemView.findViewById(R.id.clientCode);
            clientNotes = (TextView) itemView.findViewById(R.id.notes);
            clientNotesIcon = (ImageView) itemView.findViewById(R.id.notesIcon);
            clientBday = (TextView) itemView.findViewById(R.id.birthday);
            clientBdayIcon = (ImageView) itemView.findViewById(R.id.birthdayIcon);
            appointmentTime = (TextView) itemView.findViewById(R.id.appointmentTime);
            appointmentDay = (TextView) itemView.findViewById(R.id.appointmentDay);
            appointmentDate = (TextView) itemView.findViewById(R.id.appointmentDate);
            clientImage = (ImageView) itemView.findViewById(R.id.clientImage);
            clientAgeGender = (TextView) itemView.findViewById(R.id.clientAgeGender);
            actionCode = (ImageView) itemView.findViewById(R.id.action_client_code);
            actionCall = (ImageView) itemView.findViewById(R.id.action_call);
            actionEmail = (ImageView) itemView.findViewById(R.id.action_mail);
            actionAccept = (ImageView) itemView.findViewById(R.id.action_accept);
            actionDecline = (ImageView) itemView.findViewById(R.id.action_decline);
            created = (TextView) itemView.findViewById(R.id.created);
        }

        /**
         * Fills every view each time because holders are recycled. Each branch sets visibility
         * both ways so nothing leaks over from the previous appointment. A null client leaves the
         * row as it was last bound.
         */
        public void bind(Appointment a) {

            appointment = a;
            BackendlessUser client = a.getClient();

            if (client != null) {

                // Image
                final String imageUrl = (String) client.getProperty("profileImageUrl");

                clientImage.setOnClickListener(null);
                if (imageUrl != null) {
                    Glide.with(context)
                            .load(imageUrl)
                            .apply(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .signature(new ObjectKey(context.timeSignature))
                                    .centerCrop()
                                    .circleCrop())
                            .thumbnail(0.25f)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                    // The fallback is posted to the main looper because Glide may
                                    // report the failure off the UI thread. The listener returns
                                    // false, so Glide still runs its own failure handling as well.
                                    if (context != null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide.with(context)
                                                        .load(R.drawable.default_avatar)
                                                        .apply(new RequestOptions()
                                                                .centerCrop()
                                                                .circleCrop())
                                                        .into(clientImage);
                                            }
                                        });
                                    }

                                    // Without a loaded photo there is nothing to open full screen,
                                    // and this also removes a click listener left from a
                                    // previously bound row.
                                    clientImage.setOnClickListener(null);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                    // The full-screen tap is only enabled once the image has
                                    // actually loaded.
                                    clientImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(context, PhotoActivity.class);
                                            intent.putExtra("imageUrl", imageUrl);
                                            context.startActivity(intent);
                                        }
                                    });

                                    return false;
                                }
                            })
                            .into(clientImage);
                } else {
                    Glide.with(context)
                            .load(R.drawable.default_avatar)
                            .apply(new RequestOptions()
                                    .centerCrop()
                                    .circleCrop())
                            .into(clientImage);
                }

                name = (String) client.getProperty("name");
                LayoutHelper.checkTextViewVisibility(name, clientName);

                email = (String) client.getProperty("contactEmail");
                LayoutHelper.checkAdminTextViewButtons(email, clientEmail, actionEmail, this);

                phone = (String) client.getProperty("phoneNumber");
                LayoutHelper.checkAdminTextViewButtons(phone, clientPhone, actionCall, this);

                code = (String) client.getProperty("clientCode");
                LayoutHelper.checkTextViewVisibility(code, clientCode);

                String notes = a.getNotes();

                if (notes != null && !notes.isEmpty()) {
                    clientNotes.setVisibility(View.VISIBLE);
                    clientNotesIcon.setVisibility(View.VISIBLE);
                    clientNotes.setText(notes);
                } else {
                    clientNotes.setVisibility(View.GONE);
                    clientNotesIcon.setVisibility(View.GONE);
                }

                // Date
                String appointment = DateTimeConverter.convertDateTimeDoubleToString(a.getAppointmentDateTime());
                // The converted appointment value is expected in the form yyyyMMdd.HH. The minutes
                // are kept separately in appointmentMinuteTime and added after parsing.
                SimpleDateFormat inputDate = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());

                try {
                    Date dateDescending = inputDate.parse(appointment);
                    // Example: "20240315.14" plus 30 minutes gives 15/03/2024, that weekday's
                    // name, and 14:30 in the configured time format.
                    Date date = DateTimeConverter.addTimetoDate(dateDescending, 0, a.getAppointmentMinuteTime());
                    SimpleDateFormat outputDate = new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault());
                    appointmentDate.setText(outputDate.format(date));

                    SimpleDateFormat dayDate = new SimpleDateFormat("EEEE", LocaleHelper.getDefault());
                    appointmentDay.setText(dayDate.format(date));

                    SimpleDateFormat timeDate = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault());
                    appointmentTime.setText(timeDate.format(date));
                } catch (ParseException e) {
                    // On a parse failure the raw string is shown and the day and time fields are
                    // emptied, so values from a recycled row do not remain.
                    appointmentDate.setText(appointment);
                    appointmentDay.setText("");
                    appointmentTime.setText("");
                    e.printStackTrace();
                }

                // Age
                int bday = (int) client.getProperty("birthday");
                // 0 means no birthday stored. An age under 1 shows as empty rather than "0".
                String age = (bday != 0 && DateTimeConverter.calculateAge(bday) >= 1) ? String.valueOf(DateTimeConverter.calculateAge(bday)) : "";

                if (bday != 0 && DateTimeConverter.isBirthdayNear(bday)) {
                    try {
                        clientBday.setVisibility(View.VISIBLE);
                        SimpleDateFormat outputDate = new SimpleDateFormat("EEEE, d MMMM", LocaleHelper.getDefault());
                        clientBday.setText(outputDate.format(DateTimeConverter.convertInttoDate(bday)));
                        clientBdayIcon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        clientBday.setVisibility(View.GONE);
                        clientBdayIcon.setVisibility(View.GONE);
                    }
                } else {
                    clientBday.setVisibility(View.GONE);
                    clientBday.setText("");
                    clientBdayIcon.setVisibility(View.GONE);
                }

                // Gender
                int clientGender = (int) client.getProperty("gender");
                String gender = "";
                // Gender codes are 1 for M and 2 for F; any other value shows no letter. Age and
                // letter are joined with no space, for example "34F".
                if (clientGender == 1) gender = "M";
                else if (clientGender == 2) gender = "F";

                clientAgeGender.setText(age + gender);

                // Created
                SimpleDateFormat outputDateCreatedAt = new SimpleDateFormat(DateTimeConverter.getTimeFormat() + " - dd/MM/yyyy", LocaleHelper.getDefault());
                created.setText(outputDateCreatedAt.format(a.getCreated()));

                // Accept and decline are enabled again on every bind, so a recycled row does not
                // keep another row's disabled state.
                LayoutHelper.isButtonandListenerEnabled(actionAccept, this, true);
                LayoutHelper.isButtonandListenerEnabled(actionDecline, this, true);

                actionCode.setOnClickListener(this);

            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_call:
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    context.startActivity(intent);
                    break;
                case R.id.action_mail:
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("message/rfc822");
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pain Away Appointment");
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    context.startActivity(mailIntent);
                    break;
                case R.id.action_client_code:
                    // The dialog's result comes back through onClientCodeSet on this holder.
                    AdminAppointmentsHelper.makeClientCodeDialog(context, this, (String) appointment.getClient().getProperty("profileImageUrl"), name);
                    break;
                case R.id.action_accept:
                    // getAdapterPosition is read at click time, not at bind time, because earlier
                    // removals may have shifted this row. The helper receives both lists so it can
                    // take the appointment out of each.
                    AdminAppointmentsHelper.checkAppointmentState(context, this, adapter, appointment, true, listNewAppointments, filteredNewAppointments, getAdapterPosition());
                    break;
                case R.id.action_decline:
                    AdminAppointmentsHelper.checkAppointmentState(context, this, adapter, appointment, false, listNewAppointments, filteredNewAppointments, getAdapterPosition());
                    break;
            }
        }

        /**
         * Called from the accept flow's time picker. Only the minute is passed on, because the
         * hour is already part of the appointment's date-time.
         */
        @Override
        public void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int seconds) {
            AdminAppointmentsHelper.acceptAppointment(context, appointment, minute, adapter, listNewAppointments, filteredNewAppointments, getAdapterPosition());
        }

        @Override
        public void onNotesSet(String notes) {
            AdminAppointmentsHelper.declineAppointment(context, appointment, notes, adapter, listNewAppointments, filteredNewAppointments, getAdapterPosition());
        }

        /**
         * A null code means the dialog was left without a value, so nothing is saved.
         */
        @Override
        public void onClientCodeSet(String clientCode) {
            if (clientCode != null)
                AdminAppointmentsHelper.updateClientCodeInBackground(context, adapter, appointment.getClient(), clientCode);
        }
    }

}
