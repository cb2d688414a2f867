/*
 * Holds the URL patterns, init script and expiry time the web activity caches; other code reads
 * the package-private fields directly, and the setters only assign them.
 */
package ru.quavinia.android.ui;

import java.util.List;

import ru.quavinia.android.vo.UrlPattern;

class PatternsCache {

    List<UrlPattern> urlPatterns;
    String initScript;
    long expireTime;

    void setUrlPatterns(List<UrlPattern> urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    void setInitScript(String initScript) {
        this.initScript = initScript;
    }

    void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
