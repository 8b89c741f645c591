/*
 * Callback told the new cache state of the item with the given URI.
 */
package com.taltavia;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
