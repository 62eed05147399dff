/*
 * Declares the operations a camera implementation offers: state queries, supported and current
 * frame sizes, starting and stopping the stream, updating parameters, choosing a video size,
 * getting a float matrix, and releasing everything.
 */
package com.serenegiant.camera;

import androidx.annotation.Keep;

import java.util.List;

import companion.ICameraCompanion;

/**
 * カメラを制御するためのI/F
 */
@Keep
public interface ICamera {

	public static final ICameraCompanion Companion = ICameraCompanion.INSTANCE;

	/** デフォルトのフレームサイズ幅 */
	public static final int DEFAULT_WIDTH = 640;
	/** デフォルトのフレームサイズ高さ */
	public static final int DEFAULT_HEIGHT = 480;

	public boolean isInitialized();

	public boolean isConnected();

	public boolean isStreaming();

	public int state();

	/**
	 * サポートしているフレームサイズリストの参照を取得
	 * サイズでソートされていると想定
	 * @return
	 */
	public List<Size> getSupportedSizeList();

	/**
	 * このカメラがサポートしていてアスペクト比が合うかどうかは関係なく利用できる全フレームサイズリストを取得
	 * サイズでソートされていると想定
	 * @return
	 */
	public List<Size> getSupportedSizeListAll();

	public Size getCurrentVideoSize();

	public double getAspectRatio();

	public boolean startStream();

	public boolean stopStream();

	public void updateCameraParams();

	/**
	 * カメラのパラメータをリリース&フレーム受け取りを停止&スレッド終了
	 */
	public void release();

	/**
	 * These overloads set the size either from frame type, width, height, frame-rate range and
	 * bandwidth factor, or from a Size with or without a bandwidth factor; the interface fixes no
	 * values for the omitted arguments.
	 */
	public void setVideoSize(final RawFrameType frameType, final int frameWidth, final int frameHeight,
		final float fpsMin, final float fpsMax, final float bandwidthFactor);

	public void setVideoSize(final Size size, final float bandwidthFactor);

	public void setVideoSize(final Size size);

	public float[] getMatrix();
}
