package com.gartevia.studios.painaway.CustomObjects;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.DataQueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Per-date slot override stored in Backendless; field names must match the table columns.
 */
public class CustomSlot 
{
	/**
	 * Date held as a Double, so queries on it must compare numbers rather than dates.
	 */
	private Double dateTime;
	private Date created;
	private String objectId;
	private String ownerId;
	/**
	 * Integer, so it may be null when unset; treat null as distinct from zero.
	 */
	private Integer slotsAvailable;
	/**
	 * closedDay and noJapanese are Boolean objects; a null value needs handling before it is
	 * unboxed.
	 */
	private Boolean closedDay;
	private Boolean noJapanese;
	private Date updated;
	
	public CustomSlot() {}

	/**
	 * Returns the date of the appointment slot.
	 * @return Slot date.
	 */
	public Double getDateTime() {
		return dateTime;
	}
	/**
	 * Set the date of the appointment slot.
	 * @param dateTime Slot date.
	 */
	public void setDateTime(Double dateTime) {
		this.dateTime = dateTime;
	}
	public String getOwnerId() {
		return ownerId;
	}
	/**
	 * Gets if the day is closed.
	 * @return closed day setting.
	 */
	public Boolean getClosedDay() {
		return closedDay;
	}
	/**
	 * Sets if the day is closed.
	 * @param closedDay closed day setting.
	 */
	public void setClosedDay(Boolean closedDay) {
		this.closedDay = closedDay;
	}
	/**
	 * Gets if the Japanese speaking customer can't book.
	 * @return No japanese setting.
	 */
	public Boolean getNoJapanese() {
		return noJapanese;
	}
	/**
	 * Sets if the Japanese speaking customer can't book.
	 * @param noJapanese No Japanese setting.
	 */
	public void setNoJapanese(Boolean noJapanese) {
		this.noJapanese = noJapanese;
	}
	/**
	 * Date the object was initially created in the storage. 
	 * This value is set by the Backendless server. Read-only. 
	 * For new records (before they are saved), this will be null. 
	 */
	public Date getCreated() {
		return created;
	}
	/**
	 * Returns the slot ID. Read-only.
	 * @return The slot ID.
	 */
	public String getObjectId() {
		return objectId;
	}
	/**
	 * Returns date the object was updated in the storage. 
	 * This value is set by the Backendless server. Read-only. 
	 * For new records (before they are saved), this will be null. 
	 * @return Date the object was updated in the storage.
	 */
	public Date getUpdated() {
		return updated;
	}
	/**
	 * Returns the slots available.
	 * @return The number of slots available.
	 */
	public Integer getSlotsAvailable() {
		return slotsAvailable;
	}
	/**
	 * Sets the number of slots available.
	 * @param slotsAvailable The number of slots available.
	 */
	public void setSlotsAvailable(Integer slotsAvailable) {
		this.slotsAvailable = slotsAvailable;
	}
	
	/**
	 * Saves the object to the Backendless storage.
	 * @return A copy of saved object.
	 */
	public CustomSlot save()
	{
	  // Blocking call; it returns the saved copy, which carries the server-assigned objectId.
	  return Backendless.Data.of( CustomSlot.class ).save( this );
	}
	
	/**
	 * Saves the object to the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void saveAsync( AsyncCallback<CustomSlot> callback )
	{
	  Backendless.Data.of( CustomSlot.class ).save( this, callback );
	}
	
	/**
	 * Removes the object from the Backendless storage.
	 * @return Result of the removal.
	 */
	public Long remove()
	{
	  return Backendless.Data.of( CustomSlot.class ).remove( this );
	}
	
	/**
	 * Removes the object from the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void removeAsync( AsyncCallback<Long> callback )
	{
	  Backendless.Data.of( CustomSlot.class ).remove( this, callback );
	}
	
	/**
	 * Finds the CustomSlot by its id.
	 * @param id Record id (objectId)
	 * @return CustomSlot object.
	 */
	public static CustomSlot findById( String id )
	{
	  return Backendless.Data.of( CustomSlot.class ).findById( id );
	}
	
	/**
	 * Finds the CustomSlot by its id asynchronously.
	 * @param id Record id (objectId)
	 * @param callback Callback handler on completion.
	 */
	public static void findByIdAsync( String id, AsyncCallback<CustomSlot> callback )
	{
	  Backendless.Data.of( CustomSlot.class ).findById( id, callback );
	}
	  
	/**
	 * Finds the first CustomSlot in the repository ordered by creation time.
	 * @return CustomSlot object.
	 */
	public static CustomSlot findFirst()
	{
	  return Backendless.Data.of( CustomSlot.class ).findFirst();
	}
	
	/**
	 * Finds the first CustomSlot in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findFirstAsync( AsyncCallback<CustomSlot> callback )
	{
	  Backendless.Data.of( CustomSlot.class ).findFirst( callback );
	}
	
	/**
	 * Finds the last CustomSlot in the repository ordered by creation time.
	 * @return CustomSlot object.
	 */
	public static CustomSlot findLast()
	{
	  return Backendless.Data.of( CustomSlot.class ).findLast();
	}
	
	/**
	 * Finds the last CustomSlot in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findLastAsync( AsyncCallback<CustomSlot> callback )
	{
	  Backendless.Data.of( CustomSlot.class ).findLast( callback );
	}
	
	/**
	 * Finds the CustomSlot by a given query object.
	 * @param dataQuery Criteria to find the CustomSlot.
	 * @return A collection of CustomSlots. 
	 */
	public static List<CustomSlot> find(DataQueryBuilder dataQuery)
	{
	  // Returns a single page of results as limited by the DataQueryBuilder.
	  return Backendless.Data.of( CustomSlot.class ).find(dataQuery);
	}
	
	/**
	 * Finds the CustomSlot by a given query object asynchronously.
	 * @param callback Callback handler on completion. Will return a collection of CustomSlots.
	 */
	public static void findAsync(DataQueryBuilder dataQuery, AsyncCallback<List<CustomSlot>> callback)
	{
	  Backendless.Data.of( CustomSlot.class ).find(dataQuery, callback);
	}

}
