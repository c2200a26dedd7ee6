/*
 * Builds a fresh TypedProperties on every call from the file named by a system property, so each
 * caller sees the file as it is at that moment. If the property is absent, or the file cannot be
 * opened or read, the result is empty properties; only the read failure is logged.
 */
package org.talend.utils.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Loads the properties file named by the system property {@value #FILE_PROPERTY}.
 */
public class PropertiesLoader {

    public static final String FILE_PROPERTY = "org.talend.utils.properties.file";

    private static Logger log = Logger.getLogger(PropertiesLoader.class);

    /**
     * @return the properties of the file, or empty properties when no file is named or it cannot be read.
     */
    public static TypedProperties getProperties() {
        TypedProperties props = new TypedProperties();
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            return props;
        }
        // Try-with-resources closes the stream whether load succeeds or throws.
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // The error is logged and swallowed, so callers cannot tell an unreadable file from an
            // empty one.
            log.error("Could not read the properties file " + file + ": " + e.getLocalizedMessage());
        }
        return props;
    }
}
