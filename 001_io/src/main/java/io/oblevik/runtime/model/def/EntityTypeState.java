package io.oblevik.runtime.model.def;

/**
 * State of entity type in terms of DB storage.
 */
public enum EntityTypeState {
	/**
	 * The type is only used to select objects from DB. 
	 * No need to create and update type in DB.
	 */
	TRANSIENT,
	/**
	 * The type is present in DB (or needs to be stored).
	 */
	PERSISTENT,

}
