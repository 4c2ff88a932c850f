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
 * RecyclerView adapter for accepted appointments (status 1) on the admin screen. Rows are built
 * like AdapterAdminNew's with the created and updated times; accept is disabled, decline goes
 * through AdminAppointmentsHelper with both the full and the filtered list.
 */
public class AdapterAdminAccepted extends RecyclerView.Adapter<AdapterAdminAccepted.ViewHolderAdminAccepted> {

    private List<Appointment> listAcceptedAppointments = new ArrayList<>();
    private List<Appointment> filteredAcceptedAppointments;
    private LayoutInflater layoutInflater;
    private AdminActivity context;

    AdapterAdminAccepted(AdminActivity context, List<Appointment> appointments) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listAcceptedAppointments = appointments;
        this.context = context;
        filteredAcceptedAppointments = new ArrayList<>(listAcceptedAppointments);
    }

    void notifyDataSetUpdated(List<Appointment> updatedData) {
        this.listAcceptedAppointments = updatedData;
        this.filteredAcceptedAppointments = new ArrayList<>(updatedData);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderAdminAccepted onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.layoutInflater.inflate(R.layout.admin_appointments_list_updated, parent, false);
        return new ViewHolderAdminAccepted(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderAdminAccepted holder, int position) {
        holder.bind(filteredAcceptedAppointments.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredAcceptedAppointments.size();
    }

    private Appointment removeItem(int position) {
        final Appointment model = filteredAcceptedAppointments.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Appointment appointment) {
        filteredAcceptedAppointments.add(position, appointment);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final Appointment model = filteredAcceptedAppointments.remove(fromPosition);
        filteredAcceptedAppointments.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void animateTo(List<Appointment> appointments) {
        applyAndAnimateRemovals(appointments);
        applyAndAnimateAdditions(appointments);
        applyAndAnimateMovedItems(appointments);
    }

    private void applyAndAnimateRemovals(List<Appointment> appointments) {
        for (int i = filteredAcceptedAppointments.size() - 1; i >= 0; i--) {
            final Appointment model = filteredAcceptedAppointments.get(i);
            if (!appointments.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Appointment> appointments) {
        for (int i = 0, count = appointments.size(); i < count; i++) {
            final Appointment model = appointments.get(i);
            if (!filteredAcceptedAppointments.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Appointment> appointments) {
        for (int toPosition = appointments.size() - 1; toPosition >= 0; toPosition--) {
            final Appointment model = appointments.get(toPosition);
            final int fromPosition = filteredAcceptedAppointments.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Sets the new code on every appointment of this client in both lists and redraws the rows.
     */
    public void updateClientCode(BackendlessUser client, String clientCode) {
        for (Appointment a : listAcceptedAppointments) {
            if (a.getClient().getUserId().equals(client.getObjectId()))
                a.getClient().setProperty("clientCode", clientCode);
        }
        for (Appointment a : filteredAcceptedAppointments) {
            if (a.getClient().getUserId().equals(client.getObjectId()))
                a.getClient().setProperty("clientCode", clientCode);
        }
        notifyDataSetChanged();
    }

    class ViewHolderAdminAccepted extends RecyclerView.ViewHolder implements View.OnClickListener, mTimePickerDialog.OnInfoSetListener {
        private ImageView clientImage, actionCode, actionCall, actionEmail, actionAccept, actionDecline, clientNotesIcon, clientBdayIcon;
        private TextView clientName, clientEmail, clientPhone, clientCode, clientNotes, clientBday, appointmentTime, appointmentDate, appointmentDay, clientAgeGender, created, updated;
        private String name, email, phone, code;

        private Appointment appointment;

        ViewHolderAdminAccepted(View itemView) {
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
            updated = (TextView) itemView.findViewById(R.id.updated);
        }

        public void bind(Appointment a) {
            appointment = a;
            BackendlessUser client = a.getClient();

            if (client != null) {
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

                                    clientImage.setOnClickListener(null);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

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

                String appointment = DateTimeConverter.convertDateTimeDoubleToString(a.getAppointmentDateTime());
                SimpleDateFormat inputDate = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());

                try {
                    Date dateDescending = inputDate.parse(appointment);
                    Date date = DateTimeConverter.addTimetoDate(dateDescending, 0, a.getAppointmentMinuteTime());
                    SimpleDateFormat outputDate = new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault());
                    appointmentDate.setText(outputDate.format(date));

                    SimpleDateFormat dayDate = new SimpleDateFormat("EEEE", LocaleHelper.getDefault());
                    appointmentDay.setText(dayDate.format(date));

                    SimpleDateFormat timeDate = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault());
                    appointmentTime.setText(timeDate.format(date));
                } catch (ParseException e) {
                    appointmentDate.setText(appointment);
                    appointmentDay.setText("");
                    appointmentTime.setText("");
                    e.printStackTrace();
                }

                int bday = (int) client.getProperty("birthday");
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

                int clientGender = (int) client.getProperty("gender");
                String gender = "";
                if (clientGender == 1) gender = "M";
                else if (clientGender == 2) gender = "F";

                clientAgeGender.setText(age + gender);

                SimpleDateFormat outputDateCreatedAt = new SimpleDateFormat(DateTimeConverter.getTimeFormat() + " - dd/MM/yyyy", LocaleHelper.getDefault());
                created.setText(outputDateCreatedAt.format(a.getCreated()));
                updated.setText(outputDateCreatedAt.format(a.getUpdated() != null ? a.getUpdated() : a.getCreated()));

                LayoutHelper.isButtonandListenerEnabled(actionAccept, this, false);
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
                    AdminAppointmentsHelper.makeClientCodeDialog(context, this, (String) appointment.getClient().getProperty("profileImageUrl"), name);
                    break;
                case R.id.action_decline:
                    AdminAppointmentsHelper.checkAppointmentState(context, this, AdapterAdminAccepted.this, appointment, false, listAcceptedAppointments, filteredAcceptedAppointments, getAdapterPosition());
                    break;
            }
        }

        @Override
        public void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int seconds) {
        }

        @Override
        public void onNotesSet(String notes) {
            AdminAppointmentsHelper.declineAppointment(context, appointment, notes, AdapterAdminAccepted.this, listAcceptedAppointments, filteredAcceptedAppointments, getAdapterPosition());
        }

        @Override
        public void onClientCodeSet(String clientCode) {
            if (clientCode != null)
                AdminAppointmentsHelper.updateClientCodeInBackground(context, AdapterAdminAccepted.this, appointment.getClient(), clientCode);
        }
    }

}
