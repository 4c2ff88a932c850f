package com.gartevia.studios.painaway.CustomObjects;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.DataQueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Promotion text kept in three languages, one field per language code. Field names must match the
 * table columns for the SDK to map them.
 */
public class Promotion {
	private Date created;
	private String objectId;
	/**
	 * The JA, EN and TH title and description fields are independent of each other; any one of
	 * them may be null when that column is empty.
	 */
	private String titleJA;	
	private String titleEN;
	private String titleTH;
	private String ownerId;
	private String descriptionJA;
	private String descriptionEN;
	private String descriptionTH;
	/**
	 * Stored as a plain string; nothing here checks that it is a well-formed URL.
	 */
	private String linkUrl;
	/**
	 * Begin and end dates are Integers with no date type; their encoding and any check that the
	 * begin date comes before the end date are left to the caller.
	 */
	private Integer dateBegin;
	private Integer dateEnd;
	private Date updated;
	
	public Promotion() {}

	/**
	 * Gets promotion english description.
	 * @return Description text
	 */
	public String getDescriptionEN() {
		return descriptionEN;
	}
	/**
	 * Sets promotion english description.
	 * @param descriptionEN text.
	 */
	public void setDescriptionEN(String descriptionEN) {
		this.descriptionEN = descriptionEN;
	}
	/**
	 * Gets promotion thai description.
	 * @return Description text
	 */
	public String getDescriptionTH() {
		return descriptionTH;
	}
	/**
	 * Sets promotion thai description.
	 * @param descriptionTH text.
	 */
	public void setDescriptionTH(String descriptionTH) {
		this.descriptionTH = descriptionTH;
	}
	/**
	 * Returns the promotion ID. Read-only.
	 * @return The promotion ID.
	 */
	public String getObjectId() {
		return objectId;
	}
	/**
	 * Sets the promotion Japanese title.
	 * @param title Promotion Japanese title.
	 */
	public void setTitleJA(String title) {
		this.titleJA = title;
	}
	/**
	 * Returns the promotion link Url.
	 * @return The promotion link Url.
	 */
	public String getLinkUrl() {
		return linkUrl;
	}
	/**
	 * Sets the promotion link Url.
	 * @param linkUrl The promotion link Url.
	 */
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	/**
	 * Returns the end date of the promotion.
	 * @return End date of the promotion.
	 */
	public Integer getDateEnd() {
		return dateEnd;
	}
	/**
	 * Sets the end date of the promotion.
	 * @param dateEnd End date of the promotion.
	 */
	public void setDateEnd(Integer dateEnd) {
		this.dateEnd = dateEnd;
	}
	/**
	 * Returns the user ID. Read-only.
	 * @return The user ID.
	 */
	public String getOwnerId() {
		return ownerId;
	}
	/**
	 * Returns the promotion English title.
	 * @return Promotion English title.
	 */
	public String getTitleEN() {
		return titleEN;
	}
	/**
	 * Sets the promotion English title.
	 * @param titleEN Promotion English title.
	 */
	public void setTitleEN(String titleEN) {
		this.titleEN = titleEN;
	}
	/**
	 * Returns the begin date of the promotion.
	 * @return Begin date of the promotion.
	 */
	public Integer getDateBegin() {
		return dateBegin;
	}
	/**
	 * Set the begin date of the promotion.
	 * @param dateBegin Begin date of the promotion.
	 */
	public void setDateBegin(Integer dateBegin) {
		this.dateBegin = dateBegin;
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
	 * Returns the promotion's Japanese description.
	 * @return Promotion Japanese description.
	 */
	public String getDescriptionJA() {
		return descriptionJA;
	}
	/**
	 * Sets the promotion's Japanese description.
	 * @param descriptionJA Promotion Japanese description.
	 */
	public void setDescriptionJA(String descriptionJA) {
		this.descriptionJA = descriptionJA;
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
	 * Gets the promotion's Japanese title.
	 * @return Promotion Japanese title.
	 */
	public String getTitleJA() {
		return titleJA;
	}
	/**
	 * Gets the promotion thai title.
	 * @return Promotion thai title.
	 */
	public String getTitleTH() {
		return titleTH;
	}
	/**
	 * Sets the promotion Thai title.
	 * @param titleTH The promotion Thai title.
	 */
	public void setTitleTH(String titleTH) {
		this.titleTH = titleTH;
	}
	/**
	 * Saves the object to the Backendless storage.
	 * @return A copy of saved object.
	 */
	public Promotion save()
	{
	  // Blocking network call; it must not run on the Android main thread.
	  return Backendless.Data.of( Promotion.class ).save( this );
	}
	
	/**
	 * Saves the object to the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void saveAsync( AsyncCallback<Promotion> callback )
	{
	  Backendless.Data.of( Promotion.class ).save( this, callback );
	}
	
	/**
	 * Removes the object from the Backendless storage.
	 * @return Result of the removal.
	 */
	public Long remove()
	{
	  return Backendless.Data.of( Promotion.class ).remove( this );
	}
	
	/**
	 * Removes the object from the Backendless storage asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public void removeAsync( AsyncCallback<Long> callback )
	{
	  Backendless.Data.of( Promotion.class ).remove( this, callback );
	}
	
	/**
	 * Finds the Promotion by its id.
	 * @param id Record id (objectId)
	 * @return Promotion object.
	 */
	public static Promotion findById( String id )
	{
	  return Backendless.Data.of( Promotion.class ).findById( id );
	}
	
	/**
	 * Finds the Promotion by its id asynchronously.
	 * @param id Record id (objectId)
	 * @param callback Callback handler on completion.
	 */
	public static void findByIdAsync( String id, AsyncCallback<Promotion> callback )
	{
	  Backendless.Data.of( Promotion.class ).findById( id, callback );
	}
	  
	/**
	 * Finds the first Promotion in the repository ordered by creation time.
	 * @return Promotion object.
	 */
	public static Promotion findFirst()
	{
	  // Blocking call that returns the oldest promotion by creation time.
	  return Backendless.Data.of( Promotion.class ).findFirst();
	}
	
	/**
	 * Finds the first Promotion in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findFirstAsync( AsyncCallback<Promotion> callback )
	{
	  Backendless.Data.of( Promotion.class ).findFirst( callback );
	}
	
	/**
	 * Finds the last Promotion in the repository ordered by creation time.
	 * @return Promotion object.
	 */
	public static Promotion findLast()
	{
	  return Backendless.Data.of( Promotion.class ).findLast();
	}
	
	/**
	 * Finds the last Promotion in the repository ordered by creation time asynchronously.
	 * @param callback Callback handler on completion.
	 */
	public static void findLastAsync( AsyncCallback<Promotion> callback )
	{
	  Backendless.Data.of( Promotion.class ).findLast( callback );
	}
	
	/**
	 * Finds the Promotion by a given query object.
	 * @param dataQuery Criteria to find the Promotion.
	 * @return A collection of Promotions. 
	 */
	public static List<Promotion> find(DataQueryBuilder dataQuery)
	{
	  return Backendless.Data.of( Promotion.class ).find(dataQuery);
	}
	
	/**
	 * Finds the Promotion by a given query object asynchronously.
	 * @param callback Callback handler on completion. Will return a collection of Promotions.
	 */
	public static void findAsync(DataQueryBuilder dataQuery, AsyncCallback<List<Promotion>> callback)
	{
	  // Results arrive on the callback, one page as set by dataQuery.
	  Backendless.Data.of( Promotion.class ).find(dataQuery, callback);
	}
}
