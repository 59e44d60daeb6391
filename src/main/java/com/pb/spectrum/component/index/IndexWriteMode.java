/*
 * Enumerates index write modes, annotated for JAXB as the XML type IndexWriteMode.
 */
package com.pb.spectrum.component.index;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name="IndexWriteMode")
public enum IndexWriteMode {
	DELETE,
	APPEND,
	UPDATE_OR_APPEND,
	OVERWRITE;
	
	private IndexWriteMode(){}
}
