/*
 * Collects the lower and upper bounds as text and builds a Range. A bound that is never set stays
 * null and is left out of the clause.
 */
package com.pb.spectrum.component.api.persistence.index.search;

/**
 * Builds a {@link Range}.
 */
public class RangeBuilder {
	private String gte;
	private String lte;

	public static RangeBuilder builder() {
		return new RangeBuilder();
	}

	public RangeBuilder gte(String lowerBound) {
		gte = lowerBound;
		return this;
	}

	public RangeBuilder lte(String upperBound) {
		lte = upperBound;
		return this;
	}

	public Range build() {
		return new Range(gte, lte);
	}
}
