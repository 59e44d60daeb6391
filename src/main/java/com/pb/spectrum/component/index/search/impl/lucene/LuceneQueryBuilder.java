/*
 * Turns a search configuration and one input record into a Lucene query. When the top level holds
 * exactly one SimpleSearchQuery, buildDefaultQuery parses the input value across all of that
 * query's indexed fields as SHOULD clauses. Any other configuration is walked recursively by
 * buildComplexSearchQuery, which maps each node's operator to a clause occurrence and hands leaf
 * queries to LuceneSimpleQueryBuilder by query type. Groups made only of MUST_NOT clauses are
 * either merged into their parent or given a MatchAllDocsQuery MUST clause, since Lucene matches
 * nothing for a boolean query whose clauses are all MUST_NOT. A complex configuration whose inputs
 * yield no clauses raises SearcherException.
 */
package com.pb.spectrum.component.index.search.impl.lucene;

import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ProximitySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.RangeSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.SimpleSearchQuery;
import com.pb.spectrum.component.index.search.impl.SearchUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

public class LuceneQueryBuilder {
	private SearchConfiguration searchConfiguration;
	private LuceneSimpleQueryBuilder luceneSimpleQueryBuilder;

	/**
	 * Creates the query builder
	 * 
	 * @param searchConfiguration
	 *            the search configuration
	 * @param indexMetaData
	 *            the index metadata
	 * @param termBuilder
	 *            the term builder to use for terms
	 */
	public LuceneQueryBuilder(SearchConfiguration searchConfiguration, IndexMetadata indexMetaData, TermBuilder termBuilder) {
		this.searchConfiguration = searchConfiguration;

		// The ignore-extra-terms setting and index metadata are fixed here for every leaf query
		// this builder creates.
		this.luceneSimpleQueryBuilder = new LuceneSimpleQueryBuilder(termBuilder, searchConfiguration.isIgnoreExtraTerms(),indexMetaData);
	}

	/**
	 * creates the lucene query to execute given the data map. The search type
	 * in the configuration drives the creation of the query.
	 * 
	 * @param dataMap
	 *            the input data map
	 * @return the lucene query to execute
	 */
	public Query buildQuery(Map dataMap,boolean flagForDefault) throws SearcherException {
		// the simple search is treated slightly differently than other search
		// criteria - so check for that condition and build accordingly
		if ((searchConfiguration.getSearchQuery().getSearchQueries().size() == 1) && (searchConfiguration.getSearchQuery().getSearchQueries().get(0) instanceof SimpleSearchQuery)) {
			Query luceneQuery = null;
			AbstractSimpleSearchQuery abstractSimpleSearchQuery = (SimpleSearchQuery)searchConfiguration.getSearchQuery().getSearchQueries().get(0);
			// A single simple query whose type is not "Simple" yields a null query, which the
			// searcher treats as no search and answers with an empty result.
			if(abstractSimpleSearchQuery.getQueryType().equalsIgnoreCase("Simple")) {
				SimpleSearchQuery simpleSearchQuery = (SimpleSearchQuery)abstractSimpleSearchQuery;
				// build the simple query
				luceneQuery = buildDefaultQuery(simpleSearchQuery, dataMap, flagForDefault);
			}
			return luceneQuery;
		} else {
			// handle the more complex search criteria
			// build the query
			BooleanQuery luceneQuery = buildComplexSearchQuery(searchConfiguration.getSearchQuery(), dataMap);
			if (luceneQuery != null) {
				// An all-NOT top-level query, e.g. only "NOT city = X", gets a MatchAllDocsQuery
				// MUST clause, so it returns every document except the excluded ones.
				boolean isOnlyNotQuery = true;
				for (BooleanClause clause : luceneQuery.getClauses()) {
					if (!clause.getOccur().equals(BooleanClause.Occur.MUST_NOT)) {
						isOnlyNotQuery = false;
					}	
				}
				if (isOnlyNotQuery) {
					// With no parent, updateNOTQueries adds the match-all clause to this same
					// query and returns it, so the cast holds.
					luceneQuery = (BooleanQuery) updateNOTQueries(luceneQuery, null);
				}			
			} else {
				throw new SearcherException("Invalid search criteria. None of the mapped fields has any data.");
			}
			return luceneQuery;
		}
	}

