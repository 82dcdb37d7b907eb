/*
 * Exposes DEFAULT, which a static initializer sets to 0.
 */
package util;

import java.util.regex.Pattern;

public abstract class PlaceholderPattern {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
        Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
    }
}
