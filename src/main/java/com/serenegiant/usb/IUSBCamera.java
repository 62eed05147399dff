package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.opengl.Matrix;

import com.serenegiant.camera.ICamera;
import com.serenegiant.camera.ICameraControl;

import androidx.annotation.Keep;

/**
 * A camera on a USB device: the camera and control interfaces, plus the device, its descriptor
 * text and the camera's size strings (the JSON form of SizeUtils).
 */
@Keep
public interface IUSBCamera extends ICamera, ICameraControl {

	public UsbDevice getDevice();

	/** The descriptor text of the device, or null if there is none. */
	public String getDescriptor();

	/** The stream the camera is set to, one size in SizeUtils' JSON form, or null. */
	public String getCurrentStream();

	/** Sizes of the camera's own frame type, as a JSON array. */
	public String getSupportedSizeString();

	/** Sizes of every frame type, as a JSON array. */
	public String getSupportedSizeStringAll();

	/** An identity matrix, for cameras that keep no projection of their own. */
	@Override
	public default float[] getMatrix() {
		// A new array each call, so a caller may change it freely.
		final float[] matrix = new float[16];
		// Fills all 16 entries from offset 0.
		Matrix.setIdentityM(matrix, 0);
		return matrix;
	}
}
