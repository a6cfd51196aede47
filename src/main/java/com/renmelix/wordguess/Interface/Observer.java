/*
 * Contract for receiving a callback carrying the object that changed.
 */
package com.renmelix.wordguess.Interface;

public interface Observer {
	 
	    public void update(Object observableObj);
	 
	}
