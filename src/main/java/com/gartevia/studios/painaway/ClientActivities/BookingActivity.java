package com.gartevia.studios.painaway.ClientActivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.MessageStatus;
import com.backendless.messaging.PublishOptions;
import com.backendless.persistence.DataQueryBuilder;
import com.gartevia.studios.painaway.AdminActivities.AdminBookingActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookingActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText clientName, clientEmail, clientPhone, clientNotes;
    private TextView appointmentsTime, appointmentsText, confirmTitleText, confirmSubtitleText;
    private ImageView imageTime, confirmImage;
    private CardView actionBook;
    private AlertDialog dialog;
    private String availableAppointments, scheduleSlots, availableStaff;
    public Date appointmentDate = null;
    public String selectedDate = null;
    public int selectedAvailable = 0;
    private BackendlessUser user = null;

    private BroadcastReceiver maintenanceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dialog = Helpers.showMaintenanceDialog(BookingActivity.this, dialog);
        }
    };
    private BroadcastReceiver updateAppReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dialog = Helpers.showUpdateAppDialog(BookingActivity.this, dialog);
        }
    };
    private BroadcastReceiver newConfigReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Helpers.returnToMainActivity(BookingActivity.this);
        }
    };
    private BroadcastReceiver loginExpiredReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Helpers.returnToMainActivity(BookingActivity.this);
        }
    };
    private boolean pausedForAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule_book);
        overridePendingTransition(R.anim.stay, R.anim.stay);

        selectedDate = getIntent().getStringExtra("selectedDate");
        selectedAvailable = getIntent().getIntExtra("selectedAvailable", 0);
        scheduleSlots = getIntent().getStringExtra("scheduleSlots");
        availableAppointments = getIntent().getStringExtra("appointmentsAvailable");
        availableStaff = getIntent().getStringExtra("staffAvailable");

        // The staff line is shown only when a non-empty list was passed in.
        if(availableStaff != null && !availableStaff.isEmpty())
        {
            TextView staffList = findViewById(R.id.staffList);

            staffList.setVisibility(View.VISIBLE);
            staffList.setText(availableStaff);
        }

        ActionBar ab = getSupportActionBar();

        if(ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

            if(selectedDate != null)
                try 
                {
                    // The extra must match "yyyyMMdd.HH". If parsing fails, appointmentDate stays
                    // null and the title is left unset. positiveResult formats appointmentDate, so
                    // it relies on this parse having succeeded.
                    appointmentDate = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault()).parse(selectedDate);

                    String title = DateTimeConverter.convertDateToDateString(appointmentDate);
                    String subtitle = new SimpleDateFormat("EEEE", LocaleHelper.getDefault()).format(appointmentDate);

                    ab.setTitle(title);
                    ab.setSubtitle(subtitle);
                }

                catch (ParseException e) 
                {
                    e.printStackTrace();
                }
        }

        setSelectedSlot();

        loadUserDetails();

        // The Cancel button on this announcement leaves the screen without booking. OK keeps the
        // user on it.
        if(AppData.getShowCovidMessage(this))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(getResources().getString(R.string.dialog_announcement));
            builder.setMessage(getResources().getString(R.string.dialog_covid));

            builder.setPositiveButton(getResources().getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            returnToSchedule();
                        }
                    });
            
            builder.create().show();
        }
    }

    private void setSelectedSlot()
    {
        appointmentsTime = findViewById(R.id.appointmentTime);
        appointmentsTime.setText(DateTimeConverter.convertDateTimeStringtoTimeString(selectedDate));

        appointmentsText = findViewById(R.id.appointmentsAvailable);
        appointmentsText.setText(availableAppointments);

        imageTime = findViewById(R.id.timeImage);

        int hour = DateTimeConverter.convertDateTimeStringtoHourInt(selectedDate);

        // Hours up to 11 get the sunrise icon, hours from 16 get the sunset icon, and hours in
        // between get the sun.
        if(hour <= 11)
            imageTime.setImageResource(R.drawable.ic_weather_sunset_up_white_48dp);

        else if(hour >= 16)
            imageTime.setImageResource(R.drawable.ic_weather_sunset_down_white_48dp);

        else
            imageTime.setImageResource(R.drawable.ic_weather_sunny_white_48dp);

        actionBook = findViewById(R.id.card_action_book);

        confirmTitleText = findViewById(R.id.confirm_title_text);
        confirmSubtitleText = findViewById(R.id.confirm_subtitle_text);
        confirmImage = findViewById(R.id.confirm_image);

        // A zero count means the slot is full. Clicking the card then joins the wait list instead
        // of booking, and the same test chooses the action in onClick.
        if(selectedAvailable == 0) // BOOKED: WAIT LIST ONLY
        {
            appointmentsTime.setTextColor(Color.parseColor("#9E9E9E"));
            appointmentsText.setTextColor(Color.parseColor("#9E9E9E"));
            imageTime.setColorFilter(Color.parseColor("#9E9E9E"), PorterDuff.Mode.SRC_IN);

            confirmImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_clock_outline_white_48dp));
            confirmTitleText.setText(getString(R.string.schedule_waiting_list));
            confirmSubtitleText.setText(getString(R.string.schedule_waiting_list_click));
        }

        else // AVAILABLE FOR APPOINTMENTS
        {
            appointmentsTime.setTextColor(Color.parseColor("#424242"));
            appointmentsText.setTextColor(Color.parseColor("#424242"));
            imageTime.setColorFilter(Color.parseColor("#FDD835"), PorterDuff.Mode.SRC_IN);

            confirmImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_event_available_white_48dp));
            confirmTitleText.setText(getString(R.string.schedule_book));
            confirmSubtitleText.setText(getString(R.string.schedule_appointments_click));
        }
    }

    private void loadUserDetails()
    {
        clientName = findViewById(R.id.clientName);
        clientEmail = findViewById(R.id.clientEmail);
        clientPhone = findViewById(R.id.clientPhone);
        clientNotes = findViewById(R.id.clientNotes);

        String name = UserData.getName(this);

        if(name != null)
            clientName.setText(name);

        String email = UserData.getContactEmail(this);

        if(email != null)
            clientEmail.setText(email);

        String phoneNumber = UserData.getPhoneNumber(this);

        if(phoneNumber != null)
            clientPhone.setText(phoneNumber);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.card_action_book)
        {
            // Any positive count books. Zero or less joins the wait list.
            if (selectedAvailable > 0)
                bookAppointment();
            else
                joinWaitList();
        }
    }

    @Override
    public void onBackPressed()
    {
        returnToSchedule();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_schedule_book, menu);
        fetchUser(menu);
        return true;
    }

    private void fetchUser(final Menu menu)
    {
        // The book card stays unclickable until the user record has loaded. Without a stored user
        // id no fetch happens, so booking and joining the wait list cannot start.
        if(UserData.getUserId(this) != null)
            Backendless.Data.of(BackendlessUser.class).findById(UserData.getUserId(this), new AsyncCallback<BackendlessUser>()
            {
                @Override
                public void handleResponse(BackendlessUser response)
                {
                    if (response != null)
                    {
                        UserData.saveUserData(BookingActivity.this, response);
                        user = response;

                        // The card colour signals which action a click will run: the primary
                        // colour for the wait list, green for a normal booking.
                        if(selectedAvailable == 0)
                            actionBook.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        else
                            actionBook.setCardBackgroundColor(getResources().getColor(R.color.green));

                        actionBook.setClickable(true);
                        actionBook.setOnClickListener(BookingActivity.this);

                        // ADMIN ADVANCED BOOKING
                        if((Boolean) user.getProperty("admin") && selectedAvailable > 0)
                            menu.getItem(0).setVisible(true);

                        else
                            menu.getItem(0).setVisible(false);
                    }

                    else
                    {
                        menu.getItem(0).setVisible(false);
                        // With no user record the booking cannot be tied to a client, so the
                        // screen goes back to the schedule.
                        returnToSchedule();
                    }
                }

                @Override
                public void handleFault(BackendlessFault fault)
                {
                    if(Helpers.didLoginExpire(BookingActivity.this, fault))
                        return;

                    menu.getItem(0).setVisible(false);
                    returnToSchedule();
                }
            });
    }

    private void bookAppointment()
    {
        final String inputName = clientName.getText().toString().trim();
        final String inputEmail = clientEmail.getText().toString().trim();
        final String inputPhoneNumber = clientPhone.getText().toString().trim();
        final String inputNotes = clientNotes.getText().toString().trim();

        //VALIDATE FIELDS
        if(inputName.length() > 1 && inputEmail.length() > 1 && inputPhoneNumber.length() > 1)
        {
            final ProgressDialog book = new ProgressDialog(BookingActivity.this);

            book.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            book.setMessage(getResources().getString(R.string.schedule_booking));
            book.setCancelable(false);

            book.show();

            // FETCHING APPOINTMENTS
            int dateThai = DateTimeConverter.getThaiDateInt();
            final DataQueryBuilder builder = DataQueryBuilder.create();

            // Asks for non-cancelled appointments in one unit of the numeric appointmentDateTime,
            // from dateThai up to but not including dateThai + 1. Every hour slot under the same
            // whole part falls in that range. The status >= 0 filter also leaves out negative
            // statuses, including the -4 wait list entries created below, so people on the wait
            // list never use up a slot.
            builder.setWhereClause("status >= 0" + " and " +
                "appointmentDateTime >= " + dateThai + " and " +
                "appointmentDateTime < " + (dateThai + 1));

            builder.setSortBy("appointmentDateTime ASC");
            // Only the first 100 matches in the range are returned and counted. Any match past
            // that does not reduce slotsAvailable.
            builder.setPageSize(100);

            Backendless.Data.of(Appointment.class).find(builder, new AsyncCallback<List<Appointment>>()
            {
                @Override
                public void handleResponse(List<Appointment> returnedAppointments)
                {
                    if(returnedAppointments != null)
                    {
                        // Seats left in this slot are the count the schedule passed in minus the
                        // bookings already stored. For example, 3 available minus 2 existing
                        // leaves 1, so the booking goes ahead. 3 minus 3 leaves 0, so the slot is
                        // reported full and the screen closes.
                        int slotsAvailable = selectedAvailable;

                        // HANDLING EXISTING APPOINTMENTS
                        if (!returnedAppointments.isEmpty())
                        {
                            int existingAppointments = 0;

                            // Counts only appointments whose numeric time equals this exact slot.
                            // selectedDate has the form "yyyyMMdd.HH", so parsing it as a double
                            // turns the hour into the fraction: hour 9 becomes ".09" and hour 14
                            // becomes ".14". Exact double equality works only because both sides
                            // come from the same kind of string.
                            for (Appointment appointment : returnedAppointments)
                                if (appointment.getAppointmentDateTime() == Double.valueOf(selectedDate))
                                    existingAppointments++;

                            // Runs only when the list is non-empty. With no appointments found,
                            // slotsAvailable keeps the value passed in.
                            slotsAvailable -= existingAppointments;
                        }

                        // CREATING BOOKING
                        if (slotsAvailable > 0)
                        {
                            final Appointment newAppointment = new Appointment();
                            newAppointment.setAppointmentDateTime(Double.valueOf(selectedDate));
                            newAppointment.setAppointmentMinuteTime(0);

                            // Notes of one character or less are not stored.
                            if(inputNotes.length() > 1)
                                newAppointment.setNotes(inputNotes);

                            // ATTACHING USER
                            if(user != null)
                            {
                                newAppointment.setClient(user);
                                newAppointment.setClientId(user.getObjectId());
                            }

                            Backendless.Data.of(Appointment.class).save(newAppointment, new AsyncCallback<Appointment>()
                            {
                                @Override
                                public void handleResponse(final Appointment bookedAppointment)
                                {
                                    if(bookedAppointment != null)
                                    {
                                        //CREATE RELATIONS BETWEEN OBJECTS
                                        Map<String, String> parent = new HashMap<>();
                                        parent.put("objectId", bookedAppointment.getObjectId());

                                        Map<String, String> clientChild = new HashMap<>();
                                        clientChild.put("objectId", UserData.getUserId(BookingActivity.this));
                                        final ArrayList<Map> clientRelation = new ArrayList<>();
                                        clientRelation.add(clientChild);

                                        // Admins do not get the booking added to their own cached
                                        // list. For other users the new appointment is added to
                                        // the local copy and kept sorted by time, ascending.
                                        if(!UserData.getIsAdmin(BookingActivity.this))
                                        {
                                            ArrayList<Appointment> userAppointments = UserData.getUserAppointments(BookingActivity.this);

                                            userAppointments.add(bookedAppointment);
                                            Collections.sort(userAppointments, new Comparator<Appointment>()
                                            {
                                                @Override
                                                public int compare(Appointment o1, Appointment o2)
                                                {
                                                    return Double.compare(o1.getAppointmentDateTime(), o2.getAppointmentDateTime());
                                                }
                                            });

                                            UserData.saveUserAppointments(BookingActivity.this, userAppointments);
                                        }

                                        Backendless.Data.of("Appointment").addRelation(parent, "client", clientRelation, new AsyncCallback<Integer>()
                                        {
                                            @Override
                                            public void handleResponse(Integer response)
                                            {
                                                if (user != null)
                                                {
                                                    // Profile fields are written back only when they
                                                    // differ from the cached values, so an unchanged
                                                    // form skips the extra save.
                                                    boolean updateUser = false;

                                                    if (!inputName.equals(UserData.getName(BookingActivity.this)))
                                                    {
                                                        user.setProperty("name", inputName);
                                                        updateUser = true;
                                                    }

                                                    if (!inputEmail.equals(UserData.getContactEmail(BookingActivity.this)))
                                                    {
                                                        user.setProperty("contactEmail", inputEmail);
                                                        updateUser = true;
                                                    }

                                                    if (!inputPhoneNumber.equals(UserData.getPhoneNumber(BookingActivity.this)))
                                                    {
                                                        user.setProperty("phoneNumber", inputPhoneNumber);
                                                        updateUser = true;
                                                    }

                                                    if (updateUser)
                                                    {
                                                        Backendless.Data.of(BackendlessUser.class).save(user, new AsyncCallback<BackendlessUser>()
                                                        {
                                                            @Override
                                                            public void handleResponse(BackendlessUser response)
                                                            {
                                                                // Caches the locally edited user after the server
                                                                // accepts it.
                                                                UserData.saveUserData(BookingActivity.this, user);

                                                                positiveResult(book, false);
                                                            }

                                                            @Override
                                                            public void handleFault(BackendlessFault fault1)
                                                            {
                                                                if (Helpers.didLoginExpire(BookingActivity.this, fault1))
                                                                    return;

                                                                // A failed profile update still counts as a
                                                                // successful booking, because the appointment itself
                                                                // is already stored.
                                                                positiveResult(book, false);
                                                            }
                                                        });
                                                    }

                                                    else
                                                        positiveResult(book, false);
                                                }
                                            }

                                            @Override
                                            public void handleFault(final BackendlessFault fault)
                                            {
                                                if(Helpers.didLoginExpire(BookingActivity.this, fault))
                                                    return;

                                                // The relation to the client could not be added, so
                                                // the newly saved appointment is removed again. This
                                                // keeps an appointment with no client link from
                                                // being left behind. The original relation fault is
                                                // shown whether or not the removal succeeds.
                                                Backendless.Data.of(Appointment.class).remove(bookedAppointment, new AsyncCallback<Long>()
                                                {
                                                    @Override
                                                    public void handleResponse(Long response)
                                                    {
                                                        book.dismiss();
                                                        Toast.makeText(BookingActivity.this, fault.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }

                                                    @Override
                                                    public void handleFault(BackendlessFault faultRemove)
                                                    {
                                                        book.dismiss();
                                                        Toast.makeText(BookingActivity.this, fault.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void handleFault(BackendlessFault fault)
                                {
                                    if(Helpers.didLoginExpire(BookingActivity.this, fault))
                                        return;

                                    book.dismiss();
                                    LayoutHelper.standardErrorMessage(BookingActivity.this);
                                }
                            });
                        }

                        else
                        {
                            book.dismiss();
                            Toast.makeText(BookingActivity.this, getResources().getString(R.string.schedule_timeslot_full),Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }

                @Override
                public void handleFault(BackendlessFault fault)
                {
                    if(Helpers.didLoginExpire(BookingActivity.this, fault))
                        return;

                    book.dismiss();
                    LayoutHelper.standardErrorMessage(BookingActivity.this);
                }
            });
        }

        else
            Toast.makeText(BookingActivity.this, getResources().getString(R.string.toast_edit_multiple_reply), Toast.LENGTH_SHORT).show();
    }

    private void joinWaitList()
    {
        final String inputName = clientName.getText().toString().trim();
        final String inputEmail = clientEmail.getText().toString().trim();
        final String inputPhoneNumber = clientPhone.getText().toString().trim();
        final String inputNotes = clientNotes.getText().toString().trim();

        //VALIDATE FIELDS
        if(inputName.length() > 1 && inputEmail.length() > 1 && inputPhoneNumber.length() > 1)
        {
            final ProgressDialog book = new ProgressDialog(BookingActivity.this);

            book.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            book.setMessage(getResources().getString(R.string.schedule_waiting_list_joining));
            book.setCancelable(false);

            book.show();

            // CREATING WAITING LIST ENTRY
            final Appointment newWaitListAppointment = new Appointment();
            newWaitListAppointment.setAppointmentDateTime(Double.valueOf(selectedDate));
            newWaitListAppointment.setAppointmentMinuteTime(0);
            // A negative status marks the entry as wait listed. The same sign keeps it out of the
            // status >= 0 slot count above.
            newWaitListAppointment.setStatus(-4); // WAITING LIST FLAG

            if(inputNotes.length() > 1)
                newWaitListAppointment.setNotes(inputNotes);

            // ATTACHING USER
            if(user != null)
            {
                newWaitListAppointment.setClient(user);
                newWaitListAppointment.setClientId(user.getObjectId());
            }

            Backendless.Data.of(Appointment.class).save(newWaitListAppointment, new AsyncCallback<Appointment>()
            {
                @Override
                public void handleResponse(final Appointment bookedAppointment)
                {
                    if(bookedAppointment != null)
                    {
                        //CREATE RELATIONS BETWEEN OBJECTS
                        Map<String, String> parent = new HashMap<>();
                        parent.put("objectId", bookedAppointment.getObjectId());

                        Map<String, String> clientChild = new HashMap<>();
                        clientChild.put("objectId", UserData.getUserId(BookingActivity.this));
                        final ArrayList<Map> clientRelation = new ArrayList<>();
                        clientRelation.add(clientChild);

                        Backendless.Data.of("Appointment").addRelation(parent, "client", clientRelation, new AsyncCallback<Integer>()
                        {
                            @Override
                            public void handleResponse(Integer response)
                            {
                                if (user != null)
                                {
                                    boolean updateUser = false;

                                    if (!inputName.equals(UserData.getName(BookingActivity.this)))
                                    {
                                        user.setProperty("name", inputName);
                                        updateUser = true;
                                    }

                                    if (!inputEmail.equals(UserData.getContactEmail(BookingActivity.this)))
                                    {
                                        user.setProperty("contactEmail", inputEmail);
                                        updateUser = true;
                                    }

                                    if (!inputPhoneNumber.equals(UserData.getPhoneNumber(BookingActivity.this)))
                                    {
                                        user.setProperty("phoneNumber", inputPhoneNumber);
                                        updateUser = true;
                                    }

                                    if (updateUser)
                                    {
                                        Backendless.Data.of(BackendlessUser.class).save(user, new AsyncCallback<BackendlessUser>()
                                        {
                                            @Override
                                            public void handleResponse(BackendlessUser response)
                                            {
                                                UserData.saveUserData(BookingActivity.this, user);

                                                positiveResult(book, true);
                                            }

                                            @Override
                                            public void handleFault(BackendlessFault fault1)
                                            {
                                                if (Helpers.didLoginExpire(BookingActivity.this, fault1))
                                                    return;

                                                // As with booking, a failed profile save does not
                                                // undo the wait list entry.
                                                positiveResult(book, true);
                                            }
                                        });
                                    }

                                    else
                                        positiveResult(book, true);
                                }
                            }

                            @Override
                            public void handleFault(final BackendlessFault fault)
                            {
                                if(Helpers.didLoginExpire(BookingActivity.this, fault))
                                    return;

                                // Same rollback as the booking path. A wait list entry whose
                                // client relation failed is deleted, and the relation fault
                                // message is shown either way.
                                Backendless.Data.of(Appointment.class).remove(bookedAppointment, new AsyncCallback<Long>()
                                {
                                    @Override
                                    public void handleResponse(Long response)
                                    {
                                        book.dismiss();
                                        Toast.makeText(BookingActivity.this, fault.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault faultRemove)
                                    {
                                        book.dismiss();
                                        Toast.makeText(BookingActivity.this, fault.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void handleFault(BackendlessFault fault)
                {
                    if(Helpers.didLoginExpire(BookingActivity.this, fault))
                        return;

                    book.dismiss();
                    LayoutHelper.standardErrorMessage(BookingActivity.this);
                }
            });
        }

        else
            Toast.makeText(BookingActivity.this, getResources().getString(R.string.toast_edit_multiple_reply), Toast.LENGTH_SHORT).show();
    }

    private void positiveResult(final ProgressDialog dialog, final Boolean isWaitList)
    {
        // Only non-admin bookings notify the "admin" channel. An admin booking skips the push and
        // finishes at once.
        if (!UserData.getIsAdmin(BookingActivity.this))
        {
            //ANNOUNCE ADMIN
            String title = isWaitList ? "New Appointment in Wait List" : "New Appointment Request";
            // The body is the client's name, then the slot time, date and weekday. It needs
            // appointmentDate to be non-null.
            String body = UserData.getName(this) + ": " + new SimpleDateFormat("HH:mm - dd/MM/yyyy (cccc)", LocaleHelper.getDefault()).format(appointmentDate);

            PublishOptions publishOptions = new PublishOptions();
            publishOptions.putHeader("android-ticker-text", title);
            publishOptions.putHeader("android-content-title", title);
            publishOptions.putHeader("android-content-text", body);
            publishOptions.putHeader("ios-alert-title", title);
            publishOptions.putHeader("ios-alert-body", body);
            publishOptions.putHeader("ios-badge","1");

            Backendless.Messaging.publish("admin", body, publishOptions, new AsyncCallback<MessageStatus>()
            {
                @Override
                public void handleResponse(MessageStatus response)
                {
                    dialog.dismiss();

                    Toast.makeText(BookingActivity.this, getResources().getString(R.string.schedule_book_success), Toast.LENGTH_LONG).show();

                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    // Clears the activities above an existing MainActivity, so returning after a
                    // booking does not stack another copy on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Only a confirmed booking passes its time on to MainActivity. A wait list
                    // entry has no confirmed time to pass.
                    if(!isWaitList)
                        i.putExtra("appointmentDateTime", appointmentDate.getTime());

                    overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
                    startActivity(i);
                }

                // A failed notification still reports success, because the appointment is already
                // saved.
                @Override
                public void handleFault(BackendlessFault fault)
                {
                    dialog.dismiss();

                    Toast.makeText(BookingActivity.this, getResources().getString(R.string.schedule_book_success), Toast.LENGTH_LONG).show();

                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if(!isWaitList)
                        i.putExtra("appointmentDateTime", appointmentDate.getTime());

                    overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
                    startActivity(i);
                }
            });
        }

        else
        {
            dialog.dismiss();

            Toast.makeText(BookingActivity.this, getResources().getString(R.string.schedule_book_success), Toast.LENGTH_LONG).show();

            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if(!isWaitList)
                i.putExtra("appointmentDateTime", appointmentDate.getTime());

            overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
            startActivity(i);
        }
    }

    private void returnToSchedule()
    {
        overridePendingTransition(R.anim.stay, R.anim.stay);
        // Keeps the "stay" animation so closing shows no slide.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The close icon finishes directly. onPause then also calls returnToSchedule, which
            // finishes again.
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_admin_book:
                overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
                Intent i = new Intent(this, AdminBookingActivity.class);
                i.putExtra("selectedDate", selectedDate);
                i.putExtra("scheduleSlots", scheduleSlots);
                // Starts the admin screen as a new task. pausedForAdmin, set next, keeps this
                // screen alive during the switch.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // Set so that the onPause caused by starting AdminBookingActivity does not finish
                // this screen. onResume clears it again.
                pausedForAdmin = true;
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        DataFetcher.fetchConfiguration(this);

        LayoutHelper.checkNetworkConnection(this);

        // These receivers are registered here and unregistered in onPause. Both must stay in these
        // paired callbacks, or the unregister calls would fail for receivers that were never
        // registered.
        registerReceiver(maintenanceReceiver, new IntentFilter("maintenance"));
        registerReceiver(updateAppReceiver, new IntentFilter("updateApp"));
        registerReceiver(newConfigReceiver, new IntentFilter("newConfig"));
        registerReceiver(loginExpiredReceiver, new IntentFilter("loginExpired"));

        // Reset on every return, so a later pause closes the screen as usual.
        pausedForAdmin = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterReceiver(maintenanceReceiver);
        unregisterReceiver(updateAppReceiver);
        unregisterReceiver(newConfigReceiver);
        unregisterReceiver(loginExpiredReceiver);

        // Dismisses any maintenance or update dialog so it is not left attached to a paused
        // screen.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        // Leaving this screen for any reason other than the admin booking screen closes it. That
        // sends the user back to the schedule instead of leaving a stale slot open.
        if(!pausedForAdmin)
            returnToSchedule();
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with the app's locale, so strings and the weekday names formatted
        // above follow the app's chosen language.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(newBase));
    }
}
