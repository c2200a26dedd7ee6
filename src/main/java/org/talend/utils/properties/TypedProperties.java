/*
 * Extends Properties with lookups that convert the text value to a boolean or a list, returning a
 * caller's default when the key is absent.
 */
package org.talend.utils.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Properties with typed getters. The getters taking a class look up the key prefixed with the class name and a dot.
 */
public class TypedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getProperty(key);
        // The value is trimmed before parsing, so " true " gives true. Any text other than true in
        // any case, "yes" included, gives false rather than the default.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public boolean getBooleanValue(Class<?> clazz, String key, boolean defaultValue) {
        return getBooleanValue(clazz.getName() + "." + key, defaultValue);
    }

    /**
     * @return the comma-separated items of the value, each trimmed, or the default when the key is absent.
     */
    public List<String> getValuesWithoutWarning(Class<?> clazz, String key, List<String> defaultValues) {
        // Only the class-prefixed key is consulted, with no fallback to the bare key.
        String value = getProperty(clazz.getName() + "." + key);
        if (value == null) {
            // Returns the caller's own list object, not a copy.
            return defaultValues;
        }
        List<String> values = new ArrayList<String>();
        // String.split drops trailing empty items but keeps inner ones, so "a,,b" yields "a", "",
        // "b" and "a,b," yields "a", "b". " /a ,/b" becomes "/a", "/b" after trimming.
        for (String item : value.split(",")) {
            values.add(item.trim());
        }
        return values;
    }
}
