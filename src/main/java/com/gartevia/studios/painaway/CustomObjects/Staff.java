package com.gartevia.studios.painaway.CustomObjects;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.DataQueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Staff can only be read through this class, since it has no setters and no save or remove
 * methods. It has no explicit constructor, so Java supplies the default one the SDK uses to build
 * instances.
 */
public class Staff 
{
	private Date created;
	private Date updated;
	private String objectId;
	/**
	 * The four day lists are null when the column is empty, so check for null before iterating.
	 */
	private List<Integer> dayCustom;
	private List<Integer> dayOfWeek;
	private List<Integer> dayOfWeekEven;
	private List<Integer> dayOfWeekOdd;
	private String ownerId;
	private String name;
	private String profileImageUrl;
	private Integer staffId;
	
	public Date getCreated() {
		return created;
	}
	public Date getUpdated() {
		return updated;
	}
	public String getObjectId() {
		return objectId;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public String getName() {
		return name;
	}
	public String getProfileImageUrl() {
		return profileImageUrl;
	}
	public Integer getStaffId() {
		return staffId;
	}
	public List<Integer> getDayCustom() {
		return dayCustom;
	}
	public List<Integer> getDayOfWeek() {
		return dayOfWeek;
	}
	public List<Integer> getDayOfWeekEven() {
		return dayOfWeekEven;
	}
	public List<Integer> getDayOfWeekOdd() {
		return dayOfWeekOdd;
	}

	/**
	 * Finds the Staff by its id.
	 * @param id Record id (objectId)
	 * @return Staff object.
	 */
	public static Staff findById( String id )
	{
	  // Blocking lookup by objectId; it must stay off the Android main thread.
	  return Backendless.Data.of( Staff.class ).findById( id );
	}
	
	/**
	 * Finds the Staff by its id asynchronously.
	 * @param id Record id (objectId)
	 * @param callback Callback handler on completion.
	 */
	public static void findByIdAsync( String id, AsyncCallback<Staff> callback )
	{
	  Backendless.Data.of( Staff.class ).findById( id, callback );
	}
	  
	/**
	 * Finds the first Staff in the repository ordered by creation time.
	 * @return Staff object.
	 */
	public static Staff findFirst()
	{
	  return Backendless.Data.of( Staff.class ).findFirst();
	}
	
	/**
	 * Finds the first Staff in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findFirstAsync( AsyncCallback<Staff> callback )
	{
	  Backendless.Data.of( Staff.class ).findFirst( callback );
	}
	
	/**
	 * Finds the last Staff in the repository ordered by creation time.
	 * @return Staff object.
	 */
	public static Staff findLast()
	{
	  return Backendless.Data.of( Staff.class ).findLast();
	}
	
	/**
	 * Finds the last Staff in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findLastAsync( AsyncCallback<Staff> callback )
	{
	  Backendless.Data.of( Staff.class ).findLast( callback );
	}
	
	/**
	 * Finds the Staff by a given query object.
	 * @param dataQuery Criteria to find the Staff.
	 * @return A collection of Staff. 
	 */
	public static List<Staff> find(DataQueryBuilder dataQuery)
	{
	  return Backendless.Data.of( Staff.class ).find(dataQuery);
	}
	
	/**
	 * Finds the Staff by a given query object asynchronously.
	 * @param callback Callback handler on completion. Will return a collection of Staff.
	 */
	public static void findAsync(DataQueryBuilder dataQuery, AsyncCallback<List<Staff>> callback)
	{
	  Backendless.Data.of( Staff.class ).find(dataQuery, callback);
	}
}
