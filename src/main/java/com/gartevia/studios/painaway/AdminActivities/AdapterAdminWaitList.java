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
 * RecyclerView adapter for the wait list (status -4) on the admin screen, with the rows and
 * actions of AdapterAdminNew. It keeps the full list it was given and a filtered copy that the
 * rows show; the view holder passes both lists to the helper, so it can drop a row from each.
 */
public class AdapterAdminWaitList extends RecyclerView.Adapter<AdapterAdminWaitList.ViewHolderAdminWaitList> {

    private List<Appointment> listWaitListAppointments = new ArrayList<>();
    private List<Appointment> filteredWaitListAppointments;
    private LayoutInflater layoutInflater;
    private AdminActivity context;

    AdapterAdminWaitList(AdminActivity context, List<Appointment> appointments) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listWaitListAppointments = appointments;
        this.context = context;
        filteredWaitListAppointments = new ArrayList<>(listWaitListAppointments);
    }

    void notifyDataSetUpdated(List<Appointment> updatedData) {
        this.listWaitListAppointments = updatedData;
        this.filteredWaitListAppointments = new ArrayList<>(updatedData);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderAdminWaitList onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.layoutInflater.inflate(R.layout.admin_appointments_list_created, parent, false);
        return new ViewHolderAdminWaitList(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderAdminWaitList holder, int position) {
        holder.bind(filteredWaitListAppointments.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredWaitListAppointments.size();
    }

    private Appointment removeItem(int position) {
        final Appointment model = filteredWaitListAppointments.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Appointment appointment) {
        filteredWaitListAppointments.add(position, appointment);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final Appointment model = filteredWaitListAppointments.remove(fromPosition);
        filteredWaitListAppointments.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void animateTo(List<Appointment> appointments) {
        applyAndAnimateRemovals(appointments);
        applyAndAnimateAdditions(appointments);
        applyAndAnimateMovedItems(appointments);
    }

    private void applyAndAnimateRemovals(List<Appointment> appointments) {
        for (int i = filteredWaitListAppointments.size() - 1; i >= 0; i--) {
            final Appointment model = filteredWaitListAppointments.get(i);
            if (!appointments.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Appointment> appointments) {
        for (int i = 0, count = appointments.size(); i < count; i++) {
            final Appointment model = appointments.get(i);
            if (!filteredWaitListAppointments.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Appointment> appointments) {
        for (int toPosition = appointments.size() - 1; toPosition >= 0; toPosition--) {
            final Appointment model = appointments.get(toPosition);
            final int fromPosition = filteredWaitListAppointments.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    class ViewHolderAdminWaitList extends RecyclerView.ViewHolder implements View.OnClickListener, mTimePickerDialog.OnInfoSetListener {
        private ImageView clientImage, actionCode, actionCall, actionEmail, actionAccept, actionDecline, clientNotesIcon, clientBdayIcon;
        private TextView clientName, clientEmail, clientPhone, clientCode, clientNotes, clientBday, appointmentTime, appointmentDate, appointmentDay, clientAgeGender, created;
        private String name, email, phone, code;

        private Appointment appointment;

        ViewHolderAdminWaitList(View itemView) {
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
                    AdminAppointmentsHelper.makeClientCodeDialog(context, this, (String) appointment.getClient().getProperty("profileImageUrl"), name);
                    break;
                case R.id.action_accept:
                    AdminAppointmentsHelper.checkAppointmentState(context, this, AdapterAdminWaitList.this, appointment, true, listWaitListAppointments, filteredWaitListAppointments, getAdapterPosition());
                    break;
                case R.id.action_decline:
                    AdminAppointmentsHelper.checkAppointmentState(context, this, AdapterAdminWaitList.this, appointment, false, listWaitListAppointments, filteredWaitListAppointments, getAdapterPosition());
                    break;
            }
        }

        @Override
        public void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int seconds) {
            AdminAppointmentsHelper.acceptAppointment(context, appointment, minute, AdapterAdminWaitList.this, listWaitListAppointments, filteredWaitListAppointments, getAdapterPosition());
        }

        @Override
        public void onNotesSet(String notes) {
            AdminAppointmentsHelper.declineAppointment(context, appointment, notes, AdapterAdminWaitList.this, listWaitListAppointments, filteredWaitListAppointments, getAdapterPosition());
        }

        @Override
        public void onClientCodeSet(String clientCode) {
            if (clientCode != null)
                AdminAppointmentsHelper.updateClientCodeInBackground(context, AdapterAdminWaitList.this, appointment.getClient(), clientCode);
        }
    }

}
