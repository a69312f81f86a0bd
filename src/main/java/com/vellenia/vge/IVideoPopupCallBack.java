/*
 * Declares two no-argument callbacks, swapCamera and changeVideoViewState, returning nothing.
 */
package com.vellenia.vge;

public interface IVideoPopupCallBack{

	void swapCamera();

	void changeVideoViewState();
	
}
