package com.pb.spectrum.component.index;

/**
 * This is the factory class for IndexBuilder.
 *
 */
public abstract class IndexBuilderFactory{
}