	/**
	 * build the complex search query
	 * @param complexSearchQuery
	 *            the complex search query
	 * @param dataMap
	 *            the data map containing all the input data fields
	 * @return
	 *            the complex query built
	 */
	private BooleanQuery buildComplexSearchQuery(ComplexSearchQuery complexSearchQuery, Map dataMap) throws SearcherException {
		Query luceneQuery;
		// Each node builds its own BooleanQuery; leaf Contains queries and nested all-NOT groups
		// may add clauses straight into it instead of being added below.
		BooleanQuery query = new BooleanQuery();
		// get the search condition between sub queries
		BooleanClause.Occur booleanCondition = getBooleanOperator(complexSearchQuery);

		if (complexSearchQuery.getSearchQueries().size() > 0) {
			for (AbstractSearchQuery searchQuery : complexSearchQuery.getSearchQueries()) {
				luceneQuery = null;
				if (searchQuery instanceof AbstractSimpleSearchQuery) {
					try {
						// query to be built
						luceneQuery = buildSimpleSearchQuery((AbstractSimpleSearchQuery) searchQuery, dataMap,query);
					} catch (SearcherException e) {			
						// Leaf errors are rethrown with the name of the enclosing complex query so
						// the failing group can be identified.
						throw new SearcherException("Error building search query \"" + complexSearchQuery.getQueryName() + "\" Description : " + e.getMessage(),e);
					}
				} else if (searchQuery instanceof ComplexSearchQuery) {
					// complex query
					BooleanQuery complexQuery = buildComplexSearchQuery((ComplexSearchQuery) searchQuery, dataMap);
					if (complexQuery != null) {
						boolean isOnlyNotQuery = true;
						for (BooleanClause clause : complexQuery.getClauses()) {
							if (!clause.getOccur().equals(BooleanClause.Occur.MUST_NOT)) {
								isOnlyNotQuery = false;
							}	
						}
						// A nested all-NOT group has its clauses copied into this query with their
						// own MUST_NOT occurrence and yields null, so nothing more is added; a
						// one-clause group is unwrapped; anything else is added under this node's
						// operator.
						luceneQuery = updateBooleanQuery(complexQuery, query, isOnlyNotQuery);
					}

				}
				if (luceneQuery != null) {
					query.add(luceneQuery, booleanCondition);
				}
			}
		}
		// Null when no clause was added, e.g. every mapped input is missing and blanks are
		// ignored.
		return query.getClauses().length > 0 ? query : null;
	}

	private BooleanClause.Occur getBooleanOperator(ComplexSearchQuery searchCondition) {
		BooleanClause.Occur booleanCondition;
		// Matching is case-insensitive; "AND" and any unrecognised operator both mean MUST.
		switch (searchCondition.getOperator().toUpperCase()) {

		case "OR":
			booleanCondition = BooleanClause.Occur.SHOULD;
			break;
		case "NOT":
			booleanCondition = BooleanClause.Occur.MUST_NOT;
			break;
		case "AND":
		default:
			booleanCondition = BooleanClause.Occur.MUST;
		}
		return booleanCondition;
	}

