/*
 * Gives each CTRL_ and PU_ code of ICameraControl its own group of four accessors: current value,
 * setter, default and reset. On/off controls use boolean and the rest use int. The pan, tilt and
 * roll relative setters also take a speed, and the zoom relative setter takes a boolean flag. The
 * static getValue and setValue bridge from the numeric-code API: each first asks the instance's
 * checkSupportFlag, then switches on the code to the matching accessor, mapping booleans to 1 and
 * 0.
 */
package com.serenegiant.camera;

import androidx.annotation.Keep;

/**
 * カメラの各コントロールを個別に取得・設定するためのメソッド群
 */
@Keep
public interface ICameraCtrlCompat extends ICameraControl {
	/**
	 * Scanning mode is a boolean control, so its get, set, default and reset all use boolean; the
	 * static helpers below turn it into 1 or 0.
	 */
	public boolean getScanningMode();

	public boolean setScanningMode(final boolean scanning_mode);

	public boolean getScanningModeDef();

	public boolean resetScanningMode();

	/**
	 * Exposure mode is an int control, unlike exposure priority just below, which is boolean.
	 */
	public int getExposureMode();

	public int setExposureMode(final int exposure_mode);

	public int getExposureModeDef();

	public int resetExposureMode();

	public boolean getExposurePriority();

	public boolean setExposurePriority(final boolean exposure_priority);

	public boolean getExposurePriorityDef();

	public boolean resetExposurePriority();

	/**
	 * Absolute and relative versions of a control are separate groups, e.g. getExposure and
	 * getExposureRel, matching the separate CTRL_EXP_ABS and CTRL_EXP_REL codes.
	 */
	public int getExposure();

	public int setExposure(final int exposure);

	public int getExposureDef();

	public int resetExposure();

	public int getExposureRel();

	public int setExposureRel(final int exposure_rel);

	public int getExposureRelDef();

	public int resetExposureRel();

	public boolean getAutoFocus();

	public boolean setAutoFocus(final boolean auto_focus);

	public boolean getAutoFocusDef();

	public boolean resetAutoFocus();

	public int getFocus();

	public int setFocus(final int focus);

	public int getFocusDef();

	public int resetFocus();

	public int getFocusRel();

	public int setFocusRel(final int focus_rel);

	public int getFocusRelDef();

	public int resetFocusRel();

	public int getIris();

	public int setIris(final int iris);

	public int getIrisDef();

	public int resetIris();

	public int getIrisRel();

	public int setIrisRel(final int iris_rel);

	public int getIrisRelDef();

	public int resetIrisRel();

	public int getPan();

	public int setPan(final int pan);

	public int getPanDef();

	public int resetPan();

	public int getPanRel();

	/**
	 * Pan, tilt and roll relative setters take a second speed argument. The static setValue fills
	 * it from the low 16 bits of the same int it passes as the first argument.
	 */
	public int setPanRel(final int pan_rel, final int pan_speed);

	public int getPanRelDef();

	public int resetPanRel();

	public int getTilt();

	public int setTilt(final int tilt);

	public int getTiltDef();

	public int resetTilt();

	public int getTiltRel();

	public int setTiltRel(final int tilt_rel, final int tilt_speed);

	public int getTiltRelDef();

	public int resetTiltRel();

	public int getRoll();

	public int setRoll(final int roll);

	public int getRollDef();

	public int resetRoll();

	public int getRollRel();

	public int setRollRel(final int roll_rel, final int roll_speed);

	public int getRollRelDef();

	public int resetRollRel();

	public int getZoom();

	public int setZoom(final int zoom);

	public int getZoomDef();

	public int resetZoom();

	public int getZoomRel();

	/**
	 * setZoomRel takes a boolean flag as its second argument, and the static setValue always
	 * passes false for it.
	 */
	public int setZoomRel(final int zoom_rel, final boolean zoom_flag);

	public int getZoomRelDef();

	public int resetZoomRel();

	/**
	 * USB VideoのProc Amp関係の入出力コントロール
	 */
	public boolean getAutoWhiteBalance();

	public boolean setAutoWhiteBalance(final boolean autoWB);

	public boolean getAutoWhiteBalanceDef();

	public boolean resetAutoWhiteBalance();

	public int getBacklightComp();

	public int setBacklightComp(final int backlight_comp);

	public int getBacklightCompDef();

	public int resetBacklightComp();

	public int getBrightness();

	public int setBrightness(final int brightness);

	public int getBrightnessDef();

	public int resetBrightness();

	public int getContrast();

	public int setContrast(final int contrast);

	public int getContrastDef();

	public int resetContrast();

	public int getHue();

	public int setHue(final int hue);

	public int getHueDef();

	public int resetHue();

	public boolean getAutoHue();

	public boolean setAutoHue(final boolean auto_hue);

	public boolean getAutoHueDef();

	public boolean resetAutoHue();

	public int getSaturation();

	public int setSaturation(final int saturation);

	public int getSaturationDef();

	public int resetSaturation();

	public int getSharpness();

	public int setSharpness(final int sharpness);

	public int getSharpnessDef();

