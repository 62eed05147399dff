package annotation;

/**
 * Marks a class or member that is kept under its name, because native code or reflection reaches it.
 */
public @interface Guarded {
}