	/**
	 * build simple search query given the data map
	 * @param searchQuery
	 *            the search query
	 * @param dataMap
	 *            the data map
	 * @return
	 *           lucene search query built
	 */
	private Query buildSimpleSearchQuery(AbstractSimpleSearchQuery searchQuery, Map dataMap, BooleanQuery parentQuery) throws SearcherException {
		Query luceneQuery = null;
		// check if input fields are available in the data map else set it to blank unless blanks are ignored
		String fieldValue = SearchUtil.getFieldValueFromDataMap(searchQuery.getFirstSearchField(), dataMap);
		// A missing input becomes an empty string unless blanks are ignored, in which case this
		// leaf contributes no query.
		if ((fieldValue == null) && (!searchQuery.isIgnoreBlanks())) {
			fieldValue = "";
		}
		if (fieldValue != null) {
			// Type names are matched exactly, including case; an unrecognised type falls through
			// to a plain term query.
			switch (searchQuery.getQueryType()) {
			case "Fuzzy":
				luceneQuery = luceneSimpleQueryBuilder.buildFuzzyQuery(searchQuery, fieldValue);
				break;
			case "Proximity":
				// check if second search field is available in the data map
				String value = SearchUtil.getFieldValueFromDataMap(((ProximitySearchQuery) searchQuery).getSecondSearchField(), dataMap);
				// A proximity leaf is skipped when the second field has no value, whatever the
				// ignore-blanks setting.
				if (value != null) {
					luceneQuery = luceneSimpleQueryBuilder.buildProximityQuery(searchQuery, fieldValue, value);
				}
				break;
			case "Numeric":
				// A numeric search is a range with equal bounds, so input 42 becomes a range from
				// 42 to 42.
				luceneQuery = luceneSimpleQueryBuilder.buildRangeQuery(searchQuery, fieldValue, fieldValue);
				break;
			case "Range":
				// check if To field is available in the data map
				value = SearchUtil.getFieldValueFromDataMap(((RangeSearchQuery) searchQuery).getToField(), dataMap);
				if (value != null) {
					luceneQuery = luceneSimpleQueryBuilder.buildRangeQuery(searchQuery, fieldValue, value);
				}
				break;
			case "wildcard":
			case "Pattern":
				luceneQuery = luceneSimpleQueryBuilder.buildWildCardQuery(searchQuery, fieldValue);
				break;
			case "Contains All":
			case "Contains Any":
				luceneQuery = luceneSimpleQueryBuilder.buildContainsQuery(searchQuery, fieldValue);
				// A Contains Any or All query with a single clause is replaced by that clause's
				// query.
				luceneQuery = updateBooleanQuery((BooleanQuery)luceneQuery, parentQuery, false);
				break;
			case "Contains None":
				luceneQuery = luceneSimpleQueryBuilder.buildContainsQuery(searchQuery, fieldValue);
				// For Contains None the clauses are copied into the parent and null comes back, so
				// neither a boost nor an extra clause is applied for this leaf.
				luceneQuery = updateBooleanQuery((BooleanQuery)luceneQuery, parentQuery, true);
				break;	
			case "Starts With":
				luceneQuery = luceneSimpleQueryBuilder.buildSpanQuery(searchQuery, fieldValue);
				break;
			default:
				luceneQuery = luceneSimpleQueryBuilder.buildTermQuery(searchQuery, fieldValue);
				break;
			}
			if (luceneQuery != null) {
				// The boost goes on the final query, which for Contains may be the unwrapped
				// single clause.
				luceneQuery.setBoost(searchQuery.getBoost());
			}
		}

		return luceneQuery;
	}

	/**
	 * With a parent, each clause moves over keeping its own occurrence and null is returned;
	 * without one, a MatchAllDocsQuery MUST clause is added so the negations have documents to
	 * exclude.
	 */
	private Query updateNOTQueries(BooleanQuery childQuery, BooleanQuery parentQuery) {
		Query updatedQuery = null;
		if (parentQuery!=null) {
			for (BooleanClause clause: childQuery.getClauses()){
				parentQuery.add(clause);
			}
		} else {
			childQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			updatedQuery = childQuery;
		}
		return updatedQuery;
	}
	
	private Query updateBooleanQuery(BooleanQuery childQuery, BooleanQuery parentQuery, boolean isNotQuery) {
		Query updatedQuery = childQuery;
		if (childQuery != null) {
			if (isNotQuery) {
				updatedQuery = updateNOTQueries(childQuery, parentQuery);
			} else if (childQuery.clauses().size() == 1) {
				// Unwrapping drops the lone clause's occurrence; the caller adds the bare query
				// under the parent's operator instead.
				updatedQuery =  childQuery.getClauses()[0].getQuery();
			} 
		}
		return updatedQuery;
	}
	
