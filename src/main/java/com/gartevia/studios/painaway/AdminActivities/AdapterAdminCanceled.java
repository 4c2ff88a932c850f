/*
 * Shows canceled appointments in an admin RecyclerView, one row per appointment, with the client's
 * photo, contact details, code, notes, age and gender, the appointment date, and the created and
 * updated times. The adapter holds two lists. The caller's full list is kept as given. A separate
 * filtered copy is what rows are drawn from, and animateTo reshapes that copy toward a new list
 * through item-level remove, insert and move notifications. Each view holder binds one appointment
 * and acts as the click listener for its email, call and client-code buttons. When a code is
 * chosen in the dialog, the holder hands it to AdminAppointmentsHelper together with the instance
 * held in the static adapter field.
 */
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Row positions always index filteredCanceledAppointments, so every mutation of that list must be
 * paired with a matching notify call.
 */
public class AdapterAdminCanceled extends RecyclerView.Adapter<AdapterAdminCanceled.ViewHolderAdminCanceled> {

    /**
     * The owning activity: used for inflation, for Glide requests, for starting intents and for
     * reading timeSignature.
     */
    private AdminActivity context;
    private LayoutInflater layoutInflater;
    /**
     * The caller's full list, stored by reference. clear and updateClientCode change it and
     * notifyDataSetUpdated replaces it, but no row is ever drawn from it.
     */
    private List<Appointment> listCanceledAppointments = new ArrayList<>();
    /**
     * Backing list for getItemCount and onBindViewHolder; the animate helpers edit it in place.
     */
    private List<Appointment> filteredCanceledAppointments;

    /**
     * Overwritten by every constructor call, so it always points at the most recently created
     * adapter; holders pass it on when a client code is saved.
     */
    private static AdapterAdminCanceled adapter;

    /**
     * The filtered list starts as a separate ArrayList copy, so removing rows from it leaves the
     * caller's list object unchanged.
     */
    AdapterAdminCanceled(AdminActivity context, List<Appointment> listCanceledAppointments) {
        layoutInflater = LayoutInflater.from(context);
        this.listCanceledAppointments = listCanceledAppointments;
        this.context = context;
        adapter = this;
        filteredCanceledAppointments = new ArrayList<>(listCanceledAppointments);
    }

    /**
     * Because listCanceledAppointments is the caller's own list, this also empties the caller's
     * list, not just this adapter's view of it.
     */
    public void clear() {
        listCanceledAppointments.clear();
        filteredCanceledAppointments.clear();
        notifyDataSetChanged();
    }

