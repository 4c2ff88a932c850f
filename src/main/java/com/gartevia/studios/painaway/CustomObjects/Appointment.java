package com.gartevia.studios.painaway.CustomObjects;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.DataQueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Data class mapped by Backendless to a table of the same name; field names must match the column
 * names, since the SDK maps them by name. The public no-argument constructor is required so the
 * SDK can build instances when loading rows.
 */
public class Appointment 
{
	/**
	 * created, objectId, ownerId and updated have getters but no setters here, so client code
	 * cannot change them; they are null until the object has been saved or loaded.
	 */
	private Date created;
	private Integer appointmentMinuteTime;
	private String objectId;
	private String notes;
	/**
	 * Stored as a Double rather than a Date, so any conversion to a calendar time happens in the
	 * calling code, not here.
	 */
	private Double appointmentDateTime;
	private String ownerId;
	private Integer status;
	private String adminMessage;
	private Date updated;
	/**
	 * Related user object; it may be null when loaded unless the query asks for the relation, so
	 * clientId is kept as a separate plain string.
	 */
	private BackendlessUser client;
	private String clientId;
	
	public Appointment() {}
	
	/**
	 * Returns the appointment's creation time.
	 * @return The time of record creation.
	 */
	public Date getCreated() {
		return created;
	}
	/**
	 * Returns the appointment time in minutes.
	 * @return Appointment time minutes.
	 */
	public Integer getAppointmentMinuteTime() {
		return appointmentMinuteTime;
	}
	/**
	 * Set the appointment's time in minutes
	 * @param appointmentMinuteTime appointment's time in minutes.
	 */
	public void setAppointmentMinuteTime(Integer appointmentMinuteTime) {
		this.appointmentMinuteTime = appointmentMinuteTime;
	}
	/**
	 * Returns the appointment ID. Read-only.
	 * @return The appointment ID.
	 */
	public String getObjectId() {
		return objectId;
	}
	
	/**
	 * Gets the appointment's notes.
	 * @return Appointment notes. 
	 */
	public String getNotes() {
		return notes;
	}
	/**
	 * Sets the appointment's notes.
	 * @param notes Appointment notes. 
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}
	/**
	 * Returns the appointment date and time.
	 * @return Appointment date and time.
	 */
	public Double getAppointmentDateTime() {
		return appointmentDateTime;
	}
	/**
	 * Sets the appointment date and time.
	 * @param appointmentDateTime Appointment date and time.
	 */
	public void setAppointmentDateTime(Double appointmentDateTime) {
		this.appointmentDateTime = appointmentDateTime;
	}
	/**
	 * Returns the user's ID. Read-only.
	 * @return The user's ID.
	 */
	public String getOwnerId() {
		return ownerId;
	}
	
	/**
	 * Returns the member's status in the appointment.
	 * @return Status code.
	 */
	public Integer getStatus() {
		return status;
	}
	/**
	 * Set the member's status in the appointment.
	 * @param status Status code.
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}
	/**
	 * Gets the message that comes from the admin.
	 * @return Admin's message.
	 */
	public String getAdminMessage() {
		return adminMessage;
	}
	/**
	 * Sets the message that comes from the admin.
	 * @param adminMessage Admin's message.
	 */
	public void setAdminMessage(String adminMessage) {
		this.adminMessage = adminMessage;
	}
	/**
	 * Returns the appointment's updated time. 
	 * Read-only.
	 * @return Updated timestamp.
	 */
	public Date getUpdated() {
		return updated;
	}
	
	/**
	 * Returns a BackendlessUser object of the client.
	 * @return The client that owns the appointment.
	 */
	public BackendlessUser getClient() {
		return client;
	}

	/**
	 * Sets a BackendlessUser object of the client.
	 * @param client Client's user object.
	 */
	public void setClient(BackendlessUser client) {
		this.client = client;
	}
	
	/**
	 * Returns the client's id.
	 * @return Client's object id.
	 */
	public String getClientId() {
		return clientId;
	}
	/**
	 * Sets the client's id.
	 * @param clientId Client's object id.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	/**
	 * Saves the object to the Backendless storage.
	 * @return A copy of saved object.
	 */
	public Appointment save()
	{
	  // Blocking network call; it must not run on the Android main thread. Use saveAsync from the
	  // UI. Returns the stored copy, which carries the server-set objectId and timestamps, while
	  // this instance is left as it was.
	  return Backendless.Data.of( Appointment.class ).save( this );
	}
	
	/**
	 * Saves the object to the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void saveAsync( AsyncCallback<Appointment> callback )
	{
	  // The callback receives the saved copy; this instance is not updated, so later saves should
	  // use the returned object to keep the objectId.
	  Backendless.Data.of( Appointment.class ).save( this, callback );
	}
	
	/**
	 * Removes the object from the Backendless storage.
	 * @return Result of the removal.
	 */
	public Long remove()
	{
	  // Removal depends on objectId, so calling this on an object that was never saved has no
	  // stored row to target.
	  return Backendless.Data.of( Appointment.class ).remove( this );
	}
	
	/**
	 * Removes the object from the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void removeAsync( AsyncCallback<Long> callback )
	{
	  Backendless.Data.of( Appointment.class ).remove( this, callback );
	}
	
	/**
	 * Finds the Appointment by its id.
	 * @param id Record id (objectId)
	 * @return Appointment object.
	 */
	public static Appointment findById( String id )
	{
	  // Blocking lookup by the server objectId.
	  return Backendless.Data.of( Appointment.class ).findById( id );
	}
	
	/**
	 * Finds the Appointment by its id asynchronously.
	 * @param id Record id (objectId)
	 * @param callback Callback handler on completion.
	 */
	public static void findByIdAsync( String id, AsyncCallback<Appointment> callback )
	{
	  Backendless.Data.of( Appointment.class ).findById( id, callback );
	}
	  
	/**
	 * Finds the first Appointment in the repository ordered by creation time.
	 * @return Appointment object.
	 */
	public static Appointment findFirst()
	{
	  return Backendless.Data.of( Appointment.class ).findFirst();
	}
	
	/**
	 * Finds the first Appointment in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findFirstAsync( AsyncCallback<Appointment> callback )
	{
	  Backendless.Data.of( Appointment.class ).findFirst( callback );
	}
	
	/**
	 * Finds the last Appointment in the repository ordered by creation time.
	 * @return Appointment object.
	 */
	public static Appointment findLast()
	{
	  return Backendless.Data.of( Appointment.class ).findLast();
	}
	
	/**
	 * Finds the last Appointment in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findLastAsync( AsyncCallback<Appointment> callback )
	{
	  Backendless.Data.of( Appointment.class ).findLast( callback );
	}
	
	/**
	 * Finds the Appointment by a given query object.
	 * @param dataQuery Criteria to find the Appointment.
	 * @return A collection of Appointments. 
	 */
	public static List<Appointment> find(DataQueryBuilder dataQuery)
	{
	  // Returns one page of results as set by the DataQueryBuilder, not necessarily every matching
	  // row.
	  return Backendless.Data.of( Appointment.class ).find(dataQuery);
	}
	
	/**
	 * Finds the Appointment by a given query object asynchronously.
	 * @param callback Callback handler on completion. Will return a collection of Appointments.
	 */
	public static void findAsync(DataQueryBuilder dataQuery, AsyncCallback<List<Appointment>> callback)
	{
	  Backendless.Data.of( Appointment.class ).find(dataQuery, callback);
	}
}
