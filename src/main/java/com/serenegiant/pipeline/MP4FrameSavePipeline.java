package com.serenegiant.pipeline;

import android.content.Context;

import androidx.annotation.NonNull;

import com.serenegiant.camera.RawFrameType;

import storage.SaveTarget;

import java.io.IOException;

/**
 * The save pipeline that FrameCallbackRouter kind 1 routes to: like FrameSavePipeline it writes
 * each frame of its frame type to the target's stream.
 */
public class MP4FrameSavePipeline extends FrameSavePipeline {
	public MP4FrameSavePipeline(@NonNull final Context context,
		@NonNull final SaveTarget target,
		@NonNull final RawFrameType frameType) throws IOException {

		// Adds nothing; any IOException comes from the superclass constructor.
		super(context, target, frameType);
	}
}
