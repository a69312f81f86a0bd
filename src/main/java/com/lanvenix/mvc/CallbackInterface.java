/*
 * Declares a callback with two no-argument methods, onOk and onCancel.
 */
package com.lanvenix.mvc;

public abstract interface CallbackInterface
{
	public abstract void onOk();
	
	public abstract void onCancel();
}
