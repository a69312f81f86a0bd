/*
 * Declares a single no-argument callback, videoAccessListHasUpdated, returning nothing.
 */
package com.vellenia.vge;

public interface IAccessListUpdatedCallBack
{
	void videoAccessListHasUpdated();	
}
