package com.pb.spectrum.component.index.search.impl.es;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.BoolQueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Filter;
import com.pb.spectrum.component.api.persistence.index.search.Query;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Range;
import com.pb.spectrum.component.api.persistence.index.search.RangeBuilder;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConstants;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.FuzzySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.MultipleWildCardSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ProximitySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.SingleWildcardSearchQuery;
import com.pb.spectrum.component.index.search.impl.lucene.TermBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;

/**
 * Builds Elasticsearch-style query maps of the form field name to properties, one public method
 * per simple search type.
 */
@SuppressWarnings("nls")
public class ESSimpleQueryBuilder {

	private TermBuilder termBuilder;
	private IndexMetadata indexMetaData;

	/**
	 * The returnMatchCount argument is accepted but never stored.
	 */
	public ESSimpleQueryBuilder(final TermBuilder termBuilder,
			final boolean returnMatchCount,
			final IndexMetadata indexMetaData)
	{
		this.termBuilder = termBuilder;
		this.indexMetaData = indexMetaData;
	}

	/**
	 * Generic method for creating the match query with fuziness
	 * 
	 * @param searchQuery
	 *            - Abstract search query
	 * @param fieldValue
	 *            - Query filed value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
	public Query buildFuzzyQuery(final AbstractSimpleSearchQuery searchQuery, final String fieldValue)
			throws SearcherException
	{
		Map matchQueryMap = new HashMap<String, Object>();
		Map matchQueryProperties = new HashMap<String, Object>();
		matchQueryProperties.put("boost", searchQuery.getBoost());
		matchQueryProperties.put("query", fieldValue);
		// The properties map is put into the outer map before fuzziness is added, so the later put
		// still lands in the built query.
		matchQueryMap.put(searchQuery.getIndexFieldName(),matchQueryProperties);

		// Only 0, 1 and 2 pass through as fuzziness; any other max edits value falls back to 0, an
		// exact match.
		if (((FuzzySearchQuery) searchQuery).getMaxEdits() == 1)
			matchQueryProperties.put("fuzziness", 1);
		else if (((FuzzySearchQuery) searchQuery).getMaxEdits() == 2)
			matchQueryProperties.put("fuzziness", 2);
		else if (((FuzzySearchQuery) searchQuery).getMaxEdits() == 0)
			matchQueryProperties.put("fuzziness", 0);
		else // default case
			matchQueryProperties.put("fuzziness", 0);
		
		return QueryBuilder.builder().match(matchQueryMap).build();
	}

	/**
	 * Generic method for creating the numeric range query.
	 * 
	 * @param searchQuery
	 *            - Abstract search query
	 * @param lowerBound
	 *            - Lower limit for the value
	 * @param upperBound
	 *            - Upper limit for the value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
	public Query buildNumericRangeQuery(final AbstractSimpleSearchQuery searchQuery,
			final String lowerBound,
			final String upperBound)
			throws SearcherException
	{
		Map numericRangeQueryMap = new HashMap<String ,Range>();
		// Both bounds are inclusive and passed as strings as given.
		Range range = RangeBuilder.builder().gte(lowerBound).lte(upperBound).build();
		numericRangeQueryMap.put(searchQuery.getIndexFieldName(),range);
		return QueryBuilder.builder().ranges(numericRangeQueryMap).build();
	}
	/**
	 * Generic method for creating the numeric term query; for a blank field
	 * value a query matching documents without the field is created
	 * 
	 * @param searchQuery
	 *            - Abstract search query
	 * @param fieldValue
	 *            - Numeric query field value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
	public Query buildNumericTermQuery(final AbstractSimpleSearchQuery searchQuery, final String fieldValue)
            throws SearcherException {
		Map numericQueryMap = new HashMap<String, Object>();
		Map numericTermQueryProperties = new HashMap<String ,Object>();
		Query numericTermQuery = null;
		numericTermQueryProperties.put("boost", searchQuery.getBoost());
		numericQueryMap.put(searchQuery.getIndexFieldName(), numericTermQueryProperties);
		// A blank value gives no term query; instead it matches every document where the field
		// does not exist.
		if (!StringUtil.isBlank(fieldValue)) {
			numericTermQueryProperties.put("value", fieldValue);
			numericTermQuery = QueryBuilder.builder().term(numericQueryMap).build();
		}
		else {
			List<Query> matchAllQueryList = new ArrayList<Query>();
			Query matchAllQuery = QueryBuilder.builder().matchAll(new HashMap<>()).build();
			matchAllQueryList.add(matchAllQuery);
			
			Map<String ,Object> missingMap = new HashMap<String ,Object>();
			missingMap.put("field", searchQuery.getIndexFieldName());
			Query query = QueryBuilder.builder().exists(missingMap).build();
			List<Query> queryList = new ArrayList<Query>();
			queryList.add(query);
 
			// The must-not-exists clause sits in the filter, so it narrows results without
			// affecting scoring, while match all supplies the scored part.
			BoolQuery mustNotExistQuery = BoolQueryBuilder.builder().mustNot(queryList).build();
			Filter filter = new Filter(mustNotExistQuery , null);
 
			BoolQuery boolQuery = BoolQueryBuilder.builder().must(matchAllQueryList).filter(filter).build();
			
			numericTermQuery = QueryBuilder.builder().boolQuery(boolQuery).build();

		}
		return numericTermQuery;
	}

	/**
	 * Generic method for creating the wildCardQuery
	 * 
	 * @param searchQuery
	 *            - Abstract search query
	 * @param fieldValue
	 *            - Wild card query field value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
	public Query buildWildCardQuery(final AbstractSimpleSearchQuery searchQuery, final String fieldValue)
            throws SearcherException {
		Map wildcardQueryMap = new HashMap<String, Object>();
		Map wildcardQueryProperties = new HashMap<String, Object>();
		wildcardQueryProperties.put("boost", searchQuery.getBoost());
		wildcardQueryMap.put(searchQuery.getIndexFieldName(), wildcardQueryProperties);
		// Assumes the term builder returns at least one term; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		final List<Term> termList = termBuilder.buildTerm(searchQuery.getIndexFieldName(), fieldValue);
		switch (searchQuery.getQueryType()) {
		case "wildcard":
			StringBuilder searchString = new StringBuilder(termList.get(0).text());
			SingleWildcardSearchQuery wildCardSearchQuery = (SingleWildcardSearchQuery) searchQuery;
			// A position past the end of the term is clamped so the wildcard is appended, e.g.
			// position 9 on "abc" inserts at 3.
			int position = searchString.length() > wildCardSearchQuery.getPosition() ?
												wildCardSearchQuery.getPosition() : searchString.length();
			searchString.insert(position, wildCardSearchQuery.getWildcardChar());
			wildcardQueryProperties.put("wildcard", searchString.toString());
			break;
		case "Pattern":
			// Only the first term is used; further terms from the field value are ignored.
			searchString = new StringBuilder(searchAndInsertWildCard(termList.get(0).text(), 
					((MultipleWildCardSearchQuery) searchQuery).getPattern()));
			wildcardQueryProperties.put("wildcard", searchString.toString());
			break;
		default:
		    throw new SearcherException("Unknown wildcard search type");
		}
		return QueryBuilder.builder().wildcard(wildcardQueryMap).build();
	}

	/**
	 * Generic method for creating the term query; for a single term its text
	 * is used as the value, otherwise the raw field value
	 * 
	 * @param searchQuery
	 *            - Abstract term query
	 * @param fieldValue
	 *            - Term query field value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
	public Query buildTermQuery(final AbstractSimpleSearchQuery searchQuery,
			final String fieldValue) throws SearcherException
	{
		final List<Term> termList = termBuilder.buildTerm(searchQuery.getIndexFieldName(), fieldValue);
        Map termQueryMap = new HashMap<String, Object>();
        Query termQuery = null;
        Map termQueryProperties = new HashMap<String, Object>();
				
		termQueryProperties.put("boost", searchQuery.getBoost());
		termQueryMap.put(searchQuery.getIndexFieldName(), termQueryProperties);
		// A single analysed term is queried by its term text; several terms (or none) fall back to
		// the raw field value as one term.
		if (termList.size() == 1) {
		    termQueryProperties.put("value", termList.get(0).text());
			termQuery = QueryBuilder.builder().term(termQueryMap).build();
		} else {
			termQueryProperties.put("value", fieldValue);
			termQuery = QueryBuilder.builder().term(termQueryMap).build();
		}
		
		return termQuery;
	}

    /**
     * Generic method for creating the contains query
     * 
     * @param searchQuery
     *            - Abstract simple search query
     * @param fieldValue
     *            - Contains query field value
     * @return - Query
     * @throws SearcherException
     *             - Searcher exception
     */
    public Query buildContainsQuery(final AbstractSimpleSearchQuery searchQuery, final String fieldValue)
            throws SearcherException
    {
        final List<Term> termList = termBuilder.buildTerm(searchQuery.getIndexFieldName(), fieldValue);
        Query containsTermQuery = null;
		List<Query> mustQueryList = new ArrayList<Query>();
		List<Query> mustNotQueryList = new ArrayList<Query>();
		List<Query> shouldQueryList = new ArrayList<Query>();
		BoolQuery boolQuery = null;
		// Each term becomes its own term query; the query type decides whether it goes to should
		// (any), must not (none) or must (all, the default).
		for (Term term : termList) {
			Map containsTermQueryProperties = new HashMap<String, Object>();
			Map containsTermQueryMap = new HashMap<String, Object>();
			containsTermQueryProperties.put("boost", searchQuery.getBoost());
			containsTermQueryProperties.put("value", term.text());
			containsTermQueryMap.put(searchQuery.getIndexFieldName(), containsTermQueryProperties);
			containsTermQuery = QueryBuilder.builder().term(containsTermQueryMap).build();
			if (searchQuery.getQueryType().equals("Contains Any")) {
				shouldQueryList.add(containsTermQuery);
			} else if (searchQuery.getQueryType().equals("Contains None")) {
				mustNotQueryList.add(containsTermQuery);
			} else {
				mustQueryList.add(containsTermQuery);
			}
		}
        // Empty clause lists are left out so the bool query carries only populated clauses; with
        // no terms at all the bool query is empty.
        BoolQueryBuilder boolQueryBuilder = BoolQueryBuilder.builder();
		if (mustQueryList.size() > 0)
			boolQueryBuilder.must(mustQueryList);
        if (mustNotQueryList.size() > 0)
        	boolQueryBuilder.mustNot(mustNotQueryList);
        if (shouldQueryList.size() > 0)
        	boolQueryBuilder.should(shouldQueryList);
		boolQuery = boolQueryBuilder.build();
		return QueryBuilder.builder().boolQuery(boolQuery).build();
    }

