package compat;

import java.lang.reflect.Field;

/**
 * Stand-in for the UI library's view compat holder of a cached reflection field; callers only
 * read it (nothing caches one here, so it stays null).
 */
public final class ViewReflection {
	public static Field cachedField;
}
