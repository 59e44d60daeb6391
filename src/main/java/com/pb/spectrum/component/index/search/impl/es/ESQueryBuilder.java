package com.pb.spectrum.component.index.search.impl.es;

import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.BoolQueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Query;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ProximitySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.RangeSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.SimpleSearchQuery;
import com.pb.spectrum.component.index.search.impl.SearchUtil;
import com.pb.spectrum.component.index.search.impl.lucene.TermBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle converting raw data to SearchQuery to ElasticSearch specific data 
 * model for all supported ElasticSearch operations. This Class is used to 
 * generate ESSearch data object for ElasticSearch SimpleQuery or BoolQuery and
 * passed to scrolling search client for ElasticSearch.
 */
public class ESQueryBuilder 
{
    
    private static final Log log = LogFactory.getLog(ESQueryBuilder.class);
    private SearchConfiguration searchConfiguration;
    private ESSimpleQueryBuilder esSimpleQueryBuilder;
    private QueryContextBuilder queryContextBuilder;

    /**
     * Constructor for ESQueryBuilder
     */
    public ESQueryBuilder(SearchConfiguration searchConfiguration,TermBuilder termBuilder, IndexMetadata indexMetaData) 
    {
    	this.searchConfiguration = searchConfiguration;
    	this.esSimpleQueryBuilder = new ESSimpleQueryBuilder(termBuilder, searchConfiguration.isReturnMatchCount(), indexMetaData);
        this.queryContextBuilder = new QueryContextBuilder(searchConfiguration);
    }

    /**
     * Generate search data object for ElasticSearch filtering query
     * 
     * @param dataMap Map - dataMap.
     * @return ElasticSearch specific seatch data object, populated and ready for ElasticSearch.
     * @throws SearcherException
     */
    @SuppressWarnings( "rawtypes" )
    public Search buildQuery(Map dataMap, boolean flagForDefault) throws SearcherException 
    {
    	SimpleQueryString simpleQueryString=null;
        BoolQuery boolQuery=null;     
        // Chek if the query is 'SimpleQueryType'
        if (searchConfiguration.getSearchQuery().getSearchQueries().size() == 1 && searchConfiguration.getSearchQuery().getSearchQueries().get(0) instanceof SimpleSearchQuery)
        {
        	AbstractSimpleSearchQuery abstractSimpleSearchQuery=(SimpleSearchQuery)searchConfiguration.getSearchQuery().getSearchQueries().get(0);
        	// If the single query's type is not "Simple", both query objects stay null and the
        	// query context is generated with neither.
        	if(abstractSimpleSearchQuery.getQueryType().equalsIgnoreCase("Simple") )//check if its a Simple type of query
        	{
        	   SimpleSearchQuery simpleSearchQuery = (SimpleSearchQuery)abstractSimpleSearchQuery; 	   
        	   simpleQueryString = buildDefaultQuery(simpleSearchQuery, dataMap, flagForDefault);
        	}
        } 
        else 
        {
           boolQuery = buildBoolQuery(searchConfiguration.getSearchQuery(), dataMap);
           // A null bool query means no clause could be built from the data map (for example every
           // field was blank and ignored), so no search object is produced.
           if (boolQuery == null)	return null; 
        }
        
        // Exactly one of the two arguments is set on a normal path; the other is null.
        return queryContextBuilder.generateQueryContext(boolQuery, simpleQueryString);
    }
    
