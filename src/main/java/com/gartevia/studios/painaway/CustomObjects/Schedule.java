package com.gartevia.studios.painaway.CustomObjects;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.DataQueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Schedule row with seven day columns and a month number; field names must match the table
 * columns.
 */
public class Schedule {
	
	private Date created;
	/**
	 * The day fields are opaque strings whose format is set by the stored data, not by this class.
	 */
	private String day1;
	private String day2;
	private String day3;
	private String day4;
	private String day5;
	private String day6;
	private String day7;
	private String ownerId;
	private String objectId;
	private Date updated;
	/**
	 * Integer, so it may be null when unset.
	 */
	private Integer month;
	
	public Schedule() {}
	
	public String getDay3() {
		return day3;
	}
	public void setDay3(String day3) {
		this.day3 = day3;
	}
	public Date getCreated() {
		return created;
	}
	public String getDay1() {
		return day1;
	}
	public void setDay1(String day1) {
		this.day1 = day1;
	}
	public Date getUpdated() {
		return updated;
	}
	
	public String getDay5() {
		return day5;
	}
	public void setDay5(String day5) {
		this.day5 = day5;
	}
	public String getDay7() {
		return day7;
	}
	public void setDay7(String day7) {
		this.day7 = day7;
	}
	public String getDay2() {
		return day2;
	}
	public void setDay2(String day2) {
		this.day2 = day2;
	}
	public Integer getMonth() {
		return month;
	}
	public void setMonth(Integer month) {
		this.month = month;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public String getObjectId() {
		return objectId;
	}
	
	public String getDay6() {
		return day6;
	}
	public void setDay6(String day6) {
		this.day6 = day6;
	}
	public String getDay4() {
		return day4;
	}
	public void setDay4(String day4) {
		this.day4 = day4;
	}
	/**
	 * Saves the object to the Backendless storage.
	 * @return A copy of saved object.
	 */
	public Schedule save()
	{
	  // Blocking call; it returns the saved copy with the server-set objectId and timestamps.
	  return Backendless.Data.of( Schedule.class ).save( this );
	}
	
	/**
	 * Saves the object to the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void saveAsync( AsyncCallback<Schedule> callback )
	{
	  Backendless.Data.of( Schedule.class ).save( this, callback );
	}
	
	/**
	 * Removes the object from the Backendless storage.
	 * @return Result of the removal.
	 */
	public Long remove()
	{
	  return Backendless.Data.of( Schedule.class ).remove( this );
	}
	
	/**
	 * Removes the object from the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void removeAsync( AsyncCallback<Long> callback )
	{
	  Backendless.Data.of( Schedule.class ).remove( this, callback );
	}
	
	/**
	 * Finds the Schedule by its id.
	 * @param id Record id (objectId)
	 * @return Schedule object.
	 */
	public static Schedule findById( String id )
	{
	  return Backendless.Data.of( Schedule.class ).findById( id );
	}
	
	/**
	 * Finds the Schedule by its id asynchronously.
	 * @param id Record id (objectId)
	 * @param callback Callback handler on completion.
	 */
	public static void findByIdAsync( String id, AsyncCallback<Schedule> callback )
	{
	  Backendless.Data.of( Schedule.class ).findById( id, callback );
	}
	  
	/**
	 * Finds the first Schedule in the repository ordered by creation time.
	 * @return Schedule object.
	 */
	public static Schedule findFirst()
	{
	  return Backendless.Data.of( Schedule.class ).findFirst();
	}
	
	/**
	 * Finds the first Schedule in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findFirstAsync( AsyncCallback<Schedule> callback )
	{
	  Backendless.Data.of( Schedule.class ).findFirst( callback );
	}
	
	/**
	 * Finds the last Schedule in the repository ordered by creation time.
	 * @return Schedule object.
	 */
	public static Schedule findLast()
	{
	  return Backendless.Data.of( Schedule.class ).findLast();
	}
	
	/**
	 * Finds the last Schedule in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findLastAsync( AsyncCallback<Schedule> callback )
	{
	  Backendless.Data.of( Schedule.class ).findLast( callback );
	}
	
	/**
	 * Finds the Schedule by a given query object.
	 * @param dataQuery Criteria to find the Schedule.
	 * @return A collection of Schedule. 
	 */
	public static List<Schedule> find(DataQueryBuilder dataQuery)
	{
	  // Returns one page of results as set by the DataQueryBuilder.
	  return Backendless.Data.of( Schedule.class ).find(dataQuery);
	}
	
	/**
	 * Finds the Schedule by a given query object asynchronously.
	 * @param callback Callback handler on completion. Will return a collection of Schedule.
	 */
	public static void findAsync(DataQueryBuilder dataQuery, AsyncCallback<List<Schedule>> callback)
	{
	  Backendless.Data.of( Schedule.class ).find(dataQuery, callback);
	}

}
