// Stand-in for the host platform's remoting API. On a single node the host routes each interface
// so marked to the local bean named beanName.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {
	String beanName();

	NodeFilter nodeType() default NodeFilter.Runtime;

	MessageType destinationType();

	boolean async();
}
