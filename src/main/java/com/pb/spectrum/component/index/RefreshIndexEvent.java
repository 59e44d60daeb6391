package com.pb.spectrum.component.index;

/**
 * <p/>
 * RefreshIndexEvent will be fired to trigger optimize index at runtime time
 * 
 */
public class RefreshIndexEvent extends IndexEvent {
	/**
	 * Sets RefreshIndexEvent with the default indexName.
	 */
	public RefreshIndexEvent() {
		// Relies on IndexEvent's no-argument constructor for the index name.
		super();
	}

	/**
	 * Creates RefreshIndexEvent with the given indexName.
	 * 
	 * @param indexName
	 *            name of the index
	 */
	public RefreshIndexEvent(String indexName) {
		// Names the index that should be optimized at runtime.
		super(indexName);
	}
}
