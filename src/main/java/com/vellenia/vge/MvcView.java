package com.vellenia.vge;

/**
 * Some MVC views may not extend the innerfunction ViewController class, and
 * just implement certain methods required themselves. Here the showError method
 * is separated so that they can implement it separate from ViewController. 
 */

public interface MvcView {

	// a way to show error messages from MVC's up here 
	public void showError(String error);
}
