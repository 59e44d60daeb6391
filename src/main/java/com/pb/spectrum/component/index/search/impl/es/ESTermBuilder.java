/*
 * Declares an empty class with no fields or methods and no state.
 */
package com.pb.spectrum.component.index.search.impl.es;

@SuppressWarnings("nls")
public class ESTermBuilder {
}
