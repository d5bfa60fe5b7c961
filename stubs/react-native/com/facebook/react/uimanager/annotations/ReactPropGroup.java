/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. Marks a view manager setter for several props: it is called as
 * setter(view, index of the prop's name in names, value).
 */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactPropGroup {

    /**
     * Unlike React Native's, no defaultInt, defaultFloat or defaultDouble elements follow.
     */
    String[] names();

    String customType() default "";
}
