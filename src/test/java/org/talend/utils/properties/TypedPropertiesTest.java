/*
 * Tests TypedProperties lookups under a class-name prefix, and PropertiesLoader reading the file
 * named by its system property.
 */
package org.talend.utils.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TypedPropertiesTest {

    @Test
    public void lookupsTakeTheClassNameAsPrefix() {
        TypedProperties props = new TypedProperties();
        // The bare key and the prefixed key hold opposite values, so each assertion shows which
        // one a lookup read.
        props.setProperty("java.lang.String.FLAG", " true ");
        props.setProperty("FLAG", "false");
        props.setProperty("java.lang.String.LIST", " /a ,/b,  c d ");
        List<String> none = Collections.emptyList();

        // " true " under the String prefix is read as true once trimmed.
        assertTrue(props.getBooleanValue(String.class, "FLAG", false));
        assertFalse(props.getBooleanValue("FLAG", true));
        // No key exists under the Integer prefix, so the default true is returned.
        assertTrue(props.getBooleanValue(Integer.class, "FLAG", true));
        // " /a ,/b,  c d " splits on commas only; spaces inside "c d" survive the trimming.
        assertEquals(Arrays.asList("/a", "/b", "c d"), props.getValuesWithoutWarning(String.class, "LIST", none));
        // assertSame checks that the very default list object comes back when the key is absent.
        assertSame(none, props.getValuesWithoutWarning(Integer.class, "LIST", none));
    }

    @Test
    public void loaderReadsTheNamedFileOrGivesEmptyProperties() throws Exception {
        File file = File.createTempFile("typed", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("java.lang.String.FLAG=true\n");
        }
        try {
            System.setProperty(PropertiesLoader.FILE_PROPERTY, file.getPath());
            assertTrue(PropertiesLoader.getProperties().getBooleanValue(String.class, "FLAG", false));
            // A path that does not exist makes the load fail, which gives empty properties rather
            // than an exception.
            System.setProperty(PropertiesLoader.FILE_PROPERTY, file.getPath() + ".missing");
            assertTrue(PropertiesLoader.getProperties().isEmpty());
            System.clearProperty(PropertiesLoader.FILE_PROPERTY);
            assertTrue(PropertiesLoader.getProperties().isEmpty());
        } finally {
            // The property is cleared even on failure, so later tests in the JVM do not load this
            // file.
            System.clearProperty(PropertiesLoader.FILE_PROPERTY);
        }
    }
}
