package com.serenegiant.usb.uvc;

import androidx.annotation.Keep;

/**
 * Receives button events from the camera.
 */
@Keep
public interface IButtonCallback {
	/**
	 * Called when button event triggered
	 *
	 * @param button  : Which button triggered
	 * @param state        : Event state
	 */
	void onButton(final int button, final int state);
}
