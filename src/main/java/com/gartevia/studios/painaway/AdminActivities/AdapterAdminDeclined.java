/*
 * Lists declined appointments in a RecyclerView and fills each row with the client's avatar,
 * contact details, appointment date and time, age and gender, and created and updated times. The
 * adapter keeps the full list it was given plus a separate filtered list, and the filtered list
 * alone drives item count and binding. animateTo reconciles the filtered list with a new one
 * through removals, then additions, then moves, each with its own item notification. Each row
 * disables accept and decline, while its client-code button opens a dialog whose result goes to a
 * background helper along with the static adapter reference.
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
 * An adapter class used to list all the declined appointments.
 */
public class AdapterAdminDeclined
		extends RecyclerView.Adapter<AdapterAdminDeclined.ViewHolderAdminDeclined> {
	/**
	 * Static and overwritten by every constructor call, so it always points at the most recently
	 * created adapter; view holders hand this instance, not their own outer adapter, to the
	 * client-code helper.
	 */
	private static AdapterAdminDeclined adapter;
	private List<Appointment> listDeclinedAppointments = new ArrayList<>();
	private AdminActivity context;
	/**
	 * Backing list for getItemCount and onBindViewHolder; add, remove and move operations change
	 * only this list.
	 */
	private List<Appointment> filteredDeclinedAppointments;
	private LayoutInflater layoutInflater;

	AdapterAdminDeclined(AdminActivity context, List<Appointment> listDeclinedAppointments) {
		layoutInflater = LayoutInflater.from(context);
		this.listDeclinedAppointments = listDeclinedAppointments;
		this.context = context;
		adapter = this;
		// A separate copy, so animated removals from the visible list leave
		// listDeclinedAppointments untouched.
		filteredDeclinedAppointments = new ArrayList<>(listDeclinedAppointments);
	}

	/**
	 * The field holds the caller's list reference, so this empties the caller's list object too,
	 * not just the adapter's view of it.
	 */
	public void clear() {
		listDeclinedAppointments.clear();
		filteredDeclinedAppointments.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces both lists and redraws everything at once, without per-item animations, unlike
	 * animateTo.
	 */
	void notifyDataSetUpdated(List<Appointment> listDeclinedAppointments) {
		this.listDeclinedAppointments = listDeclinedAppointments;
		filteredDeclinedAppointments = new ArrayList<>(listDeclinedAppointments);
		notifyDataSetChanged();
	}

	@Override
	public ViewHolderAdminDeclined onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = layoutInflater.inflate(R.layout.admin_appointments_list_updated, parent, false);

		return new ViewHolderAdminDeclined(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolderAdminDeclined holder, int position) {
		holder.bind(filteredDeclinedAppointments.get(position));
	}

	@Override
	public int getItemCount() {
		return filteredDeclinedAppointments.size();
	}

	private Appointment removeItem(int position) {
		final Appointment model = filteredDeclinedAppointments.remove(position);
		notifyItemRemoved(position);
		return model;
	}

	private void addItem(int position, Appointment model) {
		filteredDeclinedAppointments.add(position, model);
		notifyItemInserted(position);
	}

	/**
	 * Removes and reinserts at the target index, then reports a single move so the RecyclerView
	 * animates it as one item.
	 */
	private void moveItem(int fromPosition, int toPosition) {
		final Appointment model = filteredDeclinedAppointments.remove(fromPosition);
		filteredDeclinedAppointments.add(toPosition, model);
		notifyItemMoved(fromPosition, toPosition);
	}

	/**
	 * The order matters: removals first leave only items present in models, additions then insert
	 * at their index in models, and moves fix the rest. Example: visible [A,B,C], models [C,A].
	 * Removal drops B giving [A,C], no additions happen, then the move pass moves A from 0 to 1,
	 * giving [C,A].
	 */
	public void animateTo(List<Appointment> models) {
		applyAndAnimateRemovals(models);
		applyAndAnimateAdditions(models);
		applyAndAnimateMovedItems(models);
	}

	private void applyAndAnimateRemovals(List<Appointment> newModels) {
		// Walks from the end so removing an item does not shift the indices still to be visited.
		for (int i = filteredDeclinedAppointments.size() - 1; i >= 0; i--) {
			final Appointment model = filteredDeclinedAppointments.get(i);
			// Membership is decided by Appointment equality through List.contains.
			if (!newModels.contains(model)) {
				removeItem(i);
			}
		}
	}

	private void applyAndAnimateAdditions(List<Appointment> newModels) {
		for (int i = 0, count = newModels.size(); i < count; i++) {
			final Appointment model = newModels.get(i);
			if (!filteredDeclinedAppointments.contains(model)) {
				// Inserting at i lines up with the target order because earlier indices already
				// hold the items models expects there.
				addItem(i, model);
			}
		}
	}

	private void applyAndAnimateMovedItems(List<Appointment> newModels) {
		// Walks the target list from the end, moving each item found at a different index into its
		// final slot.
		for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
			final Appointment model = newModels.get(toPosition);
			final int fromPosition = filteredDeclinedAppointments.indexOf(model);
			if (fromPosition >= 0 && fromPosition != toPosition) {
				moveItem(fromPosition, toPosition);
			}
		}
	}

	/**
	 * In the case that any of the users have their client code changed, that should apply to the
	 * list data set, as well as the filtered data set for search.
	 *
	 * @param user       is the user for which the code is changed
	 * @param clientCode is the new code
	 */
	public void updateClientCode(BackendlessUser user, String clientCode) {
		// Matches clients by comparing the appointment client's user id with the user's object id,
		// then updates both lists before one full redraw.
		for (Appointment appointment : listDeclinedAppointments) {
			if (appointment.getClient().getUserId().equals(user.getObjectId())) {
				appointment.getClient().setProperty("clientCode", clientCode);
			}
		}
		for (Appointment appointment : filteredDeclinedAppointments) {
			if (appointment.getClient().getUserId().equals(user.getObjectId())) {
				appointment.getClient().setProperty("clientCode", clientCode);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Also acts as the click listener for its action buttons and as the dialog listener; only the
	 * client-code callback does anything.
	 */
	class ViewHolderAdminDeclined extends RecyclerView.ViewHolder implements View.OnClickListener, mTimePickerDialog.OnInfoSetListener {
		private TextView clientName;
		private TextView clientEmail;
		private TextView clientPhone;
		private TextView clientCode;
		private TextView clientNotes;
		private ImageView clientNotesIcon;
		private TextView appointmentTime;
		private TextView appointmentDay;
		private TextView appointmentDate;
		private TextView clientAgeGender;
		private TextView clientBday;
		private ImageView clientBdayIcon;
		private TextView created;
		private TextView updated;
		private ImageView clientImage;
		private ImageView actionCode;
		private ImageView actionCall;
		private ImageView actionEmail;
		private ImageView actionAccept;
		private ImageView actionDecline;
		private Appointment appointment;
		/**
		 * phone, email, code and name are cached from the last bind so onClick and the dialog use
		 * the current row's client.
		 */
		private String phone;
		private String email;
		private String code;
		private String name;

		ViewHolderAdminDeclined(View view) {
			super(view);
			clientName = view.findViewById(R.id.clientName);
			clientEmail = view.findViewById(R.id.clientEmail);
			clientPhone = view.findViewById(R.id.clientPhone);
			clientCode = view.findViewById(R.id.clientCode);
			clientNotes = view.findViewById(R.id.notes);
			clientNotesIcon = view.findViewById(R.id.notesIcon);
			clientBday = view.findViewById(R.id.birthday);
			clientBdayIcon = view.findViewById(R.id.birthdayIcon);
			appointmentTime = view.findViewById(R.id.appointmentTime);
			appointmentDay = view.findViewById(R.id.appointmentDay);
			appointmentDate = view.findViewById(R.id.appointmentDate);
			clientImage = view.findViewById(R.id.clientImage);
			clientAgeGender = view.findViewById(R.id.clientAgeGender);
			actionCode = view.findViewById(R.id.action_client_code);
			actionCall = view.findViewById(R.id.action_call);
			actionEmail = view.findViewById(R.id.action_mail);
			actionAccept = view.findViewById(R.id.action_accept);
			actionDecline = view.findViewById(R.id.action_decline);
			created = view.findViewById(R.id.created);
			updated = view.findViewById(R.id.updated);
		}

		@SuppressLint("SetTextI18n")
		public void bind(Appointment appointment) {
			// Kept so the client-code callback acts on the appointment currently shown in this
			// recycled row.
			this.appointment = appointment;
			final BackendlessUser user = appointment.getClient();

			// Every view in the row is filled only when the appointment has a client.
			if (user != null) {
				final String imageUrl = (String) user.getProperty("profileImageUrl");
				// Cleared first so a recycled row cannot open the previous client's photo before
				// the new image has loaded.
				clientImage.setOnClickListener(null);
				if (imageUrl != null) {
					// The cache signature comes from context.timeSignature, so a new value makes
					// Glide treat cached images as stale; a quarter-size thumbnail shows while the
					// full image loads.
					Glide.with(context).load(imageUrl)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
									.signature(new ObjectKey(context.timeSignature))
									.centerCrop().circleCrop())
							.thumbnail(0.25f)
							.listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model,
															Target<Drawable> target,
															boolean isFirstResource) {
									if (context != null) {
										// The fallback avatar load is posted to the main thread
										// and runs only while the activity reference is set.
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
									// Returning false lets Glide go on with its normal failure
									// handling for the target.
									return false;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model,
															   Target<Drawable> target,
															   DataSource dataSource,
															   boolean isFirstResource) {
									// The photo viewer is enabled only after a successful load,
									// passing the same URL that was loaded.
									clientImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent photoIntent = new Intent(context,
													PhotoActivity.class);
											photoIntent.putExtra("imageUrl", imageUrl);
											context.startActivity(photoIntent);
										}
									});
									return false;
								}
							})
							.into(clientImage);
				} else {
					// Without an image URL the default avatar is shown, and the photo click
					// listener stays cleared.
					Glide.with(context).load(R.drawable.default_avatar)
							.apply(new RequestOptions().centerCrop().circleCrop())
							.into(clientImage);
				}
				name = (String) user.getProperty("name");
				LayoutHelper.checkTextViewVisibility(name, clientName);
				email = (String) user.getProperty("contactEmail");
				LayoutHelper.checkAdminTextViewButtons(email, clientEmail, actionEmail, this);
				phone = (String) user.getProperty("phoneNumber");
				LayoutHelper.checkAdminTextViewButtons(phone, clientPhone, actionCall, this);
				code = (String) user.getProperty("clientCode");
				LayoutHelper.checkTextViewVisibility(code, clientCode);
				String notes = appointment.getNotes();
				if (notes != null && !notes.isEmpty()) {
					clientNotes.setVisibility(View.VISIBLE);
					clientNotesIcon.setVisibility(View.VISIBLE);
					clientNotes.setText(notes);
				} else {
					clientNotes.setVisibility(View.GONE);
					clientNotesIcon.setVisibility(View.GONE);
				}

				// Create date Formats to be used for the appropriate strings.
				String dateString = DateTimeConverter.convertDateTimeDoubleToString(
						appointment.getAppointmentDateTime());
				// The converter's string is parsed as year, month and day digits, a dot, then the
				// hour; the minutes are added separately from getAppointmentMinuteTime.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
				try {
					Date d = sdf.parse(dateString);
					d = DateTimeConverter.addTimetoDate(d, 0, appointment.getAppointmentMinuteTime());
					appointmentDate.setText(new SimpleDateFormat("dd/MM/yyyy", LocaleHelper.getDefault()).format(d));
					appointmentDay.setText(new SimpleDateFormat("EEEE", LocaleHelper.getDefault()).format(d));
					appointmentTime.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat(), LocaleHelper.getDefault()).format(d));
				} catch (ParseException e) {
					// On a parse failure the raw string goes in the date field and day and time
					// are blanked.
					appointmentDate.setText(dateString);
					appointmentDay.setText("");
					appointmentTime.setText("");
					e.printStackTrace();
				}

				/* Calculate the Age of the user, using the birthday timestamp.
				 * If it isn't calculated, it won't appear in the layout.
				 */
				int birthday = (int) user.getProperty("birthday");
				// Age is blank when no birthday is stored (zero) or the computed age is under 1.
				// Example: age 34 and gender 1 give "34M"; birthday 0 and gender 2 give "F".
				String age = (birthday == 0) ? "" : DateTimeConverter.calculateAge(birthday) < 1 ?
						"" : String.valueOf(DateTimeConverter.calculateAge(birthday));

				/* same procedure goes for the birthday, checking if a value is set.
				 * If not, the header is not shown.
				 */
				if (birthday != 0 && DateTimeConverter.isBirthdayNear(birthday)) {
					// Any exception while formatting the birthday hides the birthday text and
					// icon.
					try {
						clientBday.setVisibility(View.VISIBLE);
						clientBday.setText(new SimpleDateFormat("EEEE, d MMMM", LocaleHelper.getDefault()).
								format(DateTimeConverter.convertInttoDate(birthday)));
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

				String gender;
				int genderInt = (int) user.getProperty("gender");
				// Only 1 and 2 map to a letter; any other stored value leaves gender blank.
				if (genderInt == 1) {
					gender = "M";
				} else if (genderInt == 2) {
					gender = "F";
				} else {
					gender = "";
				}

				clientAgeGender.setText(age + gender);
				created.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat() +
						" - dd/MM/yyyy", LocaleHelper.getDefault()).format(appointment.getCreated()));
				// When the appointment was never updated, the updated field repeats the created
				// time.
				if (appointment.getUpdated() != null) {
					updated.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat() +
							" - dd/MM/yyyy", LocaleHelper.getDefault()).format(appointment.getUpdated()));
				} else {
					updated.setText(new SimpleDateFormat(DateTimeConverter.getTimeFormat() +
							" - dd/MM/yyyy", LocaleHelper.getDefault()).format(appointment.getCreated()));
				}

				// Accept and decline are disabled for declined appointments, while the client-code
				// action stays clickable.
				LayoutHelper.isButtonandListenerEnabled(actionAccept, this, false);
				LayoutHelper.isButtonandListenerEnabled(actionDecline, this, false);
				actionCode.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			// Call and mail use the phone and email cached by the last bind.
			switch (v.getId()) {
				case R.id.action_call:
					Intent call = new Intent(Intent.ACTION_DIAL,
							Uri.fromParts("tel", phone, null));
					context.startActivity(call);
					break;
				case R.id.action_mail:
					Intent send = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the share targets to email-capable apps.
					send.setType("message/rfc822");
					send.putExtra(Intent.EXTRA_SUBJECT, "Pain Away Appointment");
					send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					context.startActivity(send);
					break;
				case R.id.action_client_code:
					// The dialog gets this holder as its listener, so the chosen code comes back
					// through onClientCodeSet.
					AdminAppointmentsHelper.makeClientCodeDialog(context, this,
							(String) appointment.getClient().getProperty("profileImageUrl"), name);
					break;
			}
		}

		/**
		 * Required by the dialog listener interface but intentionally empty for this list.
		 */
		@Override
		public void onTimeSet(mRadialPickerLayout view, int hour, int minute, int second) {
		}

		@Override
		public void onNotesSet(String notes) {
		}

		@Override
		public void onClientCodeSet(String clientCode) {
			// A null code triggers no update; otherwise the client and code go to the helper with
			// the static adapter instance.
			if (clientCode != null) {
				AdminAppointmentsHelper
						.updateClientCodeInBackground(context, adapter,
								appointment.getClient(), clientCode);
			}
		}
	}
}
