// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.registry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The extensions that loaded plug-ins declare: each plug-in jar ships META-INF/plugin-extensions.properties,
 * whose keys name an extension point and an id, and whose values name the implementing class.
 */
public class PluginRegistry {

    public static final String DECLARATIONS = "META-INF/plugin-extensions.properties";

    private static Map<String, String> extensions;

    /**
     * Declarations whose key starts with the prefix, keyed by the rest of the key.
     */
    public static synchronized Map<String, String> getExtensions(String prefix) {
        if (extensions == null) {
            extensions = new TreeMap<>();
            try {
                Enumeration<URL> resources = PluginRegistry.class.getClassLoader().getResources(DECLARATIONS);
                while (resources.hasMoreElements()) {
                    Properties properties = new Properties();
                    try (InputStream in = resources.nextElement().openStream()) {
                        properties.load(in);
                    }
                    properties.forEach((key, value) -> extensions.put(key.toString(), value.toString().trim()));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read plug-in declarations", e);
            }
        }
        Map<String, String> result = new TreeMap<>();
        extensions.forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), value);
            }
        });
        return result;
    }

    /**
     * A new instance of the class declared under the key, or null when nothing is declared.
     */
    public static <T> T createExtension(String key, Class<T> type) {
        String className = getExtensions(key).get("");
        if (className == null) {
            return null;
        }
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create extension " + key + " (" + className + ")", e);
        }
    }
}
