package com.serenegiant.common;

import compat.SdkVersion;

import android.util.SparseIntArray;

/**
 * Adds no members of its own beyond SdkVersion.
 */
public class DataBinderMapperImpl extends SdkVersion {


static {
	final SparseIntArray sparseIntArray = new SparseIntArray(0);
}


}
