/*
 * Checked exception for failures in reading or changing index configuration; each constructor only
 * forwards its message and cause to Exception.
 */
package com.pb.spectrum.component.index.configuration;

public class IndexConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;


	public IndexConfigurationException(){
		super();
	}
	
	public IndexConfigurationException(String message){
		super(message);
	}
	
	public IndexConfigurationException(Throwable cause){
		super(cause);
	}

	public IndexConfigurationException(String message, Throwable cause){
		super(message,cause);
	}
}
