/*
 * Empty holder: final with only a private constructor, so it cannot be instantiated or extended.
 */
package app.util;

public final class AppUtil {

    private AppUtil() {
    }
}
