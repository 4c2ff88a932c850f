/*
 * Shows an administrator's past appointments as a RecyclerView list, one card per appointment with
 * the client's photo, contact details, client code, notes, appointment date and time, age/gender
 * and an upcoming birthday. The adapter keeps two lists: the full list it was given and a separate
 * filtered copy, which is the only one the RecyclerView reads. animateTo reshapes the filtered
 * copy toward a new list in three passes (removals, then additions, then moves), each reported per
 * position so rows animate. Each view holder binds one appointment, handles the call, mail and
 * client-code buttons, and receives the client-code dialog result, which it sends on with the
 * static adapter reference.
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

public class AdapterAdminHistory extends RecyclerView.Adapter<AdapterAdminHistory.ViewHolderAdminHistory> {

    private AdminActivity context;
    private LayoutInflater layoutInflater;
    /**
     * This is the caller's list object, not a copy, so clear() and updateClientCode act on the
     * list the caller still holds.
     */
    private List<Appointment> listHistoryAppointments = new ArrayList<Appointment>();
    private List<Appointment> filteredHistoryAppointments;
    /**
     * Each constructor call overwrites this, so it holds the most recently built adapter; view
     * holders pass it on when a client code is set.
     */
    private static AdapterAdminHistory adapter;

    AdapterAdminHistory(AdminActivity context, List<Appointment> listHistoryAppointments) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listHistoryAppointments = listHistoryAppointments;
        this.context = context;
        adapter = this;
        // The filtered list is a new ArrayList, so removing or moving rows never changes the full
        // list, although both lists hold the same Appointment objects.
        this.filteredHistoryAppointments = new ArrayList<Appointment>(listHistoryAppointments);
    }

    /**
     * Empties both lists; because the full list is the caller's own object, the caller's list is
     * emptied too.
     */
    public void clear() {
        listHistoryAppointments.clear();
        filteredHistoryAppointments.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole data set and throws away any filtering, since the filtered list is
     * rebuilt as a full copy.
     */
    void notifyDataSetUpdated(List<Appointment> listHistoryAppointments){
        this.listHistoryAppointments = listHistoryAppointments;
        this.filteredHistoryAppointments = new ArrayList<>(listHistoryAppointments);
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public ViewHolderAdminHistory onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = layoutInflater.inflate(R.layout.admin_appointments_list, viewGroup, false);
        return new ViewHolderAdminHistory(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderAdminHistory viewHolderRequest, int i) {
        // Positions index the filtered list, because getItemCount reports that list's size.
        viewHolderRequest.bind(filteredHistoryAppointments.get(i));
    }

    @Override
    public int getItemCount() {
        return filteredHistoryAppointments.size();
    }

    /**
     * The three helpers below change one position at a time and report that exact position, which
     * lets RecyclerView animate the change instead of redrawing every row.
     */
    private Appointment removeItem(int position) {
        final Appointment model = filteredHistoryAppointments.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Appointment model) {
        filteredHistoryAppointments.add(position, model);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final Appointment model = filteredHistoryAppointments.remove(fromPosition);
        filteredHistoryAppointments.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The order matters: removals first, so additions and moves only work among items that stay.
     * Example: filtered [A,B,C] and new [C,A] gives [A,C] after removals; no additions; in moves,
     * index 1 needs A, found at 0, so it moves to 1, giving [C,A].
     */
    public void animateTo(List<Appointment> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Appointment> newModels) {
        // Walks backwards so a removal at i only shifts entries already checked; walking forwards
        // would skip the entry that slides into i. Membership uses contains, so it depends on
        // Appointment.equals.
        for (int i = filteredHistoryAppointments.size() - 1; i >= 0; i--) {
            final Appointment model = filteredHistoryAppointments.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Appointment> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Appointment model = newModels.get(i);
            if (!filteredHistoryAppointments.contains(model)) {
                // Inserts each missing item at its index in the new list. Example: filtered [A]
                // and new [B,A] inserts B at 0, giving [B,A]. Any order left wrong is fixed by the
                // move pass.
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Appointment> newModels) {
        // Goes from the last target index down, moving each model from its current index to its
        // target. Indexes that are already right, or models not found (index -1), are left alone.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Appointment model = newModels.get(toPosition);
            final int fromPosition = filteredHistoryAppointments.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * An appointment belongs to the client when its client's user id equals the given user's
     * object id. Both lists are walked because a filtered list built by animateTo may hold objects
     * not in the full list.
     */
    public void updateClientCode(BackendlessUser client, String clientCode) {
        for (Appointment app: listHistoryAppointments) {
            if (app.getClient().getUserId().equals(client.getObjectId())) {
                app.getClient().setProperty("clientCode", clientCode);
            }
        }
        for (Appointment app: filteredHistoryAppointments) {
            if (app.getClient().getUserId().equals(client.getObjectId())) {
                app.getClient().setProperty("clientCode", clientCode);
            }
        }
        // A full refresh is used because any number of rows in the filtered list may show this
        // client.
        notifyDataSetChanged();
    }

    class ViewHolderAdminHistory extends RecyclerView.ViewHolder implements View.OnClickListener, mTimePickerDialog.OnInfoSetListener {
        
        private Appointment appointment;
        private TextView clientName, clientEmail, clientPhone, clientCode, clientNotes;
        private TextView clientBday, appointmentTime, appointmentDay, appointmentDate;
        private TextView clientAgeGender;
        private ImageView clientImage, actionCode, actionCall, actionEmail, actionAccept, actionDecline, clientNotesIcon, clientBdayIcon;
        /**
         * Kept from the last bind so onClick and the client-code dialog use the values of the row
         * as it is now shown.
         */
        private String name, email, phone, code;

        ViewHolderAdminHistory(View itemView) {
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

        }

        public void bind(final Appointment appointment) {

            this.appointment = appointment;
            final BackendlessUser client = appointment.getClient();
            String gender, ageGender="";
            RequestOptions requestOptions;

            // Every view update is inside this check; with no client the holder's views keep
            // whatever they showed before.
            if (client != null) {
                //SELECT IMAGE
                final String imageUrl = (String) client.getProperty("profileImageUrl");
                // The photo listener is removed before loading, so a recycled holder cannot open
                // the previous client's photo; onResourceReady sets it again only after this image
                // loads.
                clientImage.setOnClickListener(null);
                if (imageUrl != null) {
                    // The cache signature comes from the activity's timeSignature, so a new value
                    // makes Glide treat cached disk images as different entries and fetch the
                    // image again.
                    requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                            signature(new ObjectKey(context.timeSignature)).centerCrop();
                    // thumbnail(0.25f) shows a quarter-size version while the full image loads.
                    Glide.with(context).load(imageUrl).
                            apply(requestOptions.circleCrop()).
                            thumbnail(0.25f).
                            listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                                    if (context != null) {
                                        // The fallback avatar load is posted to the main looper,
                                        // so into() always runs on the UI thread whatever thread
                                        // delivers the failure.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide.with(context).
                                                        load(R.drawable.default_avatar).
                                                        apply(new RequestOptions().centerCrop().circleCrop()).
                                                        into(clientImage);
                                            }
                                        });
                                    }
                                    clientImage.setOnClickListener(null);
                                    // Returning false lets Glide carry on with its normal failure
                                    // handling on the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                    clientImage.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(context, PhotoActivity.class);
                                            intent.putExtra("imageUrl", imageUrl);
                                            context.startActivity(intent);
                                        }
                                    });return false;
                                }
                            }).into(clientImage);

                } else {
                    Glide.with(context).
                            load(R.drawable.default_avatar).
                            apply(new RequestOptions().centerCrop().circleCrop()).
                            into(clientImage);
                }

                //SELECT NAME
                name = (String) client.getProperty("name");
                LayoutHelper.checkTextViewVisibility(name,clientName);

                //SELECT EMAIL
                email = (String) client.getProperty("contactEmail");
                // Both contact helpers get this holder so it can act as the button's click
                // listener; the stored email and phone are what onClick sends.
                LayoutHelper.checkAdminTextViewButtons(email, clientEmail, actionEmail, this);

                //SELECT PHONE
                phone = (String) client.getProperty("phoneNumber");
                LayoutHelper.checkAdminTextViewButtons(phone,clientPhone,actionCall,this);

                //SELECT CLIENT CODE
                code = (String) client.getProperty("clientCode");
                LayoutHelper.checkTextViewVisibility(code,clientCode);

                //SELECT NOTES
                String notes = appointment.getNotes();
                if (notes != null && !notes.isEmpty()) {
                    clientNotes.setVisibility(View.VISIBLE);
                    clientNotesIcon.setVisibility(View.VISIBLE);
                    clientNotes.setText(notes);
                } else {
                    clientNotes.setVisibility(View.GONE);
                    clientNotesIcon.setVisibility(View.GONE);
                }

                //SELECT APPOINTMENT DATE, TIME AND DAY
                String pureDate = DateTimeConverter.convertDateTimeDoubleToString(appointment.getAppointmentDateTime());
                // The stored value becomes a date string plus hour (yyyyMMdd.HH), and the minutes
                // are added separately. Example: a string ending in .14 with a minute time of 30
                // gives a shown time of 14:30 on that day, plus its weekday and dd/MM/yyyy date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HH",LocaleHelper.getDefault());
                try {
                    Date date = sdf.parse(pureDate);
                    date = DateTimeConverter.addTimetoDate(date, 0, appointment.getAppointmentMinuteTime());
                    appointmentDate.setText(new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault()).format(date));
                    appointmentDay.setText(new SimpleDateFormat("EEEE", LocaleHelper.getDefault()).format(date));
                    appointmentTime.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat(),LocaleHelper.getDefault()).format(date));
                } catch (ParseException e) {
                    // If parsing fails, the raw string stays visible as the date and day and time
                    // are blanked, so text from an earlier bind does not remain.
                    appointmentDate.setText(pureDate);
                    appointmentDay.setText("");
                    appointmentTime.setText("");
                    e.printStackTrace();
                }

                //SELECT BIRTHDAY
                int clientBDayInt = (Integer)client.getProperty("birthday");
                // A stored birthday of 0 counts as unset. The age is only shown when calculateAge
                // gives 1 or more, so a result of 0 leaves the age out.
                if (clientBDayInt != 0 && DateTimeConverter.calculateAge(clientBDayInt) >= 1)
                    ageGender = String.valueOf(DateTimeConverter.calculateAge(clientBDayInt));

                if (clientBDayInt != 0 && DateTimeConverter.isBirthdayNear(clientBDayInt)) {
                    try {
                        clientBday.setVisibility(View.VISIBLE);
                        // Any exception while formatting the birthday hides the birthday line and
                        // icon instead of breaking the bind.
                        clientBday.setText(new SimpleDateFormat("EEEE, d MMMM", LocaleHelper.getDefault()).format(DateTimeConverter.convertInttoDate(clientBDayInt)));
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

                //SELECT GENDER
                int clientGender = (Integer)client.getProperty("gender");
                // Only 1 and 2 add a letter; other values leave only the age, or an empty string.
                // Example: age 34 with gender 1 shows "34M", and no birthday with gender 2 shows
                // "F".
                switch (clientGender) {
                    case 1:
                        gender = "M";
                        ageGender = ageGender + gender;
                        break;
                    case 2:
                        gender = "F";
                        ageGender = ageGender +gender;
                        break;
                }

                //SELECT AGE AND GENDER
                clientAgeGender.setText(ageGender);

                //SET BUTTON ICONS
                LayoutHelper.isButtonandListenerEnabled(actionAccept,this,false);
                // History rows call the accept and decline helper with false, while the
                // client-code button always gets this holder as its listener.
                LayoutHelper.isButtonandListenerEnabled(actionDecline,this,false);
                actionCode.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked view. Only the three action buttons reach here,
            // because only they are given this holder as listener.
            switch (v.getId()) {
                case R.id.action_call:
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    context.startActivity(intent);
                    break;
                case R.id.action_mail:
                    Intent intentMail = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL
                    // needs a String array, so the single address is wrapped in one.
                    intentMail.setType("message/rfc822");
                    intentMail.putExtra(Intent.EXTRA_SUBJECT, "Pain Away Appointment");
                    intentMail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    context.startActivity(intentMail);
                    break;
                case R.id.action_client_code:
                    // The dialog gets this holder as its listener, so the entered code comes back
                    // through onClientCodeSet.
                    AdminAppointmentsHelper.makeClientCodeDialog(context, this, (String) appointment.getClient().getProperty("profileImageUrl"), name);
                    break;
            }
        }

        /**
         * Required by mTimePickerDialog.OnInfoSetListener; history rows take no time input.
         */
        @Override
        public void onTimeSet(mRadialPickerLayout view, int hrOfDay, int min, int sec) {
            //empty
        }

        @Override
        public void onClientCodeSet(String clientCode) {
            // A null code means the dialog returned no value, so nothing is sent. Otherwise the
            // static adapter and this row's client go to the helper for the background update.
            if (clientCode != null)
                AdminAppointmentsHelper.updateClientCodeInBackground(context, adapter, appointment.getClient(), clientCode);
        }

        /**
         * Also required by the listener interface; notes are not edited from history rows.
         */
        @Override
        public void onNotesSet(String notesMessage) {
            //empty
        }
    }

}
