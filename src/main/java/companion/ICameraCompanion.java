package companion;

/**
 * Companion object of com.serenegiant.camera.ICamera; holds nothing but its single instance.
 */
public final class ICameraCompanion {
	public static final ICameraCompanion INSTANCE = new ICameraCompanion();

	/**
	 * Private, so INSTANCE is the only one.
	 */
	private ICameraCompanion() {
	}
}
