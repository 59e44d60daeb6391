/*
 * Turns a user's search text into Lucene terms for one index field by running it through an
 * analyzer and making one term per token. The default analyzer is tried first. When it yields no
 * tokens and useFallbackAnalyzer is set, the fallback analyzer is tried, and if that also yields
 * none, the unanalysed input becomes the single term. The starts-with variant follows the same
 * path but appends WILDCARD_ANY to the last token so it can act as a prefix. Both public methods
 * share the private tokenizer, which wraps analyzer I/O failures in SearcherException.
 */
package com.pb.spectrum.component.index.search.impl.lucene;

import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConstants;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;

/**
 * This is a utility class to build Lucene terms from search input
 * 
 */

public class TermBuilder {
    private Analyzer defaultAnalyzer;
    private Analyzer fallbackAnalyzer;
    /**
     * Package-visible and true by default; when cleared, input that the default analyzer reduces
     * to no tokens yields an empty list rather than a fallback or raw term.
     */
    boolean useFallbackAnalyzer = true;

    public TermBuilder(Analyzer defaultAnalyzer, Analyzer fallbackAnalyzer) {
        this.defaultAnalyzer = defaultAnalyzer;
        // A null fallback analyser means the default one is also the fallback, so input that yields
        // no tokens becomes a single raw term.
        if (fallbackAnalyzer != null) {
            this.fallbackAnalyzer = fallbackAnalyzer;
        } else {
            this.fallbackAnalyzer = defaultAnalyzer;
        }
    }

    /**
     * Create a list of terms based on the input string
     * 
     * @param indexFieldName
     * @param inputString
     * @return list Term
     * @throws SearcherException
     */
    public List<Term> buildTerm(String indexFieldName, String inputString) throws SearcherException {

        LinkedList<Term> termList = new LinkedList<Term>();
        List<String> tokenList = createToken(indexFieldName, inputString, defaultAnalyzer);
        if (tokenList.size() > 0) {
            for (String token : tokenList) {
                termList.add(new Term(indexFieldName, token));

            }
        } else if (useFallbackAnalyzer) {
            tokenList = createToken(indexFieldName, inputString, fallbackAnalyzer);
            if (tokenList.size() > 0) {
                for (String token : tokenList) {
                    termList.add(new Term(indexFieldName, token));
                }
            } else {
                // Reached only when both analyzers produce nothing, so while the fallback is
                // enabled the returned list is never empty.
                termList.add(new Term(indexFieldName, inputString));
            }
        }

        return termList;
    }

    /**
     * Create a list of terms based on the input string. The use of this method is StartsWithSearch.
     * 
     * @param indexFieldName
     * @param inputString
     * @return list Term
     * @throws SearcherException
     */
    public List<Term> buildStartsWithTerm(String indexFieldName, String inputString) throws SearcherException {
        LinkedList<Term> termList = new LinkedList<Term>();
        List<String> tokenList = createToken(indexFieldName, inputString, defaultAnalyzer);
        int length = tokenList.size();
        // Tracks the token position so only the last token gets the wildcard; it stays 0 when the
        // default branch is skipped, so the fallback loop can reuse it. Example: tokens "new" and
        // "yor" give the terms "new" and "yor" followed by WILDCARD_ANY.
        int count = 0;
        if (length > 0) {
            for (String token : tokenList) {
                if (count == length - 1) {
                    token = token.concat(SearchConstants.WILDCARD_ANY.toString());
                }
                termList.add(new Term(indexFieldName, token));
                count++;
            }
        } else if (useFallbackAnalyzer) {
            tokenList = createToken(indexFieldName, inputString, fallbackAnalyzer);
            int fallbackAnalyzertokenLength = tokenList.size();
            if (tokenList.size() > 0) {
                for (String token : tokenList) {
                    if (count == fallbackAnalyzertokenLength - 1) {
                        token = token.concat(SearchConstants.WILDCARD_ANY.toString());
                    }
                    termList.add(new Term(indexFieldName, token));
                    count++;
                }
            } else {
                // The raw input is used as is, without WILDCARD_ANY appended.
                termList.add(new Term(indexFieldName, inputString));
            }
        }
        return termList;

    }

    private List<String> createToken(String indexFieldName, String inputString, Analyzer analyzer)
            throws SearcherException {

        List<String> tokenList = new LinkedList<String>();

        TokenStream tokenStream = analyzer.tokenStream(indexFieldName, inputString);
        CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
        try {
            // Lucene's TokenStream contract requires reset before the first incrementToken, then
            // end and close afterwards. The same charTermAttribute is refilled on every increment,
            // so its text is copied into the list each time.
            tokenStream.reset();
            while (tokenStream.incrementToken()) {
                tokenList.add(charTermAttribute.toString());
            }
            tokenStream.end();
            tokenStream.close();
        } catch (IOException e) {
            throw new SearcherException("Error while creating tokens", e);
        }
        return tokenList;
    }

}
