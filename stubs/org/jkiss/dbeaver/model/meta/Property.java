// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

/**
 * Marks a getter as a property that the host shows or edits.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {

    int order() default Integer.MAX_VALUE;

    boolean viewable() default false;

    boolean required() default false;

    boolean hidden() default false;
}
