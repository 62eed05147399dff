/*
 * Holds an integer control's range, default, resolution and current value, optionally with a
 * second set of the same, and carries them across Android Parcels. hasSecond is fixed at
 * construction and decides which set overloads are allowed: the one-set forms throw when it is
 * true and the two-set forms throw when it is false. The static helpers convert between raw values
 * and percents from 0 to 100 by scaling linearly over max minus min, and the resolution plays no
 * part in them. Callers read and write current, current2 and enabled directly.
 */
package com.serenegiant.camera;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Locale;

@Keep
public class FuncMaxMinDef implements Parcelable {

	public final boolean hasSecond;

	private int mMin;
	private int mMax;
	private int mDef;
	private int mRes;

	private int mMin2;
	private int mMax2;
	private int mDef2;
	private int mRes2;

	public boolean enabled = true;
	public int current;
	public int current2;

	/**
	 * Reads twelve ints in exactly the order writeToParcel writes them, so changing one side
	 * without the other shifts every later field. Booleans travel as 0 or 1.
	 */
	public FuncMaxMinDef(final Parcel in) {
		hasSecond = in.readInt() != 0;
		mMin = in.readInt();
		mMax = in.readInt();
		mDef = in.readInt();
		mRes = in.readInt();

		mMin2 = in.readInt();
		mMax2 = in.readInt();
		mDef2 = in.readInt();
		mRes2 = in.readInt();

		enabled = in.readInt() != 0;
		current = in.readInt();
		current2 = in.readInt();
	}

	public FuncMaxMinDef(final int min, final int max, final int def, final int res, final int current) {
		mMin = min;
		mMax = max;
		mDef = def;
		mRes = res;
		this.current = current;
		mMin2 = mMax2 = mDef2 = mRes2 = 0;
		current2 = 0;
		hasSecond = false;
	}

	public FuncMaxMinDef(final int min, final int max, final int def, final int res, final int current,
		final int min2, final int max2, final int def2, final int res2, final int current2) {

		mMin = min;
		mMax = max;
		mDef = def;
		mRes = res;
		this.current = current;
		mMin2 = min2;
		mMax2 = max2;
		mDef2 = def2;
		mRes2 = res2;
		this.current2 = current2;
		hasSecond = true;
	}

	/**
	 * Models an on/off control as the range 0 to 1, so true maps to 100 percent and false to 0.
	 */
	public FuncMaxMinDef(final boolean def, final boolean current) {
		mMin = 0;
		mMax = 1;
		mDef = def ? 1 : 0;
		mRes = 0;
		this.current = current ? 1 : 0;
		mMin2 = mMax2 = mDef2 = mRes2 = 0;
		current2 = 0;
		hasSecond = false;
	}

	public FuncMaxMinDef set(final int min, final int max, final int def, final int res, final int current) {
		if (hasSecond) throw new IllegalArgumentException();
		mMin = min;
		mMax = max;
		mDef = def;
		mRes = res;
		this.current = current;
		mMin2 = mMax2 = mDef2 = mRes2 = 0;
		current2 = 0;
		return this;
	}

	public FuncMaxMinDef set(final int min, final int max, final int def, final int res, final int current,
		final int min2, final int max2, final int def2, final int res2, final int current2) {

		if (!hasSecond) throw new IllegalArgumentException();
		mMin = min;
		mMax = max;
		mDef = def;
		mRes = res;
		this.current = current;
		mMin2 = min2;
		mMax2 = max2;
		mDef2 = def2;
		mRes2 = res2;
		this.current2 = current2;
		return this;
	}

	/**
	 * Copies the limits and both current values but not enabled, and both objects must agree on
	 * hasSecond.
	 */
	public FuncMaxMinDef set(final FuncMaxMinDef src) {
		if (src == this) return this;
		if (hasSecond != src.hasSecond) throw new IllegalArgumentException();
		mMin = src.getMin();
		mMax = src.getMax();
		mDef = src.getDef();
		mRes = src.getRes();
		mMin2 = src.getMin2();
		mMax2 = src.getMax2();
		mDef2 = src.getDef2();
		mRes2 = src.getRes2();
		current = src.current;
		current2 = src.current2;

		return this;
	}

	/**
	 * Changes only current and leaves the first limits alone, while zeroing the second set.
	 */
	public FuncMaxMinDef set(final int value) {
		if (hasSecond) throw new IllegalArgumentException();
		current = value;
		mMin2 = mMax2 = mDef2 = mRes2 = 0;
		current2 = 0;
		return this;
	}

