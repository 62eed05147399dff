package com.serenegiant.usb.uvc;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;

import com.serenegiant.camera.ICameraControl;

/**
 * ICameraControlに対してUVCのAEモード用のユーティリティメソッド
 */
@Keep
public class UVCUtils {
	/**
	 * Static utility class, not meant to be instantiated.
	 */
	private UVCUtils() {
		// インスタンス化を禁止するためにデフォルトコンストラクタをprivateに
	}

	/**
	 * 利用可能なAEモードを取得
	 * @param control
	 * @return
	 */
	public static int availableAEMode(final ICameraControl control) {
		// Reads the AE mode bits only when CTRL_AE_MODE is supported, otherwise 0, so every check
		// below is false.
		return control.checkSupportFlag(ICameraControl.CTRL_AE_MODE)
			? control.getInfo(ICameraControl.CTRL_AE_MODE).getRes() : 0;
	}

	/**
	 * 自動露光制御が利用可能かどうか
	 * @param control
	 * @return
	 */
	public static boolean canAutoExposure(final ICameraControl control) {
		// Any of bits 1, 2 or 3 (mask 0xe) counts as automatic exposure.
		return (availableAEMode(control) & ICameraControl.AE_MODE_MASK_AUTO) != 0;
	}

	/**
	 * 自動シャッター制御が利用可能かどうか
	 * @param control
	 * @return
	 */
	public static boolean canAutoShutter(final ICameraControl control) {
		// Mask 0xa checks bits 1 and 3.
		return (availableAEMode(control) & ICameraControl.AE_MODE_MASK_AUTO_SHUTTER) != 0;
	}

	/**
	 * 自動アイリス/絞り制御が利用可能かどうか
	 * @param control
	 * @return
	 */
	public static boolean canAutoIris(final ICameraControl control) {
		// Mask 6 checks bits 1 and 2.
		return (availableAEMode(control) & ICameraControl.AE_MODE_MASK_AUTO_IRIS) != 0;
	}

	/**
	 * 現在のAEモードを取得
	 * @param control
	 * @return
	 */
	public static int currentAEMode(final ICameraControl control) {
		// Returns 0 when unsupported, so the current-mode checks below are false.
		return control.checkSupportFlag(ICameraControl.CTRL_AE_MODE)
			? control.getInfo(ICameraControl.CTRL_AE_MODE).current : 0;
	}

	/**
	 * 現在のモードが自動露光制御かどうか
	 * @param control
	 * @return
	 */
	public static boolean isAutoExposure(final ICameraControl control) {
		return (currentAEMode(control) & ICameraControl.AE_MODE_MASK_AUTO) != 0;
	}

	/**
	 * 現在のモードが自動シャッター制御かどうか
	 * @param control
	 * @return
	 */
	public static boolean isAutoShutter(final ICameraControl control) {
		return (currentAEMode(control) & ICameraControl.AE_MODE_MASK_AUTO_SHUTTER) != 0;
	}

	/**
	 * 現在のモードが自動アイリス/絞り制御かどうか
	 * @param control
	 * @return
	 */
	public static boolean isAutoIris(final ICameraControl control) {
		return (currentAEMode(control) & ICameraControl.AE_MODE_MASK_AUTO_IRIS) != 0;
	}

	/**
	 * 指定したカメラコントロールのデバッグ情報を指定したTAGでログ出力する
	 * @param outerTag
	 * @param control
	 */
	@AnyThread
	public static void dumpCtrls(final String outerTag,
		final ICameraControl control) {
		// Logs every known control and processing unit, marking unsupported ones.
		for (int ctrl: ICameraControl.CTRLS) {
			if (control.checkSupportFlag(ctrl)) {
				Log.i(outerTag, "" + ICameraControl.getCtrlCodeName(ctrl)
					+ ":" + control.getInfo(ctrl));
			} else {
				Log.i(outerTag, "" + ICameraControl.getCtrlCodeName(ctrl)
					+ ":not supported");
			}
		}
		for (int proc: ICameraControl.PROCS) {
			if (control.checkSupportFlag(proc)) {
				Log.i(outerTag, "" + ICameraControl.getCtrlCodeName(proc)
					+ ":" + control.getInfo(proc));
			} else {
				Log.i(outerTag, "" + ICameraControl.getCtrlCodeName(proc)
					+ ":not supported");
			}
		}
	}

}
