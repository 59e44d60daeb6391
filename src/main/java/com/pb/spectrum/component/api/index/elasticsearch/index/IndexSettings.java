/*
 * Holds the shard and replica counts that Client.createIndex writes into the settings of a new
 * index; both are fixed at construction.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

/**
 * The shard and replica counts of a new index.
 */
public class IndexSettings {
	private final int numberOfShards;
	private final int numberOfReplicas;

	public IndexSettings(int numberOfShards, int numberOfReplicas) {
		this.numberOfShards = numberOfShards;
		this.numberOfReplicas = numberOfReplicas;
	}

	public int getNumberOfShards() {
		return numberOfShards;
	}

	public int getNumberOfReplicas() {
		return numberOfReplicas;
	}
}
