/*
 * Shows the signed-in client's profile and their upcoming appointments, and lets them edit the
 * profile, log out or leave a review. onResume first paints from locally stored UserData, then
 * registers two broadcast receivers, then calls refreshData, which fetches the user record from
 * Backendless and, for non-admins, asks DataFetcher to fetch appointments. The "userUpdated" and
 * "userAppointmentsUpdated" broadcasts re-run setProfile and setUpcomingAppointments and stop the
 * loading indicators. currentUser is set only from server responses. Both the review card check
 * and the review save depend on it, so no review can be started before a fetch succeeds.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.MessageStatus;
import com.backendless.messaging.PublishOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProfileFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the filtered, sorted upcoming appointments; setUpcomingAppointments replaces it with a
     * new list on every call and hands that list to the adapter.
     */
    private ArrayList<Appointment> listUpcoming = new ArrayList<>();

    /**
     * Created lazily on the first setUpcomingAppointments call; later calls reuse it and pass it
     * the new list through notifyDataSetUpdated.
     */
    private AdapterUpcoming adapterUpcoming;
    private RecyclerView upcomingList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loading;

    /**
     * Root of the inflated layout; setProfile, checkForReview and the review-save callback look up
     * their views through it, so none of them may run before onCreateView.
     */
    public View view;
    /**
     * Server copy of the user, set only after a successful findById or review save; it stays null
     * while cached data is on screen, which keeps the review card hidden.
     */
    private BackendlessUser currentUser;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_user, container, false);

        upcomingList = view.findViewById(R.id.upcomingList);
        upcomingList.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefreshLayout = view.findViewById(R.id.swipeUpcoming);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
        // Starts in the refreshing state; only the broadcast receivers (or nothing, if no
        // broadcast arrives) turn the spinner off.
        swipeRefreshLayout.setRefreshing(true);

        loading = view.findViewById(R.id.loading);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached data is drawn before the network refresh so the screen is filled immediately, and
        // the receivers are registered before refreshData so the "userUpdated" broadcast it sends
        // back is caught.
        setProfile();
        setUpcomingAppointments();

        if (getActivity() != null) {
            getActivity().registerReceiver(userDataReceiver, new IntentFilter("userUpdated"));
            getActivity().registerReceiver(appointmentsReceiver, new IntentFilter("userAppointmentsUpdated"));
        }

        refreshData();
    }

    @Override
    public void onPause() {
        // Unregisters the pair registered in onResume, so the receivers only run while the
        // fragment is resumed and its views exist.
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(userDataReceiver);
            getActivity().unregisterReceiver(appointmentsReceiver);
        }
    }

    /**
     * Redraws the profile on "userUpdated". Only admins have the spinner cleared here, because for
     * non-admins the appointments receiver does that once their appointments arrive.
     */
    private BroadcastReceiver userDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setProfile();
            if (UserData.getIsAdmin(getActivity())) {
                loading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Rebuilds the upcoming list on "userAppointmentsUpdated" and always clears both loading
     * indicators, ending the refresh started in refreshData.
     */
    private BroadcastReceiver appointmentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUpcomingAppointments();
            loading.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Runs one refresh: announces "fetchingUser", starts the asynchronous user fetch, starts or
     * skips the appointment fetch, then shows the loading indicators. The responses arrive later
     * through the receivers above.
     */
    private void refreshData() {
        if (getActivity() == null) {
            return;
        }

        getActivity().sendBroadcast(new Intent("fetchingUser"));

        // pull new data for the user
        if (UserData.isUserValid(getActivity())) {
            // The callbacks may fire after the fragment is detached, so each one checks
            // getActivity before touching the activity.
            Backendless.Data.of(BackendlessUser.class).findById(
                    UserData.getUserId(getActivity()), new AsyncCallback<BackendlessUser>() {
                        @Override
                        public void handleResponse(BackendlessUser user) {
                            if (user != null) {
                                if (getActivity() != null) {
                                    UserData.saveUserData(getActivity(), user);
                                    // This broadcast comes back to userDataReceiver, which redraws
                                    // the profile from the data just saved.
                                    getActivity().sendBroadcast(new Intent("userUpdated"));
                                    DataFetcher.updateNotificationConfiguration(getActivity().getApplicationContext());
                                    // Set last, after the saved copy and notification settings are
                                    // refreshed, so checkForReview on the next list rebuild can
                                    // see a loaded user.
                                    currentUser = user;
                                }
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            // When the helper reports an expired login it handles the fault
                            // itself, so nothing more is done here.
                            if (Helpers.didLoginExpire(getActivity(), fault)) {
                                return;
                            }

                            // Other faults only force a logout when the stored user is no longer
                            // valid; a valid cached user keeps the screen showing stored data.
                            if (!UserData.isUserValid(getActivity())) {
                                // if user is not logged in, kick to login
                                Backendless.UserService.logout(new AsyncCallback<Void>() {
                                    @Override
                                    public void handleResponse(Void response) {
                                        if (getActivity() != null) {
                                            ((MainActivity)getActivity()).kickToLogin();
                                        }
                                    }
                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        if (getActivity() != null) {
                                            ((MainActivity)getActivity()).kickToLogin();
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
        }

        // Admins have no appointment fetch; rebuilding the list for them leaves it empty and hides
        // the review card.
        if (!UserData.getIsAdmin(getActivity())) {
            DataFetcher.fetchUserAppointments(getActivity());
        } else {
            // just refresh upcoming appointments
            setUpcomingAppointments();
        }

        // Shown after the requests start; a receiver hides them again when its broadcast arrives.
        swipeRefreshLayout.setRefreshing(true);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Fills each profile field from UserData. A known value is shown in grayDark and a missing one
     * as a gray placeholder that also marks the profile incomplete. An invalid stored user is sent
     * to login instead.
     */
    private void setProfile() {

        if (UserData.isUserValid(getActivity())) {

            // user data
            final TextView clientName = view.findViewById(R.id.clientName);
            final TextView clientEmail = view.findViewById(R.id.clientEmail);
            final TextView clientAge = view.findViewById(R.id.clientAge);
            final TextView clientPhone = view.findViewById(R.id.clientPhone);
            final TextView clientGender = view.findViewById(R.id.clientGender);
            final ImageView clientImage = view.findViewById(R.id.clientImage);

            // buttons for editing account and logging out
            view.findViewById(R.id.action_edit).setOnClickListener(this);
            view.findViewById(R.id.action_logout).setOnClickListener(this);

            view.findViewById(R.id.cardIncompleteProfile).setOnClickListener(this);
            view.findViewById(R.id.cardReview).setOnClickListener(this);

            boolean isProfileComplete = true;

            // user name
            String name = UserData.getName(getActivity());
            if (name != null && !name.isEmpty()) {
                clientName.setText(name);
                clientName.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else {
                clientName.setText(getResources().getString(R.string.placeholder_full_name));
                clientName.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                isProfileComplete = false;
            }

            // user email
            String contactEmail = UserData.getContactEmail(getActivity());
            // The contact email is preferred. The account email is shown as a fallback unless it
            // contains "@fake-email.com", but either fallback still marks the profile incomplete.
            if (contactEmail != null && !contactEmail.isEmpty()) {
                clientEmail.setText(contactEmail);
                clientEmail.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else {
                String email = UserData.getEmail(getActivity());
                if (email != null && !email.isEmpty() && !email.contains("@fake-email.com")) {
                    clientEmail.setText(email);
                    clientEmail.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
                } else {
                    clientEmail.setText(getResources().getString(R.string.placeholder_email));
                    clientEmail.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                }
                // a missing contact email always counts as incomplete
                isProfileComplete = false;
            }

            // user phone
            String phone = UserData.getPhoneNumber(getActivity());
            if (phone != null && !phone.isEmpty()) {
                clientPhone.setText(phone);
                clientPhone.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else {
                clientPhone.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                isProfileComplete = false;
            }

            // user gender
            int gender = UserData.getGender(getActivity());
            // Gender codes 1, 2 and 3 map to the male, female and other strings; any other value,
            // for example 0, shows the placeholder and marks the profile incomplete.
            if (gender == 1) {
                clientGender.setText(getResources().getString(R.string.gender_male));
                clientGender.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else if (gender == 2) {
                clientGender.setText(getResources().getString(R.string.gender_female));
                clientGender.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else if (gender == 3) {
                clientGender.setText(getResources().getString(R.string.gender_other));
                clientGender.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else {
                clientGender.setText(getResources().getString(R.string.placeholder_gender));
                clientGender.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                isProfileComplete = false;
            }

            // user age
            int birthday = UserData.getBirthday(getActivity());
            // A birthday of 0 counts as unset; any other value is turned into an age in years by
            // DateTimeConverter.calculateAge.
            if (birthday != 0) {
                clientAge.setText(String.valueOf(DateTimeConverter.calculateAge(birthday)));
                clientAge.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayDark));
            } else {
                clientAge.setText(getResources().getString(R.string.placeholder_age));
                clientAge.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                isProfileComplete = false;
            }

            // The incomplete-profile card is shown if any one of the five checks above failed;
            // tapping it opens the editor through onClick.
            if (!isProfileComplete) {
                view.findViewById(R.id.cardIncompleteProfile).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.cardIncompleteProfile).setVisibility(View.GONE);
            }

            // user profile photo
            String profileImageUrl = UserData.getProfileImageUrl(getActivity());
            if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                // The cache signature is the stored user-updated value, so a changed user record
                // makes Glide load a fresh image instead of the cached one. The thumbnail at 0.25
                // shows a quarter-size preview first.
                Glide.with(getActivity())
                        .load(profileImageUrl)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .signature(new ObjectKey(UserData.getUserUpdated(getActivity())))
                                .centerCrop()
                                .circleCrop())
                        .thumbnail(0.25f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (getActivity() != null) {
                                    // The default avatar load is posted to the main looper as a
                                    // separate task, so it starts only after this failed request's
                                    // callback has returned.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(getActivity())
                                                    .load(R.drawable.default_avatar)
                                                    .apply(new RequestOptions()
                                                            .centerCrop()
                                                            .circleCrop())
                                                    .into(clientImage);
                                        }
                                    });
                                }
                                // Returning false lets Glide go on with its normal failure
                                // handling for the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide place the loaded drawable into
                                // clientImage as usual.
                                return false;
                            }
                        })
                        .into(clientImage);
            } else {
                Glide.with(getActivity())
                        .load(R.drawable.default_avatar)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .circleCrop())
                        .into(clientImage);
            }

            // show user profile photo full screen on click
            clientImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL captured at draw time decides the click; with no URL the tap does
                    // nothing.
                    if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                        Intent photoIntent = new Intent(getActivity(), PhotoActivity.class);
                        photoIntent.putExtra("imageUrl", profileImageUrl);
                        startActivity(photoIntent);
                    }
                }
            });

        } else {
            if (getActivity() != null) {
                ((MainActivity)getActivity()).kickToLogin();
            }
        }

    }

    /**
     * Rebuilds the upcoming list from stored appointments. Items at or after now with status at
     * least -1 are kept and ordered earliest first. For example, with now at 9.0, items at 12.0,
     * 8.0 and 10.0 give [10.0, 12.0].
     */
    private void setUpcomingAppointments() {

        // Empties the list object the adapter may still hold before this field points to a new
        // list.
        if (listUpcoming != null && adapterUpcoming != null) {
            listUpcoming.clear();
        }

        ArrayList<Appointment> fullList = new ArrayList<>();

        // pull the full list of appointments for checking review
        if (!UserData.getIsAdmin(getActivity())) {
            // Admins keep the empty list, so they see no upcoming appointments.
            fullList = UserData.getUserAppointments(getActivity());
        }

        listUpcoming = new ArrayList<>();

        if (fullList != null && !fullList.isEmpty()) {
            // Read once so every appointment is compared against the same instant.
            Double currentDateTime = DateTimeConverter.getThaiDateTimeDouble();

            // build the list of upcoming appointments
            for (Appointment item : fullList) {
                // The comparison is inclusive, so an appointment exactly at now is upcoming here,
                // while checkForReview's strict comparison does not count it as past.
                if (item.getAppointmentDateTime() >= currentDateTime && item.getStatus() >= -1) {
                    listUpcoming.add(item);
                }
            }

            // sort the list
            if (!listUpcoming.isEmpty()) {
                // Double.compare orders by appointment time ascending, so the earliest appointment
                // is first.
                Collections.sort(listUpcoming, new Comparator<Appointment>() {
                    @Override
                    public int compare(Appointment app1, Appointment app2) {
                        return Double.compare(app1.getAppointmentDateTime(), app2.getAppointmentDateTime());
                    }
                });
            }
        }

        // check to see if user should review app or not
        checkForReview(fullList);

        // The first call creates and attaches the adapter; later calls only pass it the new list.
        if (adapterUpcoming == null) {
            adapterUpcoming = new AdapterUpcoming(getActivity(), this, listUpcoming);
            upcomingList.setAdapter(adapterUpcoming);
        } else {
            adapterUpcoming.notifyDataSetUpdated(listUpcoming);
        }
    }

    @Override
    public void onClick(View v) {
        // The edit button and the incomplete-profile card open the same editor; logout asks for
        // confirmation; the review card opens the review dialog.
        switch(v.getId()) {
            case R.id.action_edit:
            case R.id.cardIncompleteProfile:
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
                break;
            case R.id.action_logout:

                // confirm logout dialog
                if (UserData.isUserValid(getActivity())) {
                    // Confirmation is shown only for a valid stored user; otherwise the user goes
                    // straight to login.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getResources().getString(R.string.dialog_log_out_sure))
                            .setMessage(getResources().getString(R.string.dialog_confirm_logout))
                            .setPositiveButton(getResources().getString(R.string.button_logout), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ProgressDialog logout = new ProgressDialog(getActivity());
                                    // The spinner cannot be cancelled, so the user cannot act on
                                    // the screen while logout is in progress.
                                    logout.setCancelable(false);
                                    logout.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    logout.setMessage(getResources().getString(R.string.dialog_logging_out));
                                    logout.show();

                                    // Both the success and fault callbacks dismiss the spinner and
                                    // go to login, so the user always leaves this screen once the
                                    // call returns.
                                    Backendless.UserService.logout(new AsyncCallback<Void>() {
                                        @Override
                                        public void handleResponse(Void response) {
                                            if (getActivity() != null) {
                                                logout.dismiss();
                                                ((MainActivity)getActivity()).kickToLogin();
                                            }
                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {
                                            if (getActivity() != null) {
                                                logout.dismiss();
                                                ((MainActivity)getActivity()).kickToLogin();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                } else {
                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).kickToLogin();
                    }
                }
                break;
            case R.id.cardReview:
                // submit review
                makeReviewDialog();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Shows the indicator before refreshData, which shows it again and starts the fetches.
        loading.setVisibility(View.VISIBLE);
        refreshData();
    }

    /**
     * Shows the review card only for a non-admin with no saved review, at least one appointment, a
     * loaded currentUser and at least one past appointment with status 1. For example, one past
     * status-1 appointment and one future one give a count of 1, so the card is shown.
     */
    private void checkForReview(ArrayList<Appointment> fullAppointmentsList) {

        // don't bother checking if user has a review already or is an admin, there aren't any appointments or the user isn't loaded
        if (UserData.getIsAdmin(getActivity()) || (UserData.getUserReview(getActivity()) != null && !UserData.getUserReview(getActivity()).isEmpty()) ||
                fullAppointmentsList.isEmpty() || currentUser == null) {
            // just hide the review card if any of these are true
            view.findViewById(R.id.cardReview).setVisibility(View.GONE);
            // Any one failed condition hides the card without counting.
            return;
        }

        Double currentDateTime = DateTimeConverter.getThaiDateTimeDouble();
        int completedCount = 0;

        // count how many visits the user has been to thus far
        for (Appointment item : fullAppointmentsList) {
            // if the appointment time is before current time and is marked as completed; count it
            if (item.getAppointmentDateTime() < currentDateTime && item.getStatus() == 1) {
                completedCount++;
            }
        }

        // hide the review card if the user hasn't completed any appointments
        if (completedCount <= 0) {
            view.findViewById(R.id.cardReview).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.cardReview).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds and shows the review dialog, then fills its views. Submit saves the text on
     * currentUser and, after a successful save, notifies admins.
     */
    private void makeReviewDialog() {
        if (getActivity() == null) {
            return;
        }

        // build dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_review, null);
        builder.setView(dialogView);

        // create dialog
        final android.app.AlertDialog dialogReview = builder.create();
        // Shown before its views are filled; the lookups below go through dialogView, which the
        // dialog already holds.
        dialogReview.show();

        // fill in dialog UI
        final CircleImageView infoImage = dialogView.findViewById(R.id.info_image);
        final TextView infoName = dialogView.findViewById(R.id.info_name);

        final Button okButton = dialogView.findViewById(R.id.ok);
        final Button cancelButton = dialogView.findViewById(R.id.cancel);

        final EditText clientReview = dialogView.findViewById(R.id.review_text);

        // user name
        String name = UserData.getName(getActivity());
        if (name != null && !name.isEmpty()) {
            // An empty name leaves the layout's own text in place.
            infoName.setText(name);
        }

        // build user image
        String userImageUrl = UserData.getProfileImageUrl(getActivity());
        // Only a null URL takes the default-avatar branch; any other value goes through the
        // network load and its failure listener.
        if (userImageUrl != null) {
            Glide.with(getActivity())
                    .load(userImageUrl)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .signature(new ObjectKey(UserData.getUserUpdated(getActivity())))
                            .centerCrop()
                            .circleCrop())
                    .thumbnail(0.25f)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // As in setProfile, the fallback load is posted so it starts after
                            // this callback returns, and it checks getActivity when it runs.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        Glide.with(getActivity())
                                                .load(R.drawable.default_avatar)
                                                .apply(new RequestOptions()
                                                        .centerCrop()
                                                        .circleCrop())
                                                .into(infoImage);
                                    }
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(infoImage);
        } else {
            Glide.with(getActivity())
                    .load(R.drawable.default_avatar)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .circleCrop())
                    .into(infoImage);
        }

        okButton.setText(getResources().getString(R.string.button_submit));
        // getColor(int) on Resources is the older, theme-less form of the call used elsewhere
        // through ContextCompat.
        okButton.setTextColor(getResources().getColor(R.color.green));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String review = clientReview.getText().toString();

                // A review must be at least two characters: "A" shows the retry toast, while "OK"
                // is accepted.
                if (!review.isEmpty() && review.length() > 1) {
                    if (getActivity() == null) {
                        return;
                    }

                    // The input dialog is closed before the spinner opens, so only the spinner
                    // blocks the screen during the save.
                    dialogReview.dismiss();

                    final ProgressDialog saveReview = new ProgressDialog(getActivity());
                    saveReview.setCancelable(false);
                    saveReview.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    saveReview.setMessage(getResources().getString(R.string.dialog_saving_review));
                    saveReview.show();

                    // save the review
                    String userReview = DateTimeConverter.getThaiDateTimeString() + ": " + review;
                    // currentUser is only non-null here because checkForReview hides the card
                    // until a user has been fetched.
                    currentUser.setProperty("review", userReview);

                    // The save sends the whole user object with its new review property and
                    // returns the server's copy.
                    Backendless.Data.of(BackendlessUser.class).save(currentUser, new AsyncCallback<BackendlessUser>() {
                        @Override
                        public void handleResponse(final BackendlessUser user) {
                            if (user != null) {

                                // notify admins new review was submitted
                                String userName = UserData.getName(getActivity());
                                // The admin notification uses the cached name, so a missing name
                                // is written into the message as it stands.
                                final String pushMessage = userName + " submitted a review.";

                                // publish message
                                final PublishOptions publishOptions = new PublishOptions();
                                // The headers carry the same title and text to Android and iOS
                                // notification formats, with an iOS badge of 1.
                                publishOptions.putHeader("android-content-title", "New Review Submitted");
                                publishOptions.putHeader("android-ticker-text", "New Review Submitted");
                                publishOptions.putHeader("android-content-text", pushMessage);
                                publishOptions.putHeader("ios-alert-title", "New Review Submitted");
                                publishOptions.putHeader("ios-alert-body", pushMessage);
                                publishOptions.putHeader("ios-badge", "1");

                                // Both publish outcomes do the same thing, because the review is
                                // already saved; a failed notification is not shown to the client.
                                Backendless.Messaging.publish("admin", pushMessage, publishOptions, new AsyncCallback<MessageStatus>() {
                                    @Override
                                    public void handleResponse(MessageStatus response) {
                                        if (getActivity() != null) {
                                            saveReview.dismiss();

                                            // update user data and local user objects
                                            UserData.saveUserData(getActivity(), user);
                                            currentUser = user;

                                            // hide the review button
                                            view.findViewById(R.id.cardReview).setVisibility(View.GONE);

                                            // inform client review was submitted
                                            Toast.makeText(getActivity(), getResources().getString(R.string.toast_thanks_feedback), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        if (getActivity() != null) {
                                            saveReview.dismiss();

                                            // update user data and local user objects
                                            UserData.saveUserData(getActivity(), user);
                                            currentUser = user;

                                            // hide the review button
                                            view.findViewById(R.id.cardReview).setVisibility(View.GONE);

                                            // inform client review was submitted
                                            Toast.makeText(getActivity(), getResources().getString(R.string.toast_thanks_feedback), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                // there was an error
                                if (getActivity() != null) {
                                    saveReview.dismiss();
                                    // A null user from a successful save is treated as an error
                                    // and shows the standard message.
                                    LayoutHelper.standardErrorMessage(getActivity());
                                }
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            // As in refreshData, an expired login is handled by the helper and
                            // nothing more is done here.
                            if (Helpers.didLoginExpire(getActivity(), fault)) {
                                return;
                            }

                            if (getActivity() != null) {
                                saveReview.dismiss();
                                LayoutHelper.standardErrorMessage(getActivity());
                            }
                        }
                    });
                } else {
                    // Text that is too short keeps the dialog open and asks the user to try again.
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_edit_retry), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; nothing is saved.
                dialogReview.dismiss();
            }
        });
    }
}
