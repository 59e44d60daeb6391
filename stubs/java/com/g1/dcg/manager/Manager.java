// Stand-in for the host platform's marker of a bean the host publishes (REST @Path, SOAP @WebService).
package com.g1.dcg.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Manager {
}
