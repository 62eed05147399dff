package input;

/**
 * Stand-in for the UI library's key action of a menu item; callers only count them.
 */
public class KeyAction {
}
