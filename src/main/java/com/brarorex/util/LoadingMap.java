/*
 * Caches values computed per key by a loading function, calling it at most once per key as long as
 * the result is non-null. The map-wide lock guards only the creation of a key's holder. A per-key
 * lock then guards the load, so slow loads of different keys can run in parallel.
 */
package com.brarorex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingMap<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(LoadingMap.class);

    private final Map<K, Item<V>> map = new ConcurrentHashMap<>();

    private Function<K, V> loadingFunc;

    public LoadingMap(Function<K, V> loadingFunc) {
        this.loadingFunc = loadingFunc;
    }

    public V getValue(K key) {
        // ensure the key has an entry in the wrapper map
        synchronized (this) {
            if (!map.containsKey(key)) {
                map.put(key, new Item());
            }
        }

        // now ensure value set once only if needed
        Item<V> item = map.get(key);
        synchronized (item) {
            // A null load result leaves the holder empty, so the next call loads again.
            if (item.value == null) {
                logger.debug("Loading key {}", key);
                item.value = loadingFunc.apply(key);
            } else {
                logger.debug("Using value for key {}", key);
            }
        }
        return item.value;
    }

    private class Item<V> {

        V value;
    }
}