	public int resetSharpness();

	public int getGamma();

	public int setGamma(final int gamma);

	public int getGammaDef();

	public int resetGamma();

	public int getWhiteBalance();

	public int setWhiteBalance(final int white_balance);

	public int getWhiteBalanceDef();

	public int resetWhiteBalance();

	public int getGain();

	public int setGain(final int gain);

	public int getGainDef();

	public int resetGain();

	public int getPowerlineFrequency();

	public int setPowerlineFrequency(final int powerline_frequency);

	public int getPowerlineFrequencyDef();

	public int resetPowerlineFrequency();

	public boolean getAutoWhiteBalanceCompo();

	public boolean setAutoWhiteBalanceCompo(final boolean auto_white_balance_compo);

	public boolean getAutoWhiteBalanceCompoDef();

	public boolean resetAutoWhiteBalanceCompo();

	public int getWhiteBalanceCompo();

	public int setWhiteBalanceCompo(final int white_balance_compo);

	public int getWhiteBalanceCompoDef();

	public int resetWhiteBalanceCompo();

	public int getDigitalMultiplier();

	public int setDigitalMultiplier(final int digital_multiplier);

	public int getDigitalMultiplierDef();

	public int resetDigitalMultiplier();

	public int getDigitalMultiplierLimit();

	public int setDigitalMultiplierLimit(final int digital_multiplier_limit);

	public int getDigitalMultiplierLimitDef();

	public int resetDigitalMultiplierLimit();

	public int getAnalogVideoStandard();

	public int setAnalogVideoStandard(final int analog_video_standard);

	public int getAnalogVideoStandardDef();

	public int resetAnalogVideoStandard();

	public boolean getAnalogVideoLockState();

	public boolean setAnalogVideoLockState(final boolean analog_video_lock_state);

	public boolean getAnalogVideoLockStateDef();

	public boolean resetAnalogVideoLockState();

	public boolean getAutoContrast();

	public boolean setAutoContrast(final boolean auto_contrast);

	public boolean getAutoContrastDef();

	public boolean resetAutoContrast();

	public boolean getPrivacy();

	public boolean setPrivacy(final boolean privacy);

	public boolean getPrivacyDef();

	public boolean resetPrivacy();

	/**
	 * Reads one control by code. The int what is widened to long for checkSupportFlag, which
	 * sign-extends the PU_ codes because bit 31 is set; e.g. PU_BRIGHTNESS arrives as
	 * 0xFFFFFFFF80000001L. A code that checkSupportFlag rejects and a code it accepts but the
	 * switch lacks both throw IllegalArgumentException with the same message, so the two cases
	 * look the same to a caller.
	 */
	public static int getValue(final ICameraCtrlCompat me, final int what) {

		if (me.checkSupportFlag(what)) {
			switch (what) {
			case PU_BRIGHTNESS:
				return me.getBrightness();
			case PU_CONTRAST:
				return me.getContrast();
			case PU_HUE:
				return me.getHue();
			case PU_SATURATION:
				return me.getSaturation();
			case PU_SHARPNESS:
				return me.getSharpness();
			case PU_GAMMA:
				return me.getGamma();
			case PU_WB_TEMP:
				return me.getWhiteBalance();
			case PU_WB_COMPO:
				return me.getWhiteBalanceCompo();
			case PU_BACKLIGHT:
				return me.getBacklightComp();
			case PU_GAIN:
				return me.getGain();
			case PU_POWER_LF:
				return me.getPowerlineFrequency();
			case PU_HUE_AUTO:
				// Boolean controls map true to 1 and false to 0, so for these cases the returned
				// int is always 0 or 1.
				return me.getAutoHue() ? 1 : 0;
			case PU_WB_TEMP_AUTO:
				return me.getAutoWhiteBalance() ? 1 : 0;
			case PU_WB_COMPO_AUTO:
				return me.getAutoWhiteBalanceCompo() ? 1 : 0;
			case PU_DIGITAL_MULT:
				return me.getDigitalMultiplier();
			case PU_DIGITAL_LIMIT:
				return me.getDigitalMultiplierLimit();
			case PU_AVIDEO_STD:
				return me.getAnalogVideoStandard();
			case PU_AVIDEO_LOCK:
				return me.getAnalogVideoLockState() ? 1 : 0;
			case PU_CONTRAST_AUTO:
				return me.getAutoContrast() ? 1 : 0;
			case CTRL_SCANNING:
				return me.getScanningMode() ? 1 : 0;
			case CTRL_AE_MODE:
				return me.getExposureMode();
			case CTRL_AE_PRIORITY:
				return me.getExposurePriority() ? 1 : 0;
			case CTRL_EXP_ABS:
				return me.getExposure();
			case CTRL_EXP_REL:
				return me.getExposureRel();
			case CTRL_FOCUS_ABS:
				return me.getFocus();
			case CTRL_FOCUS_REL:
				return me.getFocusRel();
			case CTRL_IRIS_ABS:
				return me.getIris();
			case CTRL_IRIS_REL:
				return me.getIrisRel();
			case CTRL_ZOOM_ABS:
				return me.getZoom();
			case CTRL_ZOOM_REL:
				return me.getZoomRel();
			case CTRL_ROLL_ABS:
				return me.getRoll();
			case CTRL_ROLL_REL:
				return me.getRollRel();
			case CTRL_FOCUS_AUTO:
				return me.getAutoFocus() ? 1 : 0;
			case CTRL_PRIVACY:
				return me.getPrivacy() ? 1 : 0;
			case CTRL_PAN_ABS:
				return me.getPan();
			case CTRL_PAN_REL:
				return me.getPanRel();
			case CTRL_TILT_ABS:
				return me.getTilt();
			case CTRL_TILT_REL:
				return me.getTiltRel();
			default:
				throw new IllegalArgumentException("Not supported ctrl");
			}
		}
		// Reached when checkSupportFlag returns false; no accessor is called then.
		throw new IllegalArgumentException("Not supported ctrl");
	}