    /**
     * Maps the DataMap values with indexed fields for simple search 
     *
     * @param dataMap fields from source
     * @param simpleSearchQuery object for search
     * @return the values from dataMap ,which matches the indexed fields
     * 
     */
    private SimpleQueryString buildDefaultQuery(SimpleSearchQuery simpleSearchQuery, Map dataMap, boolean flagForDefault) {
		
    	// The array is sized from the indexed-field collection and filled in its iteration order,
    	// so that collection must not change between size() and the loop.
    	String[] fields = new String[simpleSearchQuery.getIndexedFields().size()];
    	int i = 0;
    	SimpleQueryString simpleQueryString = null;
    	for(Iterator<String> fieldIterator = simpleSearchQuery.getIndexedFields().iterator(); fieldIterator.hasNext();)
		{
			fields[i++] = fieldIterator.next(); 					
		}
		
		if (simpleSearchQuery.getQueryType().equalsIgnoreCase("Simple")) {				
			
			// A data map with no entry for the index field name counts as blank; there is no
			// ignore-blanks handling on this path.
			String queryString = Objects.toString(dataMap.get(simpleSearchQuery.getIndexFieldName()), "");
			if(simpleSearchQuery.getAnalyzer().equalsIgnoreCase("keyword")){
				// Wrapping in double quotes makes the keyword-analyzed value match as one phrase
				// instead of being split into terms.
				queryString= "\""+queryString+"\"";   // to make it a phrase query in case of keyword analyzer
			}
			// The flag picks the default operator: false requires every term ("and"), true accepts
			// any term ("or").
			if(!flagForDefault) {
				simpleQueryString = new SimpleQueryString(queryString,fields,simpleSearchQuery.getAnalyzer().toLowerCase(),"and");
			} else {
				simpleQueryString = new SimpleQueryString(queryString,fields,simpleSearchQuery.getAnalyzer().toLowerCase(),"or");
			}				
				
		}
		
		return simpleQueryString;
	}
    
    
    /**
     * Processes the data map to generate a Search Bool Query.
     *
     * @param complexSearchQuery complex Search Query
     * @param dataMap fields from source
     * @return the Search query object
     * @throws SearcherException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public BoolQuery buildBoolQuery(ComplexSearchQuery complexSearchQuery, Map dataMap) throws SearcherException 
    {
        BoolQuery boolQuery =null;
        // The operator is resolved once and applied to every child clause at this level.
        String booleanCondition = getBooleanOperator(complexSearchQuery);
        List<Query> queriesList = new ArrayList<>();
        // With no child queries the result is null, which callers treat as "no query".
        if (complexSearchQuery.getSearchQueries().size() > 0) 
        {
            for (AbstractSearchQuery searchQuery : complexSearchQuery.getSearchQueries()) 
            {
            	Query query = null;
                if (searchQuery instanceof AbstractSimpleSearchQuery) 
                {
                    try 
                    {
                    	query = buildSimpleSearchQuery((AbstractSimpleSearchQuery) searchQuery, dataMap);   
                    } catch (SearcherException se) 
                    {
                        throw new SearcherException("Error building search query \"" + complexSearchQuery.getQueryName() + "\" Description : " + se.getMessage(), se);
                    }                       
                } else if (complexSearchQuery instanceof ComplexSearchQuery) 
                {
                    BoolQuery complexQuery = buildBoolQuery((ComplexSearchQuery) searchQuery, dataMap);
                    // A nested result is appended to the same clause list as the simple siblings,
                    // so its relative order in the list is kept.
                    if(complexQuery != null){ boolQuery = updateBooleanQuery(complexQuery, boolQuery, queriesList, booleanCondition); }
                }

                // The bool query is rebuilt after every added clause from the whole shared list,
                // so the last rebuild holds all clauses; a null simple clause (blank ignored
                // value) adds nothing.
                if (query != null && searchQuery instanceof AbstractSimpleSearchQuery) 
                { 
                	queriesList.add(query); 
                	if (booleanCondition.equals("SHOULD")) 
                	{ 
                		boolQuery = BoolQueryBuilder.builder().should(queriesList).build(); 
                	}
                	if (booleanCondition.equals("MUST_NOT")) 
                	{ 
                		boolQuery = BoolQueryBuilder.builder().mustNot(queriesList).build(); 
                	}
                	if (booleanCondition.equals("MUST")) 
                	{ 
                		boolQuery = BoolQueryBuilder.builder().must(queriesList).build(); 
                	} 
                }
            }
        }
        // Null when no child produced a clause.
        return boolQuery;
    }
    
    /**
     * Helper to build boolean query from a nested child query.
     * 
     * @param childQuery of type BoolQuery
     * @param parentQuery of type BoolQuery
     * @param queriesList of type List
     * @param booleanCondition of type String
     * @return BoolQuery object
     */
    private BoolQuery updateBooleanQuery(BoolQuery childQuery, BoolQuery parentQuery, List<Query> queriesList, String booleanCondition) 
    {
    	BoolQuery updatedQuery = null;
    	Query query = null;
        if (childQuery != null) 
        {
        	query = QueryBuilder.builder().boolQuery(childQuery).build();
            queriesList.add(query);
            if (booleanCondition.equals("SHOULD")) { updatedQuery = BoolQueryBuilder.builder().should(queriesList).build(); }
            if (booleanCondition.equals("MUST_NOT")) { updatedQuery = BoolQueryBuilder.builder().mustNot(queriesList).build(); }
            if (booleanCondition.equals("MUST")) { updatedQuery = BoolQueryBuilder.builder().must(queriesList).build(); }
        } else { updatedQuery = parentQuery; }
        return updatedQuery;
    }
    
