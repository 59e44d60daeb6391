/*
 * Checked exception for index metadata failures, such as listing, deleting or exporting indexes;
 * its constructors just forward message and cause to Exception.
 */
package com.pb.spectrum.component.index.configuration;

public class IndexMetadataException extends Exception {
	private static final long serialVersionUID = -5891471484606079700L;


	public IndexMetadataException(){
		super();
	}
	
	public IndexMetadataException(String message){
		super(message);
	}
	
	public IndexMetadataException(Throwable cause){
		super(cause);
	}

	public IndexMetadataException(String message, Throwable cause){
		super(message,cause);
	}
}
