/*
 * Defines integer bit codes for the camera's controls: CTRL_ codes, and PU_ codes for the
 * processing unit, each of which has bit 31 set. It also defines auto-exposure mode bits and the
 * masks built from them. CTRLS and PROCS list every code of each kind, and SLOW_CTRLS picks out
 * the zoom, pan, tilt and roll codes. The two static lookups turn one code into either its
 * constant name or a localized label. Implementations report which codes they support through
 * getSupportedCtrl, getSupportedProc and checkSupportFlag. Callers then pass a single code to
 * getValue, setValue or getInfo, and ICameraCtrlCompat's static helpers route those codes to typed
 * accessors.
 */
package com.serenegiant.camera;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * 可変焦点・パン・チルト・ズーム・露出など
 * カメラの各種パラメータを設定するためのメソッド群
 * カメラの機種のよっては未対応のものもあるのでgetSupportedCtrl/getSupportedProc, checkSupportFlagで調べてからの方がいい
 */
@Keep
public interface ICameraControl {
	//--------------------------------------------------------------------------------
	public static final int AE_MODE_MANUAL						= 0x0001;
	/**
	 * Each AE_MODE_ value is one bit, from 0x0001 for manual up to 0x0008, so several modes fit in
	 * one int and can be tested against the masks below.
	 */
	public static final int AE_MODE_AUTO							= 0x0002;
	public static final int AE_MODE_AUTO_SHUTTER_PRIORITY		= 0x0004;
	public static final int AE_MODE_AUTO_APERTURE_PRIORITY	= 0x0008;
	/**
	 * 0x0002 | 0x0004 | 0x0008 = 0x000e covers every AE mode bit except AE_MODE_MANUAL. (mode &
	 * AE_MODE_MASK_AUTO) != 0 holds for any of the three automatic modes and fails for 0x0001.
	 */
	public static final int AE_MODE_MASK_AUTO = (AE_MODE_AUTO | AE_MODE_AUTO_SHUTTER_PRIORITY | AE_MODE_AUTO_APERTURE_PRIORITY);
	/**
	 * 0x0002 | 0x0008 = 0x000a: AE_MODE_AUTO and AE_MODE_AUTO_APERTURE_PRIORITY match this mask,
	 * but AE_MODE_AUTO_SHUTTER_PRIORITY (0x0004) does not.
	 */
	public static final int AE_MODE_MASK_AUTO_SHUTTER = (AE_MODE_AUTO | AE_MODE_AUTO_APERTURE_PRIORITY);
	/**
	 * 0x0002 | 0x0004 = 0x0006: AE_MODE_AUTO and AE_MODE_AUTO_SHUTTER_PRIORITY match this mask,
	 * but aperture priority (0x0008) does not.
	 */
	public static final int AE_MODE_MASK_AUTO_IRIS = (AE_MODE_AUTO | AE_MODE_AUTO_SHUTTER_PRIORITY);

//------------------------------------------------------------------------
	static final int CTRL_MASK  = 0xfc000000;

	/**
	 * A long holding only bit 31, which every PU_ code sets and no CTRL_ code sets. As a long it
	 * is positive, while the PU_ ints themselves are negative because bit 31 is their sign bit.
	 */
	public static final long PU_MASK = 0x80000000L;

	/**
	 * Fifteen of the CTRL_ codes are one bit each from 0x00000001 upward, so a set of supported
	 * controls can be stored as one bitmask of OR'ed codes.
	 */
	public static final int CTRL_SCANNING = 0x00000001;
	public static final int CTRL_AE_MODE = 0x00000002;
	public static final int CTRL_AE_PRIORITY = 0x00000004;
	public static final int CTRL_EXP_ABS = 0x00000008;
	public static final int CTRL_EXP_REL = 0x00000010;
	public static final int CTRL_FOCUS_ABS = 0x00000020;
	public static final int CTRL_FOCUS_REL = 0x00000040;
	public static final int CTRL_IRIS_ABS = 0x00000080;
	public static final int CTRL_IRIS_REL = 0x00000100;
	public static final int CTRL_ZOOM_ABS = 0x00000200;
	public static final int CTRL_ZOOM_REL = 0x00000400;
	/**
	 * Pan and tilt share low bits. PAN_ABS and TILT_ABS both carry 0x00000800 and differ only in
	 * 0x01000000 versus 0x02000000, so testing 0x800 alone cannot tell them apart. The _REL pair
	 * works the same way with 0x00001000.
	 */
	public static final int CTRL_PAN_ABS = 0x01000800;
	public static final int CTRL_PAN_REL = 0x01001000;
	public static final int CTRL_TILT_ABS = 0x02000800;
	public static final int CTRL_TILT_REL = 0x02001000;
	public static final int CTRL_ROLL_ABS = 0x00002000;
	public static final int CTRL_ROLL_REL = 0x00004000;
	/**
	 * The jump to 0x00020000 leaves bits 0x00008000 and 0x00010000 unused by any CTRL_ code.
	 */
	public static final int CTRL_FOCUS_AUTO = 0x00020000;
	public static final int CTRL_PRIVACY = 0x00040000;		// プライバシー