    /**
     * Processes the data map to generate a simple search query. 
     *
     * @param simpleSearchQuery simpleSearchQuery object
     * @param dataMap Input Data Map
     * @return the search query object
     * @throws SearcherException
     */    
    @SuppressWarnings({"rawtypes"})
    private Query buildSimpleSearchQuery(AbstractSimpleSearchQuery simpleSearchQuery, Map dataMap) throws SearcherException 
    {
    	Query query = null;						
		// value of the first search field
		String fieldValue = SearchUtil.getFieldValueFromDataMap(simpleSearchQuery.getFirstSearchField(), dataMap);
	
		// A missing value becomes an empty string unless blanks are to be ignored, in which case
		// no clause is built.
		if (fieldValue == null && !simpleSearchQuery.isIgnoreBlanks()) 
		{
			fieldValue = "";       
		}

		if (fieldValue != null) 
		{
			// Type names are matched case-sensitively; any unrecognised type falls back to a term
			// query.
			switch (simpleSearchQuery.getQueryType())
			{
				case "Fuzzy" :
				    query = esSimpleQueryBuilder.buildFuzzyQuery(simpleSearchQuery, fieldValue);
					break;
				case "Pattern" :
				case "wildcard":
				    query = esSimpleQueryBuilder.buildWildCardQuery(simpleSearchQuery, fieldValue);
					break;
				case "Proximity" :
				    String targetValue = SearchUtil.getFieldValueFromDataMap(((ProximitySearchQuery) simpleSearchQuery).getSecondSearchField(), dataMap);
				    // Proximity and Range need a second value; if it is missing no clause is built
				    // even though the first value exists.
				    if (targetValue != null) { query = esSimpleQueryBuilder.buildProximityQuery(simpleSearchQuery, fieldValue, targetValue); }
					break;
				case "Range" :
				    String toValue = SearchUtil.getFieldValueFromDataMap(((RangeSearchQuery) simpleSearchQuery).getToField(), dataMap);
                    if (toValue != null) { query = esSimpleQueryBuilder.buildNumericRangeQuery(simpleSearchQuery, fieldValue, toValue); }
                    break;
				case "Numeric" :
                    query = esSimpleQueryBuilder.buildNumericTermQuery(simpleSearchQuery, fieldValue);
                    break;
				case "Contains All":
				case "Contains Any":
				case "Contains None":
				    query = esSimpleQueryBuilder.buildContainsQuery(simpleSearchQuery, fieldValue);
				    break;
				case "Contains":
					query = esSimpleQueryBuilder.buildContainsDefaultQuery(simpleSearchQuery, fieldValue);
				    break;
				case "Starts With":
                    query = esSimpleQueryBuilder.buildSpanQuery(simpleSearchQuery, fieldValue);
                    break;
				default:
	                query = esSimpleQueryBuilder.buildTermQuery(simpleSearchQuery, fieldValue);
                    break;
			}
		}
		return query;
    }

    /**
     * Find boolean operator according the user defined search types.
     * The boolean operators are Must, Should (for or) and Must not
     * @param searchCondition the search condition
     * @return the boolean operator
     */
    private String getBooleanOperator(ComplexSearchQuery searchCondition) 
    {
        String booleanCondition;
        // Matching is case-insensitive; anything other than OR or NOT, including AND, maps to
        // MUST.
        switch (searchCondition.getOperator().toUpperCase()) 
        {
            case "OR":
                booleanCondition = "SHOULD";
                break;
            case "NOT":
                booleanCondition = "MUST_NOT";
                break;
            default:
                booleanCondition = "MUST";
                break;
        }
        return booleanCondition;
    }

}
