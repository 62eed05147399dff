package permissions;

/**
 * The camera plugin's permission helper. The app only creates it.
 */
public final class PermissionManager {
}
