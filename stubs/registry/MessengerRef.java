package registry;

/**
 * Stand-in for the engine's messenger registry handle, which the engine passes to plugins; the app
 * only hands it on.
 */
public final class MessengerRef {
}