	/**
	 * Lists all 19 CTRL_ codes with pan and tilt ordered PAN_ABS, TILT_ABS, PAN_REL, TILT_REL.
	 * That is the order both name lookups below follow, not the order of declaration.
	 */
	public final static int[] CTRLS = {
		CTRL_SCANNING,
		CTRL_AE_MODE,
		CTRL_AE_PRIORITY,
		CTRL_EXP_ABS,
		CTRL_EXP_REL,
		CTRL_FOCUS_ABS,
		CTRL_FOCUS_REL,
		CTRL_IRIS_ABS,
		CTRL_IRIS_REL,
		CTRL_ZOOM_ABS,
		CTRL_ZOOM_REL,
		CTRL_PAN_ABS,
		CTRL_TILT_ABS,
		CTRL_PAN_REL,
		CTRL_TILT_REL,
		CTRL_ROLL_ABS,
		CTRL_ROLL_REL,
		CTRL_FOCUS_AUTO,
		CTRL_PRIVACY
	};
	/**
	 * コントロールに対するコマンドに対するコントロールコードを文字列に変換
	 */
	public static String getCtrlCodeName(final int code) {
		// Only exact single codes match; an OR of two codes, or any other int, falls to "UNKNOWN".
		// CTRL_ and AE_MODE_ values overlap numerically, so AE_MODE_AUTO (0x0002) comes back as
		// "CTRL_AE_MODE". Pass a control code here, not a mode value.
		switch (code) {
		case ICameraControl.PU_BRIGHTNESS: return "PU_BRIGHTNESS";
		case ICameraControl.PU_CONTRAST: return "PU_CONTRAST";
		case ICameraControl.PU_HUE: return "PU_HUE";
		case ICameraControl.PU_SATURATION: return "PU_SATURATION";
		case ICameraControl.PU_SHARPNESS: return "PU_SHARPNESS";
		case ICameraControl.PU_GAMMA: return "PU_GAMMA";
		case ICameraControl.PU_WB_TEMP: return "PU_WB_TEMP";
		case ICameraControl.PU_WB_COMPO: return "PU_WB_COMPO";
		case ICameraControl.PU_BACKLIGHT: return "PU_BACKLIGHT";
		case ICameraControl.PU_GAIN: return "PU_GAIN";
		case ICameraControl.PU_POWER_LF: return "PU_POWER_LF";
		case ICameraControl.PU_HUE_AUTO: return "PU_HUE_AUTO";
		case ICameraControl.PU_WB_TEMP_AUTO: return "PU_WB_TEMP_AUTO";
		case ICameraControl.PU_WB_COMPO_AUTO: return "PU_WB_COMPO_AUTO";
		case ICameraControl.PU_DIGITAL_MULT: return "PU_DIGITAL_MULT";
		case ICameraControl.PU_DIGITAL_LIMIT: return "PU_DIGITAL_LIMIT";
		case ICameraControl.PU_AVIDEO_STD: return "PU_AVIDEO_STD";
		case ICameraControl.PU_AVIDEO_LOCK: return "PU_AVIDEO_LOCK";
		case ICameraControl.PU_CONTRAST_AUTO: return "PU_CONTRAST_AUTO";
		case ICameraControl.CTRL_SCANNING: return "CTRL_SCANNING";
		case ICameraControl.CTRL_AE_MODE: return "CTRL_AE_MODE";
		case ICameraControl.CTRL_AE_PRIORITY: return "CTRL_AE_PRIORITY";
		case ICameraControl.CTRL_EXP_ABS: return "CTRL_EXP_ABS";
		case ICameraControl.CTRL_EXP_REL: return "CTRL_EXP_REL";
		case ICameraControl.CTRL_FOCUS_ABS: return "CTRL_FOCUS_ABS";
		case ICameraControl.CTRL_FOCUS_REL: return "CTRL_FOCUS_REL";
		case ICameraControl.CTRL_IRIS_ABS: return "CTRL_IRIS_ABS";
		case ICameraControl.CTRL_IRIS_REL: return "CTRL_IRIS_REL";
		case ICameraControl.CTRL_ZOOM_ABS: return "CTRL_ZOOM_ABS";
		case ICameraControl.CTRL_ZOOM_REL: return "CTRL_ZOOM_REL";
		case ICameraControl.CTRL_PAN_ABS: return "CTRL_PAN_ABS";
		case ICameraControl.CTRL_TILT_ABS: return "CTRL_TILT_ABS";
		case ICameraControl.CTRL_PAN_REL: return "CTRL_PAN_REL";
		case ICameraControl.CTRL_TILT_REL: return "CTRL_TILT_REL";
		case ICameraControl.CTRL_ROLL_ABS: return "CTRL_ROLL_ABS";
		case ICameraControl.CTRL_ROLL_REL: return "CTRL_ROLL_REL";
		case ICameraControl.CTRL_FOCUS_AUTO: return "CTRL_FOCUS_AUTO";
		case ICameraControl.CTRL_PRIVACY: return "CTRL_PRIVACY";
		default: return "UNKNOWN";
		}
	}

