package scroll;

/**
 * Stand-in for the UI library's auto-scroll ramp: a coefficient that rises from 0 to 0.5 after
 * startTime and, once a stop is requested at stopTime, goes on from stopValue to 1.
 */
public class ScrollRamp {
	public int rampUpDuration;
	public int rampDownDuration;
	public long startTime;
	/** -1 while no stop has been requested. */
	public long stopTime = -1L;
	/** Time of the last scroll step; 0 until start values are set. */
	public long deltaTime;
	public float stopValue;
	/** Scroll speed in pixels per millisecond at full ramp; its sign is the direction. */
	public float targetVelocity;

	public ScrollRamp(int rampUpDuration, int rampDownDuration) {
		this.rampUpDuration = rampUpDuration;
		this.rampDownDuration = rampDownDuration;
	}

	public float valueAt(long time) {
		if (time < startTime) {
			return 0f;
		}
		if (stopTime < 0 || time < stopTime) {
			return 0.5f * Math.min(1f, (time - startTime) / (float) rampUpDuration);
		}
		return stopValue + (1f - stopValue) * Math.min(1f, (time - stopTime) / (float) rampDownDuration);
	}
}
