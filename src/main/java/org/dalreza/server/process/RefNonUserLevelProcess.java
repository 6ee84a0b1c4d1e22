/*
 * Marker annotation for types, kept at runtime so it can be read by reflection. It declares no
 * elements.
 */
package org.dalreza.server.process;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RefNonUserLevelProcess {

}