	/**
	 * コントロールコードを表示用の名前に変換
	 */
	public static String getCtrlName(final Context context, final int code) {
		// Each known code is mapped to a string resource through context.getString, so a known
		// code needs a non-null context. An unknown code returns the empty string without touching
		// context.
		switch (code) {
		case ICameraControl.PU_BRIGHTNESS: return context.getString(R.string.pu_brightness);
		case ICameraControl.PU_CONTRAST: return context.getString(R.string.pu_contrast);
		case ICameraControl.PU_HUE: return context.getString(R.string.pu_hue);
		case ICameraControl.PU_SATURATION: return context.getString(R.string.pu_saturation);
		case ICameraControl.PU_SHARPNESS: return context.getString(R.string.pu_sharpness);
		case ICameraControl.PU_GAMMA: return context.getString(R.string.pu_gamma);
		case ICameraControl.PU_WB_TEMP: return context.getString(R.string.pu_wb_temp);
		case ICameraControl.PU_WB_COMPO: return context.getString(R.string.pu_wb_compo);
		case ICameraControl.PU_BACKLIGHT: return context.getString(R.string.pu_backlight);
		case ICameraControl.PU_GAIN: return context.getString(R.string.pu_gain);
		case ICameraControl.PU_POWER_LF: return context.getString(R.string.pu_power_lf);
		case ICameraControl.PU_HUE_AUTO: return context.getString(R.string.pu_hue_auto);
		case ICameraControl.PU_WB_TEMP_AUTO: return context.getString(R.string.pu_wb_temp_auto);
		case ICameraControl.PU_WB_COMPO_AUTO: return context.getString(R.string.pu_wb_compo_auto);
		case ICameraControl.PU_DIGITAL_MULT: return context.getString(R.string.pu_digital_mult);
		case ICameraControl.PU_DIGITAL_LIMIT: return context.getString(R.string.pu_digital_limit);
		case ICameraControl.PU_AVIDEO_STD: return context.getString(R.string.pu_avideo_std);
		case ICameraControl.PU_AVIDEO_LOCK: return context.getString(R.string.pu_avideo_lock);
		case ICameraControl.PU_CONTRAST_AUTO: return context.getString(R.string.pu_contrast_auto);
		case ICameraControl.CTRL_SCANNING: return context.getString(R.string.ctrl_scanning);
		case ICameraControl.CTRL_AE_MODE: return context.getString(R.string.ctrl_ae);
		case ICameraControl.CTRL_AE_PRIORITY: return context.getString(R.string.ctrl_ae_mode);
		case ICameraControl.CTRL_EXP_ABS: return context.getString(R.string.ctrl_exposure);
		case ICameraControl.CTRL_EXP_REL: return context.getString(R.string.ctrl_exposure_rel);
		case ICameraControl.CTRL_FOCUS_ABS: return context.getString(R.string.ctrl_focus);
		case ICameraControl.CTRL_FOCUS_REL: return context.getString(R.string.ctrl_focus_rel);
		case ICameraControl.CTRL_IRIS_ABS: return context.getString(R.string.ctrl_iris);
		case ICameraControl.CTRL_IRIS_REL: return context.getString(R.string.ctrl_iris_rel);
		case ICameraControl.CTRL_ZOOM_ABS: return context.getString(R.string.ctrl_zoom);
		case ICameraControl.CTRL_ZOOM_REL: return context.getString(R.string.ctrl_zoom_rel);
		case ICameraControl.CTRL_PAN_ABS: return context.getString(R.string.ctrl_pan);
		case ICameraControl.CTRL_TILT_ABS: return context.getString(R.string.ctrl_tilt);
		case ICameraControl.CTRL_PAN_REL: return context.getString(R.string.ctrl_pan_rel);
		case ICameraControl.CTRL_TILT_REL: return context.getString(R.string.ctrl_tilt_rel);
		case ICameraControl.CTRL_ROLL_ABS: return context.getString(R.string.ctrl_roll);
		case ICameraControl.CTRL_ROLL_REL: return context.getString(R.string.ctrl_roll_rel);
		case ICameraControl.CTRL_FOCUS_AUTO: return context.getString(R.string.ctrl_autofocus);
		case ICameraControl.CTRL_PRIVACY: return context.getString(R.string.ctrl_privacy);
		default: return "";
		}
	}

