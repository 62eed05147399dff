package messaging;

/**
 * The shared permission state that every PublisherConfig refers to.
 */
public final class Permissions {
    public static final Permissions instance = new Permissions();

    /**
     * Private, so instance is the only state object.
     */
    private Permissions() {
    }
}