	public Query buildDefaultQuery(SimpleSearchQuery simpleSearchQuery, Map dataMap, boolean flagForDefault) throws SearcherException {
		Query luceneQuery = null;
		BooleanQuery boolQuery = new BooleanQuery();
		int j=0;
		String fields[] = new String[simpleSearchQuery.getIndexedFields().size()];
		for(String fieldName : simpleSearchQuery.getIndexedFields()) {
			fields[j] = fieldName;
			j++;
		}
		try {
			BooleanClause.Occur flags[] = new BooleanClause.Occur[simpleSearchQuery.getIndexedFields().size()];
			int i=0;
			for(String fieldName : simpleSearchQuery.getIndexedFields()) {

				fields[i] = fieldName;

				// SHOULD on every indexed field means a match in any one of them is enough.
				flags[i] = BooleanClause.Occur.SHOULD;

				i++;
			}
			// The keyword analyzer gets the whole input quoted as one phrase; with other
			// analyzers, input with no space is parsed as one escaped term. A missing input value
			// counts as blank.
			String inputValue = Objects.toString(dataMap.get(simpleSearchQuery.getIndexFieldName()), "");
			if (simpleSearchQuery.getAnalyzer().equalsIgnoreCase("keyword"))
			{

				// E.g. input New York becomes the escaped phrase "New York" searched across all
				// indexed fields.
				luceneQuery = 
						MultiFieldQueryParser.parse("\"" + QueryParser.escape(inputValue)  +"\"",
								fields, flags,LuceneIndexBuilderHelper.createAnalyzer(simpleSearchQuery.getAnalyzer()));         
			} 
			else if (!simpleSearchQuery.getAnalyzer().equalsIgnoreCase("keyword") && !inputValue.contains(" ")){


				luceneQuery = 
						MultiFieldQueryParser.parse(QueryParser.escape(inputValue),
								fields, flags,LuceneIndexBuilderHelper.createAnalyzer(simpleSearchQuery.getAnalyzer()));

			}
			// Input containing a space is tokenized by the query's analyzer and each token is
			// parsed on its own, all joined as SHOULD, so a two-token input becomes a boolean of
			// two sub-queries; zero tokens leave an empty boolean query.
			if (inputValue.contains(" ") && !simpleSearchQuery.getAnalyzer().equalsIgnoreCase("keyword")) {
				List<String> inputTokens = new ArrayList<String>();
				Analyzer analyzer = LuceneIndexBuilderHelper.createAnalyzer(simpleSearchQuery.getAnalyzer());
				try {
					TokenStream stream = analyzer.tokenStream(simpleSearchQuery.getIndexFieldName(), inputValue);
					// The TokenStream contract requires reset before the first incrementToken, and
					// end then close after the last.
					stream.reset();
					while (stream.incrementToken()) {
						inputTokens.add(stream.getAttribute(CharTermAttribute.class).toString());
					}
					stream.end();
					stream.close();
				} catch (IOException e) {
					// On an I/O error the tokens gathered so far are still used to build the
					// query.
					e.printStackTrace();
				}
				analyzer.close();
				for (String inputToken: inputTokens) {
					luceneQuery =MultiFieldQueryParser.parse(QueryParser.escape(inputToken),
							fields, flags,LuceneIndexBuilderHelper.createAnalyzer(simpleSearchQuery.getAnalyzer()));
					boolQuery.add(luceneQuery, BooleanClause.Occur.SHOULD);
				}
				luceneQuery = boolQuery;
			}

		} catch (ParseException e) {		
			// The parse error's message is kept, and the first top-level search query is named in
			// the text.
			throw new SearcherException("Error building search query \"" + searchConfiguration.getSearchQuery().getSearchQueries().get(0) + "\" Description : " + e.getMessage());
		}
		return luceneQuery;
	}	

}
