/*
 * Builds a commons-pool GenericObjectPool.Config from the index-pool.properties resource.
 * createConfig loads the file, then copies each known key onto the matching Config field: numeric
 * keys through Integer.parseInt, boolean keys through evaluateBoolProp, and the exhausted action
 * through a FAIL, GROW or BLOCK match. Keys that are absent or empty keep the library default, and
 * a read failure becomes an IndexerException.
 */
package com.pb.spectrum.component.index;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This class configure the Index instance pool configurations
 * 
 *
 * 
 */
public class IndexInstancePoolConfig
{
    /** LOGGER */
    private static final Log log =
        LogFactory.getLog(IndexInstancePoolConfig.class);

    
    // Constants
    private static final String POOL_PROPERTIES = "index-pool.properties";

    /**
     * Each key names a property in the resource file and maps onto one field of
     * GenericObjectPool.Config.
     */
    private static final String MAX_ACTIVE = "pool.max.active";
    private static final String MAX_WAIT = "pool.max.wait";
    
    /**
     * Accepted values are FAIL, GROW or BLOCK, matched ignoring case; any other text leaves the
     * Config default unchanged.
     */
    private static final String WHEN_EXHAUSTED_ACTION = "pool.when.exhausted.action";
    
    private static final String MAX_IDLE = "pool.max.idle";
    private static final String MIN_IDLE = "pool.min.idle";

    private static final String TEST_ON_BORROW = "pool.test.on.borrow";
    private static final String TEST_ON_RETURN = "pool.test.on.return";
    
    private static final String TIME_BETWEEN_EVICTION = "pool.time.between.eviction";
    private static final String NUM_TESTS_PER_EVICTION = "pool.max.tests.per.eviction";
    private static final String MIN_EVICTABLE_IDLE_TIME = "pool.minimum.evictable.idle.time";

    private static final String TEST_WHILE_IDLE = "pool.test.while.idle";
    /**
     * Boolean properties are true only when they equal this text, ignoring case, so True gives
     * true but yes or 1 gives false.
     */
    private static final String TRUE = "TRUE";


	public static GenericObjectPool.Config createConfig()
			throws IndexerException {
		Properties properties = new Properties();
		// The name has no leading slash, so getResourceAsStream looks for it in this class's
		// package; try-with-resources closes the stream after loading.
		try (InputStream in = IndexInstancePoolConfig.class.getResourceAsStream(POOL_PROPERTIES)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IndexerException("Error while loading " + POOL_PROPERTIES,
					e);
		}
		GenericObjectPool.Config conf = new GenericObjectPool.Config();

		String propString = properties.getProperty(MAX_ACTIVE);
		if (propString != null && !propString.equals("")) {
			// Integer.parseInt throws NumberFormatException on non-numeric text such as 10s; it is
			// not caught here, so it reaches the caller unwrapped.
			conf.maxActive = Integer.parseInt(propString);
		}
		
		propString = properties.getProperty(MAX_WAIT);
		if (propString != null && !propString.equals("")) {
			conf.maxWait = Integer.parseInt(propString);
		}
		
		propString = properties.getProperty(MAX_IDLE);
		if (propString != null && !propString.equals("")) {
			conf.maxIdle = Integer.parseInt(propString);
		}
		
		propString = properties.getProperty(MIN_IDLE);
		if (propString != null && !propString.equals("")) {
			conf.minIdle = Integer.parseInt(propString);
		}
		
		
		propString = properties.getProperty(TIME_BETWEEN_EVICTION);
		if (propString != null && !propString.equals("")) {
			// Millisecond values are parsed as int and widened into the Config's long fields, so
			// each must be at most 2147483647.
			conf.timeBetweenEvictionRunsMillis = Integer.parseInt(propString);
		}
		
		propString = properties.getProperty(NUM_TESTS_PER_EVICTION);
		if (propString != null && !propString.equals("")) {
			conf.numTestsPerEvictionRun = Integer.parseInt(propString);
		}
		
		propString = properties.getProperty(MIN_EVICTABLE_IDLE_TIME);
		if (propString != null && !propString.equals("")) {
			conf.minEvictableIdleTimeMillis = Integer.parseInt(propString);
		}
		
		
		propString = properties.getProperty(TEST_ON_BORROW);
		if (propString != null && !propString.equals("")) {
			conf.testOnBorrow = evaluateBoolProp(propString);
		}
		
		
		propString = properties.getProperty(TEST_ON_RETURN);
		if (propString != null && !propString.equals("")) {
			conf.testOnReturn = evaluateBoolProp(propString);
		}
		
		
		propString = properties.getProperty(TEST_WHILE_IDLE);
		if (propString != null && !propString.equals("")) {
			conf.testWhileIdle = evaluateBoolProp(propString);
		}
		
		propString = properties.getProperty(WHEN_EXHAUSTED_ACTION);
		if (propString != null && !propString.equals("")) {
			if(propString.equalsIgnoreCase("FAIL")){
				conf.whenExhaustedAction=GenericObjectPool.WHEN_EXHAUSTED_FAIL;
			}else if(propString.equalsIgnoreCase("GROW")){
				conf.whenExhaustedAction=GenericObjectPool.WHEN_EXHAUSTED_GROW;
			}else if(propString.equalsIgnoreCase("BLOCK")){
				conf.whenExhaustedAction=GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
			}
		}
		
		// The guard means the string concatenations run only when debug logging is enabled.
		if(log.isDebugEnabled()){
			log.debug("conf.conf.maxActive: "+conf.maxActive);
			log.debug("conf.maxIdle: "+conf.maxIdle);
			log.debug("conf.maxWait: "+conf.maxWait);
			log.debug("conf.minEvictableIdleTimeMillis: "+conf.minEvictableIdleTimeMillis);
			log.debug("conf.minIdle: "+conf.minIdle);
			log.debug("conf.numTestsPerEvictionRun: "+conf.numTestsPerEvictionRun);
			log.debug("conf.testOnBorrow: "+conf.testOnBorrow);
			log.debug("conf.testOnReturn: "+conf.testOnReturn);
			log.debug("conf.testWhileIdle: "+conf.testWhileIdle);
			log.debug("conf.timeBetweenEvictionRunsMillis: "+conf.timeBetweenEvictionRunsMillis);
			log.debug("conf.whenExhaustedAction: "+conf.whenExhaustedAction);
		}
		// A new Config is built on each call; nothing is cached between calls.
		return conf;
	}
	
	private static boolean evaluateBoolProp(String value) {
		// Never receives null, because every call site checks the property for null and empty text
		// first, so equalsIgnoreCase cannot throw here.
		return value.equalsIgnoreCase(TRUE);
	}
}
