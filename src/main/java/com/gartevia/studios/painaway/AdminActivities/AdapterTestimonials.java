/*
 * Shows admin-side client testimonials as a RecyclerView list of BackendlessUser rows. Each row
 * shows the avatar, contact data, the review's date and text, age, gender and an upcoming
 * birthday. A visible list, filteredUsers, is kept apart from the source list so that animateTo
 * can filter it with per-item remove, insert and move animations. The view holder is a static
 * nested class, so it reaches the activity and the adapter through static fields that the most
 * recent constructor call sets. A client-code dialog opened from a row sends its result back
 * through onClientCodeSet, which hands it to AdminAppointmentsHelper.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.annotation.SuppressLint;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class AdapterTestimonials extends RecyclerView.Adapter<AdapterTestimonials.ViewHolderTestimonial> {

    /**
     * Static so that the static nested view holder can reach it. This is the list passed to the
     * constructor, kept by reference rather than copied.
     */
    private static List<BackendlessUser> listNewUsers = new ArrayList<>();
    /**
     * The rows actually displayed. getItemCount, onBindViewHolder and the remove, add and move
     * methods all index this list.
     */
    private static List<BackendlessUser> filteredUsers;
    /**
     * Static and overwritten by each new adapter, so every holder uses the activity of the latest
     * adapter to start intents and load images.
     */
    private static TestimonialsActivity context;
    private LayoutInflater layoutInflater;
    /**
     * Static reference to the latest adapter, passed on when a client code is saved so that it can
     * update the rows.
     */
    private static AdapterTestimonials adapter;
    private ViewHolderTestimonial holder;
    private static SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * filteredUsers starts as a separate copy of newUsers, so filtering changes only what is shown
     * and leaves the source list alone.
     */
    public AdapterTestimonials(TestimonialsActivity context, List<BackendlessUser> newUsers, SwipeRefreshLayout.OnRefreshListener refreshListener) {

        this.layoutInflater = LayoutInflater.from(context);
        this.listNewUsers = newUsers;
        this.context = context;
        this.adapter = this;
        this.refreshListener = refreshListener;
        this.filteredUsers = new ArrayList<>(listNewUsers);

    }

    /**
     * Empties both lists in place, so the list passed to the constructor is emptied for its caller
     * too.
     */
    public void clear() {
        listNewUsers.clear();
        filteredUsers.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AdapterTestimonials.ViewHolderTestimonial onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.admin_appointments_list, parent, false);
        AdapterTestimonials.ViewHolderTestimonial viewHolder = new AdapterTestimonials.ViewHolderTestimonial(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterTestimonials.ViewHolderTestimonial holder, int position) {
        holder.bind(filteredUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    /**
     * Returns the removed user and triggers the remove animation at the same position.
     */
    public BackendlessUser removeItem(int position) {
        final BackendlessUser model = filteredUsers.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, BackendlessUser model) {
        filteredUsers.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Remove followed by add keeps the list the same size. After the removal, toPosition counts
     * against the shortened list, which matches RecyclerView's move semantics.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final BackendlessUser model = filteredUsers.remove(fromPosition);
        filteredUsers.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Turns the visible list into the given one in three passes: drop missing items, insert new
     * ones, then reorder. For example, visible [A,B,C] and target [C,A]: the removal pass drops B
     * to give [A,C], the addition pass does nothing, and the move pass moves A from index 0 to
     * index 1 to give [C,A].
     */
    public void animateTo(List<BackendlessUser> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<BackendlessUser> newModels) {
        // Iterates backwards so that removing index i does not shift the items still to be checked
        // at lower indices.
        for (int i = filteredUsers.size() - 1; i >= 0; i--) {
            final BackendlessUser model = filteredUsers.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<BackendlessUser> newModels) {
        // Inserts each missing model at its target index. Because earlier target positions are
        // filled first, every index used is already within bounds.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final BackendlessUser model = newModels.get(i);
            if (!filteredUsers.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<BackendlessUser> newModels) {
        // Works from the end towards the start, moving each model to its target index. Models that
        // are not found (index -1) or are already in place are skipped.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final BackendlessUser model = newModels.get(toPosition);
            final int fromPosition = filteredUsers.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Matches rows by comparing each stored user's getUserId with the given user's getObjectId,
     * and sets clientCode on every match in both lists. It then redraws all rows instead of
     * animating a single change.
     */
    public void updateClientCode(BackendlessUser user, String clientCode) {
        for (BackendlessUser object : listNewUsers) {
            if (object.getUserId().equals(user.getObjectId())) {
                object.setProperty("clientCode", clientCode);
            }
        }
        for (BackendlessUser object : filteredUsers) {
            if (object.getUserId().equals(user.getObjectId())) {
                object.setProperty("clientCode", clientCode);
            }
        }

        notifyDataSetChanged();
    }


    static class ViewHolderTestimonial extends RecyclerView.ViewHolder implements View.OnClickListener,
            mTimePickerDialog.OnInfoSetListener {
        private TextView clientName;
        private TextView clientEmail;
        private TextView clientPhone;
        private TextView clientCode;
        private TextView clientNotes;
        private ImageView clientNotesIcon;
        private TextView clientBday;
        private ImageView clientBdayIcon;
        private TextView appointmentTime;
        private TextView appointmentDay;
        private TextView appointmentDate;
        private ImageView clientImage;
        private TextView clientAgeGender;
        private ImageView actionCode;
        private ImageView actionCall;
        private ImageView actionEmail;
        private ImageView actionAccept;
        private ImageView actionDecline;
        private BackendlessUser user;

        /**
         * Cached on every bind so that onClick and the client-code dialog use the values of the
         * user this holder currently shows.
         */
        private String name;
        private String email;
        private String phone;
        private String code;

        public ViewHolderTestimonial(@NonNull View itemView) {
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


        /**
         * Each bind overwrites every view state it touches, including visibility, because the
         * holder may be recycled from another user's row.
         */
        public void bind(BackendlessUser user) {
            this.user = user;

            // With no image URL the default avatar is shown and no photo click listener is set. A
            // listener from a previously bound user is cleared first, so a recycled view drops it.
            final String photoUrl = (String) user.getProperty("profileImageUrl");
            clientImage.setOnClickListener(null);
            if (photoUrl != null) {
                // The ObjectKey signature ties cached images to the activity's timeSignature, so a
                // changed value forces a fresh load. The 0.25 thumbnail shows a quarter-size
                // version first.
                Glide.with(context)
                        .load(photoUrl)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .signature(new ObjectKey(AdapterTestimonials.context.timeSignature))
                                .centerCrop().circleCrop())
                        .thumbnail(0.25f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                if (context != null) {
                                    // Posts to the main looper so the fallback avatar load runs on
                                    // the UI thread. The default avatar is used when the photo URL
                                    // fails to load.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(context)
                                                    .load(R.drawable.default_avatar)
                                                    .apply(new RequestOptions()
                                                            .centerCrop().circleCrop())
                                                    .into(clientImage);
                                        }
                                    });
                                }

                                clientImage.setOnClickListener(null);

                                // Returning false lets Glide go on with its normal failure
                                // handling for the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                // The photo becomes clickable only after it has loaded. Clicking
                                // it opens PhotoActivity with the same URL.
                                clientImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent i = new Intent(context, PhotoActivity.class);
                                        i.putExtra("imageUrl", photoUrl);
                                        context.startActivity(i);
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
                                .centerCrop().circleCrop())
                        .into(clientImage);
            }


            name = (String) user.getProperty("name");
            if (name != null && !name.isEmpty()) {
                clientName.setText(name);
            } else {
                clientName.setText("---");
            }

            // Uses the account email, and falls back to the contactEmail property when that is
            // null or empty.
            email = user.getEmail();

            if (email == null || email.isEmpty()) {
                email = (String) user.getProperty("contactEmail");

            }
            if (email == null || email.isEmpty()) {
                email = (String) user.getProperty("");

            }

            LayoutHelper.checkAdminTextViewButtons(email, clientEmail, actionEmail, this);
            phone = (String) user.getProperty("phoneNumber");
            LayoutHelper.checkAdminTextViewButtons(phone, clientPhone, actionCall, this);
            code = (String) user.getProperty("clientCode");
            LayoutHelper.checkTextViewVisibility(code, clientCode);


            String review = (String) user.getProperty("review");
            try {
                // The review is read as "yyyyMMdd.HH", then a colon, then the notes. The part
                // before the first colon is parsed as the date and hour, and the date, weekday and
                // time views are filled from it.
                String dateTimeString = review.substring(0, review.indexOf(":"));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
                Date reviewDate = formatDateTime.parse(dateTimeString);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault());

                appointmentDate.setText(dateFormatter.format(reviewDate));

                // "EEEE" gives the full weekday name in the chosen locale.
                SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE", LocaleHelper.getDefault());
                appointmentDay.setText(dayFormatter.format(reviewDate));

                @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormatter = new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault());
                appointmentTime.setText(timeFormatter.format(reviewDate));
            } catch (ParseException e) {
                appointmentDate.setText("");
                appointmentDay.setText("");
                appointmentTime.setText("");
            }

            try {
                // Everything after the first ": " is treated as the notes. Empty notes hide both
                // the text and its icon. Any exception is only printed, and the notes views keep
                // their previous state.
                String notes = review.substring(review.indexOf(": ") + 2);
                if (notes.isEmpty()) {
                    clientNotes.setVisibility(View.GONE);
                    clientNotesIcon.setVisibility(View.GONE);
                } else {
                    clientNotes.setVisibility(View.VISIBLE);
                    clientNotesIcon.setVisibility(View.VISIBLE);
                    clientNotes.setText(notes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A birthday value of 0 means none is set. Both the age and the birthday line are
            // skipped in that case.
            int bday = (int) user.getProperty("birthday");

            String agePrepend = "";
            // Age is shown only when it is at least 1. calculateAge runs twice when the condition
            // passes.
            if (bday != 0 && DateTimeConverter.calculateAge(bday) >= 1) {
                agePrepend = String.valueOf(DateTimeConverter.calculateAge(bday));
            }

            //checks for near bday
            if (bday != 0 && DateTimeConverter.isBirthdayNear(bday)) {
                try {
                    clientBday.setVisibility(View.VISIBLE);
                    // Shows the birthday as weekday, day and month in the helper's locale. If the
                    // conversion fails, the line and its icon are hidden.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatterDay = new SimpleDateFormat("EEEE, d MMMM", LocaleHelper.getDefault());
                    clientBday.setText(formatterDay.format(DateTimeConverter.convertInttoDate(bday)));
                    clientBdayIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    clientBday.setVisibility(View.GONE    );
                    clientBdayIcon.setVisibility(View.GONE);
                }
            } else {
                clientBday.setVisibility(View.GONE);
                clientBday.setText("");
                clientBdayIcon.setVisibility(View.GONE);
            }


            int gender = (int) user.getProperty("gender");
            String genderPrepend = "";
            // 1 maps to "M", 2 maps to "F", and any other value adds nothing. For example, age 34
            // with gender 2 shows "34F", and age 0 with gender 0 shows an empty string.
            switch (gender) {
                case 1:
                    genderPrepend = "M";
                    break;
                case 2:
                    genderPrepend = "F";
                    break;
            }
            clientAgeGender.setText(agePrepend + genderPrepend);


            // Accept and decline are passed false here. The client-code button always gets this
            // holder as its click listener.
            LayoutHelper.isButtonandListenerEnabled(actionAccept, this, false);
            LayoutHelper.isButtonandListenerEnabled(actionDecline, this, false);
            actionCode.setOnClickListener(this);

        }

        //handles clicks on the call, client code and mail buttons
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.action_call:
                    // Opens the dialer with the cached phone number filled in, without placing the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    context.startActivity(intent);
                    break;

                case R.id.action_client_code:
                    String url = (String) user.getProperty("profileImageUrl");
                    // Opens the client-code dialog with this holder as its listener, so the
                    // entered code arrives in onClientCodeSet.
                    AdminAppointmentsHelper.makeClientCodeDialog(context, this, url, name);
                    break;

                case R.id.action_mail:
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to email apps. EXTRA_EMAIL needs
                    // an array, even for a single address.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pain Away Appointment");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

                    context.startActivity(emailIntent);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onTimeSet(mRadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {

        }

        @Override
        public void onNotesSet(String notes) {

        }

        @Override
        public void onClientCodeSet(String clientCode) {
            // A null code means nothing was entered. Otherwise the helper saves it and is given
            // the static adapter so it can refresh the rows.
            if (clientCode != null) {
                AdminAppointmentsHelper.updateClientCodeInBackground(context, adapter, user, clientCode);
            }
        }
    }

}
