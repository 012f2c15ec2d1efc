package com.valvatix.messaging;

/**
 * This is an interface to a multithreaded Shared Data server.
 * 
 * It provides a set of distributed lists which are thread safe, with additional atomic 
 * operations.
 */ 
public interface SharedData 
{
    /**
     * Allows the number of times the connection will be attempted to be
     * changed from the default.  If the expected language server is likely to take a long
     * time to start this value will need to be increased.
     * 
     * @param maxConnectionAttempts The updated number of connection attempts.
     */
	public void setMaxConnectionAttempts(int maxConnectionAttempts);
	/**
	 * Returns the number of connection attempts in force, which is the default until
	 * setMaxConnectionAttempts changes it.
	 */
	public int getMaxConnectionAttempts();
	
	/**
	 * Adds the value to the beginning of the named list.
	 * 
	 * @param key The key to the list
	 * @param value The value to add to the front of the list
	 */
	public void addFirst(String key, String value)
        throws Exception;
	
	/**
	 * Gets and DOES NOT remove the first value from the named list. This method will timeout
	 * if there is no value in the list.
	 * 
	 * @param key The key to the list
	 * @param timeout The time to wait for a value.
	 * @return The first value in the list
	 */
	public String first(String key, int timeout)
        throws Exception;

	/**
	 * Gets AND REMOVES the first value from the named list. This method will timeout
	 * if there is no value in the list.
	 * 
	 * @param key The key to the list
	 * @param timeout The time to wait for a value.
	 * @return The first value in the list
	 */
	public String removeFirst(String key, int timeout)
        throws Exception;

	/**
	 * Adds the value to the end of the named list.
	 * 
	 * @param key The key to the list
	 * @param value The value to append the end of the list
	 */
	public void addLast(String key, String value)
        throws Exception;

	/**
	 * Gets but DOES NOT REMOVE the last value from the named list. This method will timeout
	 * if there is no value in the list.
	 * 
	 * @param key The key to the list
	 * @param timeout The time to wait for a value.
	 * @return The last value in the list
	 */
	public String last(String key, int timeout)
        throws Exception;

	/**
	 * Gets and REMOVES the last value from the named list. This method will timeout
	 * if there is no value in the list.
	 * 
	 * @param key The key to the list
	 * @param timeout The time to wait for a value.
	 * @return The last value in the list
	 */
	public String removeLast(String key, int timeout)
        throws Exception;
	
    /**
     * Gets the value assigned to the specified key
     * 
     * @param key The key to the value
     * @param timeout The time to wait for a value.
     * @return The value assigned to the key
     */
	public String get(String key, int timeout)
        throws Exception;

	/**
	 * Interprets the value assigned to the key as an int and converts it to an int. Will fail
	 * if the data assigned to the key is not an int.
	 * 
	 * @param key The key to the int in the shared data
	 * @param timeout The time to wait for a value.
	 * 
	 * @return The int value or throws an error if abject data or key absent
	 */
	public int getInt(String key, int timeout)
        throws Exception;
	    
	/**
	 * Sets the value into the key in a thread safe manner. Will destroy any data previously assigned to 
	 * that key.
	 * 
	 * @param key The key to assign data to
	 * @param value The data to set the key to
	 */
	public void set(String key, String value)
        throws Exception;
	
	/**
	 * Sets the value into the key in a thread safe manner. Will destroy any data previously assigned to 
	 * that key.
	 * 
	 * @param key The key to assign data to
	 * @param value The data to set the key to
	 */
	public void setInt(String key, int value)
        throws Exception;

	/**
	 * Increments the data assigned to a key by the specified amount. Returns the integer
	 * result. This is an atomic call
	 * 
	 * @param key The key to operate on
	 * @param inc The integer amount to increase or decrease by
	 * 
	 * @return The value after the increment
	 */
	public int increment(String key, int inc)
        throws Exception;

	/**
	 * Decrements the data assigned to a key by the specified amount. Returns the integer
	 * result. This is an atomic call
	 * 
	 * @param key The key to operate on
	 * @param inc The integer amount to increase or decrease by
	 * 
	 * @return The value after the decrement
	 */
	public int decrement(String key, int inc) 
        throws Exception;

	/**
	 * Clears all data and keys from the shared data.
	 */
	public void clear()
        throws Exception;

	/**
	 * Clears the data and key from the shared data.
	 * @param key for the Shared Data
	 */
	public void clear(String key)
        throws Exception;

}