	public FuncMaxMinDef set(final int value, final int value2) {
		if (!hasSecond) throw new IllegalArgumentException();
		current = value;
		current2 = value2;
		return this;
	}

	public int currentPercent() {
		return asPercent(this, current);
	}

	public int currentPercent2() {
		// When there is no second set this uses the first range, so the result equals
		// currentPercent.
		return !hasSecond ? asPercent(this, current) : asPercent2(this, current2);
	}

	public int defPercent() {
		return asPercent(this, mDef);
	}

	public int defPercent2() {
		return !hasSecond ? asPercent(this, mDef) : asPercent2(this, mDef2);
	}

	@Override
	public String toString() {
		if (!hasSecond) {
			return String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,res=%d,cur=%d)",
				mMin, mMax, mDef, mRes, current);
		} else {
			return String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,res=%d,cur=%d)(min=%d,max=%d,def=%d,res=%d,cur=%d)",
				mMin, mMax, mDef, mRes, current, mMin2, mMax2, mDef2, mRes2, current2);
		}
	}

	/**
	 * Nothing written holds a file descriptor, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public int getDef() {
		return mDef;
	}

	public int getDef2() {
		return mDef2;
	}

	public int getMax() {
		return mMax;
	}

	public int getMax2() {
		return mMax2;
	}

	public int getMin() {
		return mMin;
	}

	public int getMin2() {
		return mMin2;
	}

	public int getRes() {
		return mRes;
	}

	public int getRes2() {
		return mRes2;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(hasSecond ? 1 : 0);
		dest.writeInt(mMin);
		dest.writeInt(mMax);
		dest.writeInt(mDef);
		dest.writeInt(mRes);
		dest.writeInt(mMin2);
		dest.writeInt(mMax2);
		dest.writeInt(mDef2);
		dest.writeInt(mRes2);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(current);
		dest.writeInt(current2);
	}

	/**
	 * Clamps value into min..max, then scales it. With min -10 and max 10, a value of 5 gives (5 +
	 * 10) * 100 / 20 = 75 and a value of 40 gives 100. The cast truncates toward zero, and the
	 * method throws when min equals max.
	 */
	public static int asPercent(final FuncMaxMinDef param, final int value) {
		final float range = Math.abs(param.mMax - param.mMin);
		if (!(range > 0)) {
			throw new IllegalArgumentException("unexpected range,min=" + param.mMin + ",max=" + param.mMax);
		}
		return (int)((Math.max(param.mMin, Math.min(value, param.mMax)) - param.mMin) * 100.0f / range);
	}

	public static int asPercent2(final FuncMaxMinDef param, final int value) {
		if (!param.hasSecond) {
			return asPercent(param, value);
		}
		final float range = Math.abs(param.mMax2 - param.mMin2);
		if (!(range > 0)) {
			throw new IllegalArgumentException("unexpected range,min=" + param.mMin2 + ",max=" + param.mMax2);
		}
		return (int)((Math.max(param.mMin2, Math.min(value, param.mMax2)) - param.mMin2) * 100.0f / range);
	}

	/**
	 * Clamps percent to 0..100 and truncates. With a range of 0 to 255, 50 percent gives 127, but
	 * asPercent of 127 gives 49, so a round trip can drift by one step.
	 */
	public static int fromPercent(final FuncMaxMinDef param, final int percent) {
		final float range = Math.abs(param.mMax - param.mMin);
		if (!(range > 0)) {
			throw new IllegalArgumentException("unexpected range,min=" + param.mMin + ",max=" + param.mMax);
		}
		return (int)(Math.max(0, Math.min(percent, 100)) / 100.0f * range) + param.mMin;
	}

	/**
	 * Unlike asPercent2, this does not use the first range as a fallback. When both second limits
	 * are zero, as the non-Parcel constructors leave them when hasSecond is false, it throws.
	 */
	public static int fromPercent2(final FuncMaxMinDef param, final int percent) {
		final float range = Math.abs(param.mMax2 - param.mMin2);
		if (!(range > 0)) {
			throw new IllegalArgumentException("unexpected range,min=" + param.mMin2 + ",max=" + param.mMax2);
		}
		return (int)(Math.max(0, Math.min(percent, 100)) / 100.0f * range) + param.mMin2;
	}

	/**
	 * Android uses this to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<FuncMaxMinDef> CREATOR
		= new Parcelable.Creator<FuncMaxMinDef>() {
		@Override
		public FuncMaxMinDef createFromParcel(final Parcel in) {
			return new FuncMaxMinDef(in);
		}

		@Override
		public FuncMaxMinDef[] newArray(final int size) {
			return new FuncMaxMinDef[size];
		}
	};
}