	/**
	 * Writes one control by code, using the same support check and the same
	 * IllegalArgumentException paths as getValue. Int controls receive value unchanged and return
	 * the accessor's int. Boolean controls treat any non-zero value as true, so 2 and -1 both
	 * enable them, and they return 1 or 0 from the setter's boolean result.
	 */
	public static int setValue(final ICameraCtrlCompat me, final int what, final int value) {

		if (me.checkSupportFlag(what)) {
			switch (what) {
			case PU_BRIGHTNESS:
				return me.setBrightness(value);
			case PU_CONTRAST:
				return me.setContrast(value);
			case PU_HUE:
				return me.setHue(value);
			case PU_SATURATION:
				return me.setSaturation(value);
			case PU_SHARPNESS:
				return me.setSharpness(value);
			case PU_GAMMA:
				return me.setGamma(value);
			case PU_WB_TEMP:
				return me.setWhiteBalance(value);
			case PU_WB_COMPO:
				return me.setWhiteBalanceCompo(value);
			case PU_BACKLIGHT:
				return me.setBacklightComp(value);
			case PU_GAIN:
				return me.setGain(value);
			case PU_POWER_LF:
				return me.setPowerlineFrequency(value);
			case PU_HUE_AUTO:
				return me.setAutoHue(value != 0) ? 1 : 0;
			case PU_WB_TEMP_AUTO:
				return me.setAutoWhiteBalance(value != 0) ? 1 : 0;
			case PU_WB_COMPO_AUTO:
				return me.setAutoWhiteBalanceCompo(value != 0) ? 1 : 0;
			case PU_DIGITAL_MULT:
				return me.setDigitalMultiplier(value);
			case PU_DIGITAL_LIMIT:
				return me.setDigitalMultiplierLimit(value);
			case PU_AVIDEO_STD:
				return me.setAnalogVideoStandard(value);
			case PU_AVIDEO_LOCK:
				return me.setAnalogVideoLockState(value != 0) ? 1 : 0;
			case PU_CONTRAST_AUTO:
				return me.setAutoContrast(value != 0) ? 1 : 0;
			case CTRL_SCANNING:
				return me.setScanningMode(value != 0) ? 1 : 0;
			case CTRL_AE_MODE:
				return me.setExposureMode(value);
			case CTRL_AE_PRIORITY:
				return me.setExposurePriority(value != 0) ? 1 : 0;
			case CTRL_EXP_ABS:
				return me.setExposure(value);
			case CTRL_EXP_REL:
				return me.setExposureRel(value);
			case CTRL_FOCUS_ABS:
				return me.setFocus(value);
			case CTRL_FOCUS_REL:
				return me.setFocusRel(value);
			case CTRL_IRIS_ABS:
				return me.setIris(value);
			case CTRL_IRIS_REL:
				return me.setIrisRel(value);
			case CTRL_ZOOM_ABS:
				return me.setZoom(value);
			case CTRL_ZOOM_REL:
				// Zoom relative always goes out with its flag set to false, so the true variant
				// cannot be chosen through this helper.
				return me.setZoomRel(value, false);
			case CTRL_ROLL_ABS:
				return me.setRoll(value);
			case CTRL_ROLL_REL:
				// Both arguments come from value: the whole int is the relative amount and its low
				// 16 bits are the speed. For value 0x00010005 the amount is 65541 and the speed is
				// 5; for -1 the amount is -1 and the speed is 0xffff (65535). Pan and tilt below
				// split the value the same way.
				return me.setRollRel(value, value & 0xffff);
			case CTRL_FOCUS_AUTO:
				return me.setAutoFocus(value != 0) ? 1 : 0;
			case CTRL_PRIVACY:
				return me.setPrivacy(value != 0) ? 1 : 0;
			case CTRL_PAN_ABS:
				return me.setPan(value);
			case CTRL_PAN_REL:
				return me.setPanRel(value, value & 0xffff);
			case CTRL_TILT_ABS:
				return me.setTilt(value);
			case CTRL_TILT_REL:
				return me.setTiltRel(value, value & 0xffff);
			default:
				throw new IllegalArgumentException("Not supported ctrl");
			}
		}
		throw new IllegalArgumentException("Not supported ctrl");
	}
}
