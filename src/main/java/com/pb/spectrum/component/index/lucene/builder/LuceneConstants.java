package com.pb.spectrum.component.index.lucene.builder;

/**
 * This class defines the Constants for Lucene Index Builder.
 */
public class LuceneConstants {

    /* Lucene Engine Types */
    public static final String LUCENE_ENGINE = "LUCENE_4_4_0";
    public static final String ELASTIC_SEARCH="ELASTIC_SEARCH";
    public static final String LUCENE_ENGINE_CLUSTERED_SEARCH_INDEX_TYPE = "CLUSTERED";
    public static final String LUCENE_ENGINE_LEGACY_SEARCH_INDEX_TYPE = "LEGACY";

    /* Available Analyzers List */
    public static final String STANDARD_ANALYZER = "Standard";
    public static final String WHITESPACE_ANALYZER = "Whitespace";
    public static final String STOP_ANALYZER = "Stop";
    public static final String STOP_WORD_ANALYZER = "StopWord";
    public static final String KEYWORD_ANALYZER = "Keyword";
    public static final String RUSSIAN_ANALYZER = "Russian";
    public static final String GERMAN_ANALYZER = "German";
    public static final String DANISH_ANALYZER = "Danish";
    public static final String DUTCH_ANALYZER = "Dutch";
    public static final String FINNISH_ANALYZER = "Finnish";
    public static final String FRENCH_ANALYZER = "French";
    public static final String HUNGARIAN_ANALYZER = "Hungarian";
    public static final String ITALIAN_ANALYZER = "Italian";
    public static final String NORWEGIAN_ANALYZER = "Norwegian";
    public static final String PORTUGUESE_ANALYZER = "Portuguese";
    public static final String SPANISH_ANALYZER = "Spanish";
    public static final String SWEDISH_ANALYZER = "Swedish";
    public static final String HINDI_ANALYZER = "Hindi";
    /* String Constants */
    public static final String LUCENE_DIR = "lucene";
    /*
     * Default number of documents to be indexed per commit.
     */
    public static final int DEFAULT_COMMIT_SIZE = 100000;
    
    /** Default number of documents per batch for Elastic Search indexing.
     */
    public static final int DEFAULT_ES_COMMIT_SIZE = 5000;

    /* Default maximum index chunk size in bytes (1 GB). */
    public static final int DEFAULT_MAX_CHUNK_SIZE = 1073741824;
    public static final int DEFAULT_MERGE_COUNT = 1;
    /**
     * Read once when the class loads. If the system property is unset this is null, and
     * defaultIndexDir then starts with the text "null".
     */
    public static String modulesDir = System.getProperty("g1.server.modules.dir");
    /**
     * Built once at class load from modulesDir; for example, "/opt/modules" gives
     * "/opt/modules/lucene/data". Later changes to modulesDir do not update it.
     */
    public static String defaultIndexDir = modulesDir + "/" + LUCENE_DIR + "/data";
    /**
     * Not final and starts as null, so any reader must handle the null case.
     */
    public static String defaultBackupIndexDir = null;
    /**
     * The index generation file of older Lucene versions; the backup copies it when present.
     */
    public static final String SEGMENTS_GEN_FILE = "segments.gen";
    public static final int DEFAULT_START_INDEX = 1;
}
