/*
 * Provides two methods, for an entered PIN and a cancellation, that do nothing.
 */
package com.lanvenix.mvc;

public class ConferencePinRequestHandlerResponse {

	public void conferencePinEntered( String pin ){
		
	}
	
	public void conferenceCancelledByUser(){
		
	}
	
}
