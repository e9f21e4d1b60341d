/*
 * Stand-in for the audience-measurement SDK (com.gemius.sdk.audience), which can't be had here:
 * it keeps the settings and sends no hits.
 */
package com.gemius.sdk.audience;

public class AudienceConfig {
    private static final AudienceConfig SINGLETON = new AudienceConfig();
    private String hitCollectorHost;
    private String scriptIdentifier;

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setHitCollectorHost(String host) {
        this.hitCollectorHost = host;
    }

    public void setScriptIdentifier(String identifier) {
        this.scriptIdentifier = identifier;
    }
}
