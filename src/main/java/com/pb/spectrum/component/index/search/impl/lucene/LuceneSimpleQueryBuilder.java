package com.pb.spectrum.component.index.search.impl.lucene;

import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConstants;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.FuzzySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.MultipleWildCardSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ProximitySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.SingleWildcardSearchQuery;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

/**
 * <p>
 * This is a utility class to build Lucene queries (like term query, wild card query etc) for simple search feature.
 * </p>
 * 
 */

public class LuceneSimpleQueryBuilder {
    private TermBuilder termBuilder;
    private final static String QUOTE_STRING = "\"";
    private boolean ignoreExtraTerm = false;
    private IndexMetadata indexMetaData;
    private static Log log = LogFactory.getLog(LuceneSimpleQueryBuilder.class);

    /** Constructor */

    public LuceneSimpleQueryBuilder(TermBuilder termBuilder, boolean ignoreExtraTerm, IndexMetadata indexMetaData) {
        this.termBuilder = termBuilder;
        this.ignoreExtraTerm = ignoreExtraTerm;
        this.indexMetaData = indexMetaData;

    }

    /**
     * Build a fuzzy query based on the input searchQuery tree and the data.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param fieldValue query data filled out by user
     * @return Lucene fuzzy query object
     * @throws SearcherException if an error occurs
     */
    public Query buildFuzzyQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue) throws SearcherException {
        // Only the first term is used. Extra terms are either rejected or silently dropped,
        // depending on ignoreExtraTerm.
        List<Term> termList = buildAndValidateTerm(simpleSearchQueryNode, fieldValue);
        return new FuzzyQuery(termList.get(0), ((FuzzySearchQuery) simpleSearchQueryNode).getMaxEdits());
    }

    /**
     * Build a proximitySearchQuery query based on the input searchQuery tree and the data.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param data1 first query data filled out by user
     * @param data2 second query data filled out by user
     * @return Lucene ProximitySearchQuery query object
     * @throws SearcherException if an error occurs
     */

    public Query buildProximityQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String data1, String data2)
            throws SearcherException {
        List<Term> termList1 = buildAndValidateTerm(simpleSearchQueryNode, data1);
        List<Term> termList2 = buildAndValidateTerm(simpleSearchQueryNode, data2);

        // Slop allows the two terms to lie up to that many positions apart. As with PhraseQuery,
        // the order of data1 and data2 is not strictly enforced once slop is at least 2.
        PhraseQuery phraseQuery = new PhraseQuery();
        phraseQuery.add(termList1.get(0));
        phraseQuery.add(termList2.get(0));
        phraseQuery.setSlop(((ProximitySearchQuery) simpleSearchQueryNode).getSlop());
        return phraseQuery;

    }

    private IndexFieldType getIndexFieldType(String field) {
        List<IndexField> indexFields = indexMetaData.getIndexFields();
        // Fields not listed in the metadata are treated as STRING. The first entry with a matching
        // name wins.
        IndexFieldType type = IndexFieldType.STRING;
        for (IndexField indexField : indexFields) {
            if (field.equals(indexField.getIndexFieldName())) {
                type = indexField.getType();
                break;
            }
        }

        return type;
    }

    /**
     * Build a range query based on the input searchQuery tree and the data.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param lowerBound Lower bound of the range
     * @param upperBound Upper bound of the range
     * @return Lucene range query object
     * @throws SearcherException if an error occurs
     */
    public Query buildRangeQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String lowerBound, String upperBound)
            throws SearcherException {
        IndexFieldType type = getIndexFieldType(simpleSearchQueryNode.getIndexFieldName());
        try {
            switch (type) {
            case INTEGER:
                // Both bounds are inclusive. If either bound fails to parse, the whole numeric
                // branch is abandoned for the catch below.
                return NumericRangeQuery.newIntRange(simpleSearchQueryNode.getIndexFieldName(), Integer.parseInt(lowerBound),
                                                     Integer.parseInt(upperBound), true, true);
            case LONG:
                return NumericRangeQuery.newLongRange(simpleSearchQueryNode.getIndexFieldName(), Long.parseLong(lowerBound),
                                                      Long.parseLong(upperBound), true, true);
            case FLOAT:
                return NumericRangeQuery.newFloatRange(simpleSearchQueryNode.getIndexFieldName(), Float.parseFloat(lowerBound),
                                                       Float.parseFloat(upperBound), true, true);
            case DOUBLE:
                return NumericRangeQuery.newDoubleRange(simpleSearchQueryNode.getIndexFieldName(),
                                                        Double.parseDouble(lowerBound), Double.parseDouble(upperBound), true,
                                                        true);
            // STRING is also the type used for fields not found in the metadata.
            default:
                List<Term> lowerBoundTermList = buildAndValidateTerm(simpleSearchQueryNode, lowerBound);
                List<Term> upperBoundTermList = buildAndValidateTerm(simpleSearchQueryNode, upperBound);

                return TermRangeQuery.newStringRange(simpleSearchQueryNode.getIndexFieldName(), lowerBoundTermList
                        .get(0).text(), upperBoundTermList.get(0).text(), true, true);
            }
        } catch (NumberFormatException ex) {
            log.info("Numeric index type " + simpleSearchQueryNode.getIndexFieldName()
                    + " encountered non-numeric input for range search. Lower Bound: " + lowerBound + ", Upper Bound: "
                    + upperBound);
            List<Term> lowerBoundTermList = buildAndValidateTerm(simpleSearchQueryNode, lowerBound);
            List<Term> upperBoundTermList = buildAndValidateTerm(simpleSearchQueryNode, upperBound);

            return TermRangeQuery.newStringRange(simpleSearchQueryNode.getIndexFieldName(), lowerBoundTermList.get(0).text(),
                                                 upperBoundTermList.get(0).text(), true, true);
        }
    }

    /**
     * Build a WildCard Query based on the input searchQuery tree and the data.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param fieldValue query data filled out by user
     * @return Lucene WildCard query object
     * @throws SearcherException if an error occurs
     */
    public Query buildWildCardQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue) throws SearcherException {
        WildcardQuery wildcardQuery = null;
        switch (simpleSearchQueryNode.getQueryType()) {
        case "wildcard":
            List<Term> termList = buildAndValidateTerm(simpleSearchQueryNode, fieldValue);
            StringBuilder searchString = new StringBuilder(termList.get(0).text());

            SingleWildcardSearchQuery wildCardSearchQuery = (SingleWildcardSearchQuery) simpleSearchQueryNode;
            // A position beyond the term length is clamped, so the wildcard is appended at the
            // end. For example, "abc" with position 10 gives "abc" followed by the wildcard.
            int insertPosition = searchString.length() > wildCardSearchQuery.getPosition() ? wildCardSearchQuery.getPosition()
                    : searchString.length();
            searchString.insert(insertPosition, wildCardSearchQuery.getWildcardChar());
            wildcardQuery = new WildcardQuery(new Term(simpleSearchQueryNode.getIndexFieldName(), searchString.toString()));
            break;
        // The pattern is merged into the analysed text, not into the raw user input.
        case "Pattern":
            termList = buildAndValidateTerm(simpleSearchQueryNode, fieldValue);
            String stringPattern = searchAndInsertWildCard(termList.get(0).text(),
                                                           ((MultipleWildCardSearchQuery) simpleSearchQueryNode).getPattern());
            wildcardQuery = new WildcardQuery(new Term(simpleSearchQueryNode.getIndexFieldName(), stringPattern));
            break;
        default:
            throw new SearcherException("Unknown wildcard search type");
        }
        return wildcardQuery;
    }

    /**
     * Build a Term Query based on the input searchQuery tree and the data. Several terms in the fieldValue result in a
     * phrase query.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param fieldValue query data filled out by user
     * @return Lucene Term query object
     * @throws SearcherException if an error occurs
     */

    public Query buildTermQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue) throws SearcherException {
        List<Term> termList = termBuilder.buildTerm(simpleSearchQueryNode.getIndexFieldName(), fieldValue);
        // Multiple terms are always allowed here because they become a phrase query, but an empty
        // term list is still rejected.
        checkAndThrowException(termList.size(), simpleSearchQueryNode, fieldValue, true);
        Query luceneQuery = null;
        // After the check above the size is at least 1, so luceneQuery is never null on return.
        if (termList.size() > 1) {
            PhraseQuery phraseQuery = new PhraseQuery();
            for (Term term : termList) {
                phraseQuery.add(term);
            }
            luceneQuery = phraseQuery;
        } else if (termList.size() == 1) {
            luceneQuery = new TermQuery(termList.get(0));
        }
        return luceneQuery;

    }

    /**
     * Build a contains query based on the input searchQuery tree and the data.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param fieldValue query data filled out by user
     * @return Lucene Boolean query object
     * @throws SearcherException if an error occurs
     */
    public Query buildContainsQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue) throws SearcherException {

        List<Term> termList = termBuilder.buildTerm(simpleSearchQueryNode.getIndexFieldName(), fieldValue);
        // Every analysed token becomes its own clause. The default MUST covers any query type
        // other than the two named ones.
        checkAndThrowException(termList.size(), simpleSearchQueryNode, fieldValue, true);

        BooleanClause.Occur booleanCondition;
        switch (simpleSearchQueryNode.getQueryType()) {
        case "Contains Any":
            booleanCondition = BooleanClause.Occur.SHOULD;
            break;
        case "Contains None":
            booleanCondition = BooleanClause.Occur.MUST_NOT;
            break;
        default:
            booleanCondition = BooleanClause.Occur.MUST;
        }
        // With "Contains None" every clause is MUST_NOT. In Lucene, a boolean query made only of
        // prohibited clauses matches nothing on its own unless it is combined with a positive
        // clause.
        BooleanQuery booleanQuery = new BooleanQuery();
        for (Term term : termList) {
            Query termQuery = new TermQuery(term);
            // The node's boost applies to each term clause separately, not to the boolean query as
            // a whole.
            termQuery.setBoost(simpleSearchQueryNode.getBoost());
            booleanQuery.add(termQuery, booleanCondition);
        }
        return booleanQuery;

    }

    /**
     * Build a span query based on the input searchQuery tree and the data.
     * 
     * @param simpleSearchQueryNode Leaf node of a simple search query tree
     * @param fieldValue query data filled out by user
     * @return Lucene span near query object, or a wildcard query for a single term
     * @throws SearcherException if an error occurs
     */
    public Query buildSpanQuery(AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue) throws SearcherException {
        Query luceneQuery = null;
        List<Term> termList = termBuilder.buildStartsWithTerm(simpleSearchQueryNode.getIndexFieldName(), fieldValue);

        if (termList.size() > 1) {
            // The array holds all terms but the last one, which buildStartsWithTerm ends with the
            // any-character wildcard and which is wrapped as a multi-term span below.
            SpanQuery[] spanQueries = new SpanQuery[termList.size() - 1];
            for (int i = 0; i < termList.size() - 1; i++) {
                spanQueries[i] = new SpanTermQuery(termList.get(i));
            }

            // Every term but the last must appear in order with no gap (slop 0, in order), so the
            // input "new yor" matches "new" followed directly by a term starting with "yor".
            // A near query needs two or more spans, so a single leading term stands alone.
            SpanQuery leadingSpan = spanQueries.length == 1 ? spanQueries[0] : new SpanNearQuery(spanQueries, 0, true);
            // Wrap the final Wildcard Query
            luceneQuery = new SpanNearQuery(new SpanQuery[] {
                    leadingSpan,
                    new SpanMultiTermQueryWrapper(new WildcardQuery(termList.get(termList.size() - 1))) }, 0, true);
        } else if (termList.size() == 1) {
            // A single term already ends with the wildcard, so a plain wildcard query is enough
            // and no span is needed.
            luceneQuery = new WildcardQuery(termList.get(0));
        }
        return luceneQuery;

    }

    // Insert wild card ? and * in the input string based on the input pattern
    private String searchAndInsertWildCard(String targetString, String pattern) {
        char[] patternCharArray = pattern.toCharArray();
        StringBuilder updatedString = new StringBuilder(targetString);
        int insertCount = targetString.length();
        // The loop stops once i passes the current text length plus one, so pattern characters
        // past the end of the value are only inserted while they are contiguous with it. For
        // example, the value "abc" with the pattern "?b*" gives "?ab*c". Each insertion makes the
        // text longer, which is why insertCount grows.
        for (int i = 0; i < patternCharArray.length && i < insertCount + 1; i++) {
            if (patternCharArray[i] == SearchConstants.WILDCARD_ANY.charValue()
                    || patternCharArray[i] == SearchConstants.WILDCARD_SINGLE_CHAR.charValue()) {
                // Only wildcard characters of the pattern are copied, each at its own index; other
                // pattern characters just mark positions that the value's characters fill.
                updatedString.insert(i, patternCharArray[i]);
                insertCount++;
            }
        }

        return updatedString.toString();
    }

    /**
     * Quotes are added only on the sides that lack them, so a value that is already quoted is
     * unchanged.
     */
    private String getQuotedString(String fieldValue) {
        StringBuilder outputString = new StringBuilder(fieldValue);
        if (!fieldValue.endsWith(QUOTE_STRING)) {
            outputString.insert(fieldValue.length(), QUOTE_STRING);
        }
        if (!fieldValue.startsWith(QUOTE_STRING)) {
            outputString.insert(0, QUOTE_STRING);
        }
        return outputString.toString();
    }

    // Build the terms for the value and check their count against ignoreExtraTerm
    private List<Term> buildAndValidateTerm(AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue)
            throws SearcherException {
        List<Term> termList = termBuilder.buildTerm(simpleSearchQueryNode.getIndexFieldName(), fieldValue);
        checkAndThrowException(termList.size(), simpleSearchQueryNode, fieldValue, ignoreExtraTerm);
        return termList;
    }

    /**
     * Zero terms always throw. More than one term throws only when isMultipleTermAllowed is false.
     */
    private void checkAndThrowException(int termCount, AbstractSimpleSearchQuery simpleSearchQueryNode, String fieldValue,
            boolean isMultipleTermAllowed) throws SearcherException {
        if (termCount == 0) {
            throw new SearcherException("No search term found for " + simpleSearchQueryNode.getQueryType()
                    + " (Index field = \"" + simpleSearchQueryNode.getIndexFieldName() + "\" Data = \"" + fieldValue + "\")");

        } else if (termCount > 1 && !isMultipleTermAllowed) {
            throw new SearcherException("Multiple search term found for " + simpleSearchQueryNode.getQueryType()
                    + " (Index field = \"" + simpleSearchQueryNode.getIndexFieldName() + "\" Data = \"" + fieldValue + "\")");

        }

    }
}
