package com.pb.spectrum.component.index.configuration;

/**
 * Index management permission and role names begin with SECURITY_PREFIX, so changing it changes
 * every name built from it.
 */
public class SecurityConstants {
    /**
     * The prefix of the security permission and role names for index management.
     */
    public static final String SECURITY_PREFIX = "AMM.Search Index Management"; 
}
