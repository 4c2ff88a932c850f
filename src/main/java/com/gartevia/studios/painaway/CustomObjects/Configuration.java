package com.gartevia.studios.painaway.CustomObjects;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.DataQueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Settings record read from Backendless; field names must match the table columns.
 */
public class Configuration 
{
	private Date created;
	private String objectId;
	/**
	 * waitList and covidMessage are public as well as having accessors, so either route can change
	 * them. Being Boolean, they may also be null when the column holds no value.
	 */
	public Boolean waitList;
	public Boolean covidMessage;
	private Boolean maintenance;
	private String ownerId;
	private Date updated;

	/**
	 * Integer, so null when unset. Callers comparing against the running app or OS version need to
	 * treat null as its own case.
	 */
	private Integer minimumAppVersion;
	private Integer minimumOsVersion;
	/**
	 * Free-form string; matching it against a platform name is up to the caller.
	 */
	private String platform;
	
	public Configuration() {}

	
	public Integer getMinimumAppVersion() {
		return minimumAppVersion;
	}
	public void setMinimumAppVersion(Integer minimumAppVersion) {
		this.minimumAppVersion = minimumAppVersion;
	}
	public Integer getMinimumOsVersion() {
		return minimumOsVersion;
	}
	public void setMinimumOsVersion(Integer osVersion) {
		this.minimumOsVersion = osVersion;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	/**
	 * Returns the configuration ID. Read-only.
	 * @return The configuration ID.
	 */
	public String getObjectId() {
		return objectId;
	}
	
	/**
	 * Gets the app in maintenance setting.
	 * @return maintenance setting.
	 */
	public Boolean getMaintenance() {
		return maintenance;
	}
	/**
	 * Sets the app in maintenance setting.
	 * @param maintenance maintenance setting.
	 */
	public void setMaintenance(Boolean maintenance) {
		this.maintenance = maintenance;
	}
	
	/**
	 * Gets the covid message setting.
	 * @return covid message setting.
	 */
	public Boolean getCovidMessage() {
		return covidMessage;
	}
	/**
	 * Sets the covid message setting.
	 * @param covidMessage covid message setting.
	 */
	public void setCovidMessage(Boolean covidMessage) {
		this.covidMessage = covidMessage;
	}
	
	/**
	 * Gets the wait list setting.
	 * @return wait list setting.
	 */
	public Boolean getWaitList() {
		return waitList;
	}
	/**
	 * Sets the wait list setting.
	 * @param waitList wait list setting.
	 */
	public void setWaitList(Boolean waitList) {
		this.waitList = waitList;
	}
	
	/**
	 * Returns the user ID. Read-only.
	 * @return The user ID.
	 */
	public String getOwnerId() {
		return ownerId;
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
	 * Date the object was initially created in the storage. 
	 * This value is set by the Backendless server. Read-only. 
	 * For new records (before they are saved), this will be null. 
	 */
	public Date getCreated() {
		return created;
	}
	
	/**
	 * Saves the object to the Backendless storage.
	 * @return A copy of saved object.
	 */
	public Configuration save()
	{
	  // Blocking call; it must stay off the Android main thread.
	  return Backendless.Data.of( Configuration.class ).save( this );
	}
	
	/**
	 * Saves the object to the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void saveAsync( AsyncCallback<Configuration> callback )
	{
	  Backendless.Data.of( Configuration.class ).save( this, callback );
	}
	
	/**
	 * Removes the object from the Backendless storage.
	 * @return Result of the removal.
	 */
	public Long remove()
	{
	  return Backendless.Data.of( Configuration.class ).remove( this );
	}
	
	/**
	 * Removes the object from the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void removeAsync( AsyncCallback<Long> callback )
	{
	  Backendless.Data.of( Configuration.class ).remove( this, callback );
	}
	
	/**
	 * Finds the Configuration by its id.
	 * @param id Record id (objectId)
	 * @return Configuration object.
	 */
	public static Configuration findById( String id )
	{
	  return Backendless.Data.of( Configuration.class ).findById( id );
	}
	
	/**
	 * Finds the Configuration by its id asynchronously.
	 * @param id Record id (objectId)
	 * @param callback Callback handler on completion.
	 */
	public static void findByIdAsync( String id, AsyncCallback<Configuration> callback )
	{
	  Backendless.Data.of( Configuration.class ).findById( id, callback );
	}
	  
	/**
	 * Finds the first Configuration in the repository ordered by creation time.
	 * @return Configuration object.
	 */
	public static Configuration findFirst()
	{
	  // Blocking call that returns the oldest record by creation time, so the earliest row of
	  // several configuration rows is the one chosen.
	  return Backendless.Data.of( Configuration.class ).findFirst();
	}
	
	/**
	 * Finds the first Configuration in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findFirstAsync( AsyncCallback<Configuration> callback )
	{
	  Backendless.Data.of( Configuration.class ).findFirst( callback );
	}
	
	/**
	 * Finds the last Configuration in the repository ordered by creation time.
	 * @return Configuration object.
	 */
	public static Configuration findLast()
	{
	  return Backendless.Data.of( Configuration.class ).findLast();
	}
	
	/**
	 * Finds the last Configuration in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findLastAsync( AsyncCallback<Configuration> callback )
	{
	  Backendless.Data.of( Configuration.class ).findLast( callback );
	}
	
	/**
	 * Finds the Configuration by a given query object.
	 * @param dataQuery Criteria to find the Configuration.
	 * @return A collection of Configurations. 
	 */
	public static List<Configuration> find(DataQueryBuilder dataQuery)
	{
	  return Backendless.Data.of( Configuration.class ).find(dataQuery);
	}
	
	/**
	 * Finds the Configuration by a given query object asynchronously.
	 * @param callback Callback handler on completion. Will return a collection of Configurations.
	 */
	public static void findAsync(DataQueryBuilder dataQuery, AsyncCallback<List<Configuration>> callback)
	{
	  // Results arrive on the callback, one page as set by dataQuery.
	  Backendless.Data.of( Configuration.class ).find(dataQuery, callback);
	}
}
