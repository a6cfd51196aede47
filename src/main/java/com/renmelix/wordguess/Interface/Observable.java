/*
 * Contract for objects that let observers register and unregister.
 */
package com.renmelix.wordguess.Interface;

public interface Observable {
	 
	    public void addObserver(Observer o);
	    public void removeObserver(Observer o);
	}