    /**
     * Both lists are replaced and the view is fully redrawn without animation; the fresh copy
     * gives the next animateTo the whole list as its starting point.
     */
    void notifyDataSetUpdated(List<Appointment> list) {
        this.listCanceledAppointments = list;
        this.filteredCanceledAppointments = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolderAdminCanceled onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.admin_appointments_list_updated, parent,
                false);
        return new ViewHolderAdminCanceled(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderAdminCanceled holder, int position) {
        holder.bind(filteredCanceledAppointments.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredCanceledAppointments.size();
    }

    /**
     * Removes one row and fires notifyItemRemoved for that position only, so RecyclerView animates
     * just that row.
     */
    private Appointment removeItem(int position) {
        final Appointment model = filteredCanceledAppointments.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Appointment model) {
        filteredCanceledAppointments.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Uses remove-then-add on the list plus a single notifyItemMoved, so the row slides instead of
     * being redrawn.
     */
    private void moveItem(int fromPosition, int toPosition) {
        final Appointment model = filteredCanceledAppointments.remove(fromPosition);
        filteredCanceledAppointments.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The order matters. Example: shown [A,B,C], target [C,A]. Removals from the end keep C, drop
     * B → [A,C]. Additions find nothing missing. Moves at toPosition 1 see A at index 0 and move
     * it → [C,A]; at toPosition 0, C is already in place.
     */
    public void animateTo(List<Appointment> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    /**
     * Walks backwards so removing index i never shifts an item that has not yet been checked.
     */
    private void applyAndAnimateRemovals(List<Appointment> newModels) {
        for (int i = filteredCanceledAppointments.size() - 1; i >= 0; i--) {
            final Appointment model = filteredCanceledAppointments.get(i);
            // contains and indexOf here and below rely on Appointment's equals, so matching
            // follows however Appointment defines equality.
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Runs after removals, so each missing model is inserted at its index in the target list;
     * earlier inserts keep later target indexes valid.
     */
    private void applyAndAnimateAdditions(List<Appointment> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Appointment model = newModels.get(i);
            if (!filteredCanceledAppointments.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Walks the target from the end and moves each model found at the wrong index into place;
     * models not present (index -1) are skipped.
     */
    private void applyAndAnimateMovedItems(List<Appointment> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Appointment model = newModels.get(toPosition);
            final int fromPosition = filteredCanceledAppointments.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Matches appointments by comparing the client's userId with the given user's objectId and
     * sets clientCode on every match in both lists. A full refresh then rebinds visible rows so
     * they show the new code.
     */
    public void updateClientCode(BackendlessUser client, String clientCode) {
        for (Appointment appointment : listCanceledAppointments) {
            if (appointment.getClient().getUserId().equals(client.getObjectId())) {
                appointment.getClient().setProperty("clientCode", clientCode);
            }
        }
        for (Appointment appointment : filteredCanceledAppointments) {
            if (appointment.getClient().getUserId().equals(client.getObjectId())) {
                appointment.getClient().setProperty("clientCode", clientCode);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Besides button clicks, this holder receives the picker-dialog callbacks, and only
     * onClientCodeSet does any work.
     */
    class ViewHolderAdminCanceled extends RecyclerView.ViewHolder
            implements View.OnClickListener ,mTimePickerDialog.OnInfoSetListener {

        private TextView created, updated;
        private TextView clientName, clientEmail, clientPhone, clientCode, clientNotes, clientBday;
        private ImageView clientNotesIcon, clientBdayIcon;
        private ImageView clientImage;
        private ImageView actionAccept, actionDecline, actionCode, actionCall, actionEmail;
        private TextView appointmentTime, appointmentDay, appointmentDate;
        private TextView clientAgeGender;

        /**
         * Cached on each bind so that onClick and onClientCodeSet act on the row's current
         * appointment and contact values.
         */
        private Appointment appointment;
        private String code;
        private String email;
        private String phone;
        private String name;

        ViewHolderAdminCanceled(@NonNull View itemView) {
            super(itemView);

            clientName = itemView.findViewById(R.id.clientName);
            clientEmail = itemView.findViewById(R.id.clientEmail);
            clientPhone = itemView.findViewById(R.id.clientPhone);
            clientCode = itemView.findViewById(R.id.clientCode);
            clientNotes = itemView.findViewById(R.id.notes);
            clientNotesIcon = itemView.findViewById(R.id.notesIcon);
            clientBday = itemView.findViewById(R.id.birthday);
            clientBdayIcon = itemView.findViewById(R.id.birthdayIcon);
            appointmentTime = itemView.findViewById(R.id.appointmentTime);
            appointmentDay = itemView.findViewById(R.id.appointmentDay);
            appointmentDate = itemView.findViewById(R.id.appointmentDate);
            clientImage = itemView.findViewById(R.id.clientImage);
            clientAgeGender = itemView.findViewById(R.id.clientAgeGender);
            actionCode = itemView.findViewById(R.id.action_client_code);
            actionCall = itemView.findViewById(R.id.action_call);
            actionEmail = itemView.findViewById(R.id.action_mail);
            actionAccept = itemView.findViewById(R.id.action_accept);
            actionDecline = itemView.findViewById(R.id.action_decline);
            created = itemView.findViewById(R.id.created);
            updated = itemView.findViewById(R.id.updated);

        }

        /**
         * All view setup is inside the client null check; with a null client the recycled views
         * keep whatever a previous bind left in them.
         */
        public void bind(final Appointment appointment) {
            this.appointment = appointment;
            final BackendlessUser client = appointment.getClient();

            if (client != null) {
                final String imageUrl = (String) client.getProperty("profileImageUrl");
                // Cleared before loading so that a recycled row cannot open the previous client's
                // photo; only onResourceReady attaches a new listener.
                clientImage.setOnClickListener(null);
                if (imageUrl != null) {
                    // Using timeSignature as the cache signature makes Glide treat earlier cached
                    // copies as different keys once that value changes. The 0.25 thumbnail shows a
                    // quarter-size preview first.
                    Glide
                            .with(context)
                            .load(imageUrl)
                            .apply(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .signature(new ObjectKey(context.timeSignature))
                                    .centerCrop()
                                    .circleCrop())
                            .thumbnail(0.25f)
                            .listener(new RequestListener<Drawable>() {

                                // Returning false still lets Glide run its own failure handling on
                                // the target; the default avatar is loaded afterwards as a
                                // separate request.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    if (context != null) {
                                        // Posting to the main looper makes sure the fallback Glide
                                        // request is started on the main thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide
                                                        .with(context)
                                                        .load(R.drawable.default_avatar)
                                                        .apply(new RequestOptions()
                                                                .centerCrop()
                                                                .circleCrop())
                                                        .into(clientImage);
                                            }
                                        });
                                    }
                                    clientImage.setOnClickListener(null);
                                    return false;
                                }

                                // The photo becomes tappable only once the image has actually
                                // loaded, opening PhotoActivity with the same URL; returning false
                                // lets Glide set the drawable.
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    clientImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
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
                    Glide
                            .with(context)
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

                // Notes come from the appointment rather than the client; null and empty both hide
                // the text and its icon.
                String notes = appointment.getNotes();
                if (notes != null && !notes.isEmpty()) {
                    clientNotes.setVisibility(View.VISIBLE);
                    clientNotesIcon.setVisibility(View.VISIBLE);
                    clientNotes.setText(notes);
                } else {
                    clientNotes.setVisibility(View.GONE);
                    clientNotesIcon.setVisibility(View.GONE);
                }

                // Appointment Date Setup
                String doubleAppointmentDate = DateTimeConverter.convertDateTimeDoubleToString(appointment.getAppointmentDateTime());
                // The appointment value is turned into a yyyyMMdd.HH string and parsed to a Date.
                // The minutes, stored separately, are then added through addTimetoDate with zero
                // hours.
                SimpleDateFormat formatterFull = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
                try {
                    Date appointmentDateTime = DateTimeConverter.addTimetoDate(formatterFull.parse(doubleAppointmentDate), 0, appointment.getAppointmentMinuteTime());
                    SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault());
                    // Pattern "EEEE" gives the full weekday name.
                    SimpleDateFormat formatterDay = new SimpleDateFormat("EEEE", LocaleHelper.getDefault());
                    // The time pattern comes from DateTimeConverter.getTimeFormat, so the time
                    // display follows whatever format that returns.
                    SimpleDateFormat formatterTime = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault());
                    appointmentDate.setText(formatterDate.format(appointmentDateTime));
                    appointmentDay.setText(formatterDay.format(appointmentDateTime));
                    appointmentTime.setText(formatterTime.format(appointmentDateTime));
                } catch (ParseException e) {
                    appointmentDate.setText(doubleAppointmentDate);
                    appointmentDay.setText("");
                    appointmentTime.setText("");
                    e.printStackTrace();
                }

                // A birthday of 0 skips both the age calculation and the birthday-near check.
                int birthday = (int) client.getProperty("birthday");

                String clientAge = "";
                if (birthday != 0) {
                    int age = DateTimeConverter.calculateAge(birthday);
                    // Only ages of 1 or more are shown, so for example an age of 0 leaves the age
                    // part empty.
                    if (age >= 1) {
                        clientAge = String.valueOf(age);
                    }
                }

                // The birthday line appears only when isBirthdayNear is true; any exception while
                // converting or formatting hides both the text and the icon.
                if (birthday != 0 && DateTimeConverter.isBirthdayNear(birthday)) {
                    try {
                        clientBday.setVisibility(View.VISIBLE);
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM", LocaleHelper.getDefault());
                        clientBday.setText(sdf.format(DateTimeConverter.convertInttoDate(birthday)));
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

                // Code 1 gives "M", code 2 gives "F", and anything else gives an empty string.
                // Joined with the age, 34 and 2 show "34F"; with no age and code 1 the field shows
                // just "M".
                int gender = (int) client.getProperty("gender");
                String clientGender = "";
                switch (gender) {
                    default:
                        break;
                    case 1:
                        clientGender = "M";
                        break;
                    case 2:
                        clientGender = "F";
                        break;
                }
                clientAgeGender.setText(clientAge + clientGender);

                // Shows the time followed by the date. When getUpdated is null, the updated field
                // repeats the created timestamp.
                SimpleDateFormat formatterCreated = new SimpleDateFormat(DateTimeConverter.getTimeFormat() + " - dd/MM/yyyy", LocaleHelper.getDefault());
                created.setText(formatterCreated.format(appointment.getCreated()));
                if (appointment.getUpdated() != null) {
                    SimpleDateFormat formatterUpdated = new SimpleDateFormat(DateTimeConverter.getTimeFormat() + " - dd/MM/yyyy", LocaleHelper.getDefault());
                    updated.setText(formatterUpdated.format(appointment.getUpdated()));
                } else {
                    SimpleDateFormat formatterUpdated = new SimpleDateFormat(DateTimeConverter.getTimeFormat() + " - dd/MM/yyyy", LocaleHelper.getDefault());
                    updated.setText(formatterUpdated.format(appointment.getCreated()));
                }

                // Accept and decline are passed false for canceled appointments, while the code
                // button always gets this holder as its listener.
                LayoutHelper.isButtonandListenerEnabled(actionAccept, this, false);
                LayoutHelper.isButtonandListenerEnabled(actionDecline, this, false);
                actionCode.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            // Dispatches on the tapped view's id; ids not listed fall to default and do nothing.
            switch (v.getId()) {
                default:
                    break;
                case R.id.action_mail:
                    // The message/rfc822 type narrows the chooser to mail apps, and EXTRA_EMAIL
                    // requires a String array even for a single recipient.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Pain Away Appointment");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    context.startActivity(intent);
                    break;
                case R.id.action_call:
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call is
                    // placed and no call permission is needed.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    context.startActivity(intent);
                    break;
                case R.id.action_client_code:
                    // Passing this holder as the listener routes the chosen code back into
                    // onClientCodeSet for this row's appointment.
                    AdminAppointmentsHelper.makeClientCodeDialog(context, this, (String) appointment.getClient().getProperty("profileImageUrl"), name);
                    break;
            }
        }

        @Override
        public void onClientCodeSet(String clientCode) {
            // A null code is ignored; any other value is handed off with the appointment's client
            // and the static adapter reference.
            if (clientCode != null) {
                AdminAppointmentsHelper.updateClientCodeInBackground(context, adapter, appointment.getClient(), clientCode);
            }
        }

        /**
         * Required by the dialog listener interface; this list does not edit notes.
         */
        @Override
        public void onNotesSet(String notes) {

        }

        /**
         * Required by the dialog listener interface; this list does not change appointment times.
         */
        @Override
        public void onTimeSet(mRadialPickerLayout view, int hour, int minute, int second) {

        }
    }
}