	/**
	 * Generic method for creating the default contains query: a term query
	 * for a single term, otherwise a match phrase query
	 * 
	 * @param simpleSearchQuery
	 *            - Abstract query
	 * @param fieldValue
	 *            - Query field value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
    public Query buildContainsDefaultQuery(final AbstractSimpleSearchQuery simpleSearchQuery,
			final String fieldValue) throws SearcherException
	{
        Map matchOrTermQueryMap = new HashMap<String, Object>();
        Query matchTermQuery;
        final List<Term> termList = termBuilder.buildTerm(simpleSearchQuery.getIndexFieldName(), fieldValue);
        Map matchOrTermQueryProperties = new HashMap<String, Object>();
        matchOrTermQueryProperties.put("boost", simpleSearchQuery.getBoost());
        matchOrTermQueryMap.put(simpleSearchQuery.getIndexFieldName(), matchOrTermQueryProperties);
		// A blank value or one that splits into several terms goes to a match phrase query, which
		// analyses the raw value itself.
		if (!StringUtil.isBlank(fieldValue) && (termList.size() == 1)) {
		    matchOrTermQueryProperties.put("value", termList.get(0).text());
		    matchTermQuery = QueryBuilder.builder().term(matchOrTermQueryMap).build();
		} else {
			matchOrTermQueryProperties.put("query", fieldValue);
		    matchTermQuery = QueryBuilder.builder().matchPhrase(matchOrTermQueryMap).build();
		}
        return matchTermQuery;
	}

	/**
	 * Generic method for creating the proximity query
	 * 
	 * @param searchQuery
	 *            - Abstract simple search query
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
    public Query buildProximityQuery(final AbstractSimpleSearchQuery searchQuery, final String firstField,
            final String secondField) throws SearcherException
	{
        Map proximityQueryMap = new HashMap<String, Object>();
        Map proximityQueryProperties = new HashMap<String, Object>();
        final List<Term> firstTermList = termBuilder.buildTerm(searchQuery.getIndexFieldName(), firstField);
        final List<Term> secondTermList = termBuilder.buildTerm(searchQuery.getIndexFieldName(), secondField);
        // Only the first term of each field value is used, joined by a space into a two-word
        // phrase; slop sets how far apart they may be.
        proximityQueryProperties.put("query", firstTermList.get(0).text() + " " + secondTermList.get(0).text());
        proximityQueryProperties.put("boost", searchQuery.getBoost());
        proximityQueryProperties.put("slop", ((ProximitySearchQuery) searchQuery).getSlop());
        proximityQueryMap.put(searchQuery.getIndexFieldName(), proximityQueryProperties);
        return QueryBuilder.builder().matchPhrase(proximityQueryMap).build();
	}

	/**
	 * Generic method for creating the match phrase prefix query, using the
	 * keyword analyzer if the field analyser is keyword
	 * 
	 * @param searchQuery
	 *            - Abstract simple search query
	 * @param fieldValue
	 *            - Span query field value
	 * @return - Query
	 * @throws SearcherException
	 *             - Searcher exception
	 */
	public Query buildSpanQuery(final AbstractSimpleSearchQuery searchQuery, final String fieldValue)
            throws SearcherException {
		Map matchPhrasePrefixQueryMap = new HashMap<String, Object>();
		Map matchPhrasePrefixQueryProperties = new HashMap<String, Object>();
		matchPhrasePrefixQueryProperties.put("boost", searchQuery.getBoost());
		matchPhrasePrefixQueryProperties.put("query", fieldValue);
        // Without index metadata, or when no field matches, the field's own search analyzer is
        // left in place.
        if (indexMetaData != null) {
            List<IndexField> indexFields = indexMetaData.getIndexFields();
            for (IndexField indexField : indexFields) {
                if (searchQuery.getIndexFieldName().equals(indexField.getIndexFieldName())) {
                    // Assumes every matching field has a non-null analyzer name; the comparison is
                    // case sensitive.
                    if (indexField.getFieldanalyzer().equals("Keyword")) {
                        matchPhrasePrefixQueryProperties.put("analyzer", "keyword");
                        break;
                    }
                }
            }
        }
		matchPhrasePrefixQueryMap.put(searchQuery.getIndexFieldName(), matchPhrasePrefixQueryProperties);
		return QueryBuilder.builder().matchPhrasePrefix(matchPhrasePrefixQueryMap).build();
	}

	/**
	 * Generic method for searching the '*' and '?' in the given input string
	 * and based on that question and wildChar index will be increased.
	 * 
	 * @param targetString
	 *            - Target string
	 * @param pattern
	 *            - Given input parttrn
	 * @return - Modified target string
	 */
	private String searchAndInsertWildCard(final String targetString, final String pattern)
	{
		final char[] charArray = pattern.toCharArray();
		final StringBuilder updatedString = new StringBuilder(targetString);
		int length = targetString.length();

		// Position i in the pattern maps to position i in the growing result, so each inserted
		// wildcard shifts later term characters right; the bound grows with each insert.
		for (int i = 0; i < charArray.length && i < (length + 1); i++) {
			// Example: term "abc" with pattern "a*c" gives "a*bc", since only wildcard characters
			// are copied and other pattern characters are ignored.
			if (charArray[i] == SearchConstants.WILDCARD_ANY || charArray[i] == SearchConstants.WILDCARD_SINGLE_CHAR) {
				updatedString.insert(i, charArray[i]);
				length++;
			}
		}
		return updatedString.toString();
	}
}
