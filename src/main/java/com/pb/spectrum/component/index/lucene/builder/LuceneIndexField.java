/*
 * Pairs an IndexField with a Lucene FieldType that is tokenized when the field is analyzed and
 * stored when it is stored; the builder reads this type and sets numeric types on it.
 */
package com.pb.spectrum.component.index.lucene.builder;

import com.pb.spectrum.component.index.IndexField;

import org.apache.lucene.document.FieldType;

public class LuceneIndexField extends IndexField {
	private FieldType fieldType;
	
	public LuceneIndexField(IndexField indexField) 
	{
		super(indexField);
		fieldType = new FieldType();

		if (indexField.isAnalyzed())
			fieldType.setTokenized(true);
		else
			fieldType.setTokenized(false);
		 fieldType.setStored(indexField.isStored());
	}

	public FieldType getFieldType() {
		return fieldType;
	}
}
