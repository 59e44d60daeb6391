/*
 * Declares the operations one index engine exposes over Lucene: writing documents addressed by a
 * Term, counting and searching with a Query, segment optimization, commits, rollback and disposal.
 * Write methods come in WithoutCommit and WithCommit forms, so callers can group several changes
 * before calling one of the commitDocuments overloads.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.component.index.search.SearcherException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;

/**
 * This manages the Indexing operations.
 * 
 *
 */
public interface IndexEngineInstance {

	/**
	 * This will add the documents without commit
	 */
	public abstract void indexDocWithoutCommit(Document doc)throws IndexerException;

	/**
	 * Takes a Term alongside the replacement Document, so the target is found by term rather than
	 * by document number.
	 */
	public abstract void reIndexDocWithoutCommit(Term pkTerm, Document doc)
	throws IndexerException;

	public abstract void unIndexDocWithoutCommit(Term pkTerm)
	throws IndexerException;

	public void unIndexDocWithCommit(Term pkTerm) throws IndexerException;

	public void truncate() throws IndexerException;

	/**
	 * This will return count
	 */
	public long count(Query query);

	/**
	 * This will return list of documents found for the specified query
	 */
	public List<Document> search(Query query, Set<SortField> sortFields,
			int maxHits, boolean isReturnMatchCount, int startIndex)
	throws SearcherException, IndexerException;

	public abstract void optimize(int maxNumSegments) throws IndexerException;

	public abstract void commitDocuments() throws IndexerException;

	public abstract void commitDocuments(ArrayList pkValuesList,
			String objectName) throws IndexerException;

	public void commitDocuments(ArrayList<Term> termsList,
			ArrayList<Document> docList, String operation)
	throws IndexerException;

	/**
	 * Like close and optimizeAndCommit, this declares no IndexerException, so implementations
	 * cannot pass checked failures from it to callers.
	 */
	public abstract void rollback();

	public abstract void disposeAnddelete() throws IndexerException;

	public abstract void disposeEngineInstance() throws IndexerException;

	public abstract void reIndexDocWithCommit(Term pkTerm, Document doc)
	throws IndexerException;

	public abstract void close();

	/**
	 * Returns an int, unlike count(Query), which returns a long.
	 */
	public abstract int getDocCount();

	public abstract void optimizeAndCommit();
}