	// プロセッシングユニットのコントロール
	public static final int PU_BRIGHTNESS	= 0x80000001;
	/**
	 * Each PU_ code is bit 31 plus one distinct low bit, from 0x00000001 through 0x00040000. As
	 * Java ints these literals are negative, e.g. PU_BRIGHTNESS 0x80000001 is -2147483647.
	 */
	public static final int PU_CONTRAST		= 0x80000002;
	public static final int PU_HUE			= 0x80000004;
	public static final int PU_SATURATION	= 0x80000008;
	public static final int PU_SHARPNESS	= 0x80000010;
	public static final int PU_GAMMA		= 0x80000020;
	public static final int PU_WB_TEMP		= 0x80000040;
	public static final int PU_WB_COMPO		= 0x80000080;
	public static final int PU_BACKLIGHT	= 0x80000100;
	public static final int PU_GAIN			= 0x80000200;
	public static final int PU_POWER_LF		= 0x80000400;
	public static final int PU_HUE_AUTO		= 0x80000800;
	public static final int PU_WB_TEMP_AUTO	= 0x80001000;
	public static final int PU_WB_COMPO_AUTO= 0x80002000;
	public static final int PU_DIGITAL_MULT	= 0x80004000;
	public static final int PU_DIGITAL_LIMIT= 0x80008000;
	public static final int PU_AVIDEO_STD	= 0x80010000;
	public static final int PU_AVIDEO_LOCK	= 0x80020000;
	public static final int PU_CONTRAST_AUTO= 0x80040000;

	/**
	 * Lists all 19 PU_ codes in declaration order, which is also the order both name lookups use.
	 */
	public final static int[] PROCS = {
		PU_BRIGHTNESS,
		PU_CONTRAST,
		PU_HUE,
		PU_SATURATION,
		PU_SHARPNESS,
		PU_GAMMA,
		PU_WB_TEMP,
		PU_WB_COMPO,
		PU_BACKLIGHT,
		PU_GAIN,
		PU_POWER_LF,
		PU_HUE_AUTO,
		PU_WB_TEMP_AUTO,
		PU_WB_COMPO_AUTO,
		PU_DIGITAL_MULT,
		PU_DIGITAL_LIMIT,
		PU_AVIDEO_STD,
		PU_AVIDEO_LOCK,
		PU_CONTRAST_AUTO
	};

// 動作の遅い可変焦点制御コントロール
	public final static int[] SLOW_CTRLS = {
		CTRL_ZOOM_ABS,
		CTRL_ZOOM_REL,
		CTRL_PAN_ABS,
		CTRL_TILT_ABS,
		CTRL_PAN_REL,
		CTRL_TILT_REL,
		CTRL_ROLL_ABS,
		CTRL_ROLL_REL
	};

	/**
	 * 機種に依存してサポートされていないコントロールもあるのでサポートされているコントロールのビットフラグセットを取得
	 */
	public long getSupportedCtrl();

	/**
	 * 機種に依存してサポートされていないカメラコントロールもあるのでサポートされているカメラコントロールのビットフラグセットを取得
	 * brightness/contrast/hue/saturation/sharpness/gamma/WB/gain/backlight comp
	 */
	public long getSupportedProc();

	/**
	 * サポートしているコントロールか調べる
	 */
	public boolean checkSupportFlag(final long flag);

	/**
	 * パン・チルト・ロール・ズーム・露出・フォーカスなどの設定値を取得
	 */
	public int getValue(int what);

	/**
	 * パン・チルト・ロール・ズーム・露出・フォーカスなどの設定値を変更
	 */
	public int setValue(final int what, final int value);

	/**
	 * パン・チルト・ロール・ズーム・露出・フォーカスなどの情報を取得
	 */
	public FuncMaxMinDef getInfo(final int what);

}
