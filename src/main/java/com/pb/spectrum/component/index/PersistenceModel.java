/*
 * Integer codes for persistence models: in-memory 1, disk 2, hybrid 3.
 */
package com.pb.spectrum.component.index;

public class PersistenceModel {
	
	/*define persistence model*/
	public static int IN_MEMORY = 1;
	public static int DISK = 2;
	public static int HYBRID = 3;
}
