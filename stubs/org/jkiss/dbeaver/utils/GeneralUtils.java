// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtils {

    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    public interface IVariableResolver {
        String get(String name);
    }

    /**
     * Replaces each ${name} with the resolver's value; a variable the resolver does not know stays as it is.
     */
    public static String replaceVariables(String string, IVariableResolver resolver) {
        Matcher matcher = VARIABLE_PATTERN.matcher(string);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = resolver.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
