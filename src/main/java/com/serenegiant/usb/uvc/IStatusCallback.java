/*
 * A single-method callback that receives a status report's class, event, selector, attribute and
 * data buffer.
 */
package com.serenegiant.usb.uvc;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public interface IStatusCallback {

	void onStatus(final int statusClass, final int event, final int selector, final int attribute, final ByteBuffer data);

}
