package com.pb.spectrum.component.index.lucene.builder;

import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.index.SegmentInfos;

/**
 * This is the Lucene Index Builder Helper class to create the analyzer and delete directory
 */
public class LuceneIndexBuilderHelper {
    private static final Log log = LogFactory.getLog(LuceneIndexBuilderHelper.class);
    
    /**
     * 
     * @param analyzerName Name of the analyzer
     * @return Created Analyzer
     */
    public static Analyzer createAnalyzer(String analyzerName) {

        Analyzer analyzer = null;

        // Names match without regard to case, so "german" and "GERMAN" both pick GermanAnalyzer. A
        // null name throws NullPointerException here. STOP_WORD_ANALYZER has no branch of its own,
        // so "StopWord" falls through to the default.
        if (analyzerName.equalsIgnoreCase(LuceneConstants.STANDARD_ANALYZER)) {
            analyzer = new StandardAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.STOP_ANALYZER)) {
            analyzer = new StopAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.WHITESPACE_ANALYZER)) {
            analyzer = new WhitespaceAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.KEYWORD_ANALYZER)) {
            analyzer = new KeywordAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.RUSSIAN_ANALYZER)) {
            analyzer = new RussianAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.GERMAN_ANALYZER)) {
            analyzer = new GermanAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.DANISH_ANALYZER)) {
            analyzer = new DanishAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.DUTCH_ANALYZER)) {
            analyzer = new DutchAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.FINNISH_ANALYZER)) {
            analyzer = new FinnishAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.FRENCH_ANALYZER)) {
            analyzer = new FrenchAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.HUNGARIAN_ANALYZER)) {
            analyzer = new HungarianAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.ITALIAN_ANALYZER)) {
            analyzer = new ItalianAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.NORWEGIAN_ANALYZER)) {
            analyzer = new NorwegianAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.PORTUGUESE_ANALYZER)) {
            analyzer = new PortugueseAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.SPANISH_ANALYZER)) {
            analyzer = new SpanishAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.SWEDISH_ANALYZER)) {
            analyzer = new SwedishAnalyzer();

        } else if (analyzerName.equalsIgnoreCase(LuceneConstants.HINDI_ANALYZER)) {
            analyzer = new HindiAnalyzer();
            
        } else {

            // Any name not matched above, including an empty string, quietly gets StandardAnalyzer
            // instead of an error.
            analyzer = new StandardAnalyzer();
        }

        return analyzer;

    }
    
    /**
     * 
     * @param indexBuilderConfiguration Index Builder Configuration configuration
     * @return Lucene Analyzer
     * @throws IndexerException Indexer Exception
     */
    public static Analyzer createAnalyzer(IndexBuilderConfiguration indexBuilderConfiguration) throws IndexerException{

        List<IndexField> indexFields = indexBuilderConfiguration.getIndexFields();
        String defaultAnalyzer  = indexBuilderConfiguration.getAnalyzerName();

        Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
        // Rejects a null or empty field list before building any analyzer.
        if(indexFields==null || indexFields.size() ==0){
            throw new IndexerException("No fields selected.");
        }

        for(IndexField indexField : indexFields){

            // The default analyzer is required only when some field lacks its own. It is written
            // back into the IndexField, so the caller's configuration is changed.
            if(indexField.getFieldanalyzer()==null){
                if(defaultAnalyzer==null)throw new IndexerException("Default Analyzer can not be null");
                indexField.setFieldanalyzer(defaultAnalyzer);
            }

            Analyzer fieldAnalyzer = createAnalyzer(indexField.getFieldanalyzer());
            // If two fields share an index name, the later one's analyzer replaces the earlier
            // one's.
            analyzerPerField.put(indexField.getIndexFieldName(), fieldAnalyzer);
        }
        // Any field not named in the configuration is analyzed with StandardAnalyzer.
        return new PerFieldAnalyzerWrapper(new StandardAnalyzer(), analyzerPerField);

    }
    
    /**
     * 
     * @param indexBaseDir Index base directory
     * @param indexName Index Name(the relative path under the base dir)
     * @throws IndexerException In case of any failure in deleting the index
     */	
    public static void deleteIndexDir(String indexBaseDir, String indexName) throws IndexerException {
        try {
            // The path is joined with "/"; for example, base "/data" and name "idx" give
            // "/data/idx".
            File f = new File(indexBaseDir+"/"+indexName);
            // If the path is missing or is a plain file, nothing is deleted and no exception is
            // thrown.
            if (f.isDirectory()) {
                delete(f);
                log.debug("Deleted index directory for : " + indexName);
            }
        } catch (IOException e) {
            throw new IndexerException("Unable to delete Index directory for : " + indexName, e);
        }
    }

    /**
     * Returns true only when the path is a directory holding a commit (segments_N). A missing directory is
     * logged as an error but still just returns false.
     */
    public static boolean isIndexDirExist(String indexBaseDir, String indexName) {
        boolean isIndexDirExist = false;
        File f = new File(indexBaseDir+"/"+indexName);
        if (f.exists() && f.isDirectory()) {
            if  (hasCommit(f)) {
                log.debug("A commit does exist at : " + indexBaseDir+"/"+indexName);
                isIndexDirExist = true;
            } else {
                log.debug("No commit exists at : " + indexBaseDir+"/"+indexName);
            }
        } else {
            log.error("Directory doesn't exist at : " + indexBaseDir+"/"+indexName);
        }
        return isIndexDirExist;
    }
    
    /**
     * 
     * @param file File object to be deleted
     * @throws IOException
     */ 
    public static void delete(File file) throws IOException {
        // Deletes depth-first, clearing a directory's contents before the directory itself.
        if (file.isDirectory()) {  // directory is empty, then delete it
            if (0 == file.list().length) {
                Files.delete(file.toPath());
            } else {
                // list all the directory contents
                String files[] = file.list();
                for (String fileName : files) {
                    // construct the file structure
                    File fileDelete = new File(file, fileName);
                    // recursive delete
                    delete(fileDelete);
                }
                // check the directory again, if empty then delete it
                if (file.list().length == 0) {
                    // The directory is removed once every entry is gone; an entry that cannot be
                    // deleted has already thrown.
                    Files.delete(file.toPath());
                }
            }
        } else {   // if file, then delete it
            Files.delete(file.toPath());
        }
    }

    /**
     * 
     * @param indexBaseDir Index Base Directory 
     * @param indexName Name of the index to check
     * @throws IndexerException In case of any error
     */
    public static void checkIfIndexExist(String indexBaseDir, String indexName) throws IndexerException {
        // Checks that the directory exists first, then checks for a commit (segments_N), so each
        // failure gets its own message.
        File indexDir = new File(indexBaseDir+"/"+indexName);
        if (!indexDir.exists() || !indexDir.isDirectory()) {
            log.error("Search Index doesn't exist for : " + indexName + ", at " + " path : " + indexDir.getAbsolutePath());
            throw new IndexerException("Search Index doesn't exist for : " + indexName +
                ", at " + " path : " + indexDir.getAbsolutePath());
        }
        if (indexDir.isDirectory() && !hasCommit(indexDir)) {
            log.error("Search Index : " + indexName + " has not been created yet or corrupted. " +
                "No segments_N file is present in path : " + indexDir);
            throw new IndexerException("Search Index : " + indexName + " has not been created yet or corrupted. " +
                "No segments_N file is present in path : " + indexDir);
        }
    }

    /** Lucene 5 marks each commit with a segments_N file (it writes no segments.gen). */
    private static boolean hasCommit(File indexDir) {
        String[] files = indexDir.list();
        return files != null && SegmentInfos.getLastCommitGeneration(files) >= 0;
    }
}
