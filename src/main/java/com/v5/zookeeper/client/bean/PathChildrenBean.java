/*
 * Keeps one PathChildrenCache per znode path in a concurrent map, so threads can register and look
 * up caches without extra locking.
 */
package com.v5.zookeeper.client.bean;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;

public class PathChildrenBean {
    private ConcurrentMap<String, PathChildrenCache> listenPathData = Maps.newConcurrentMap();

    public void addPatchChildrenCache(String znodePath, PathChildrenCache pathChildrenCache) {
        // putIfAbsent keeps the first cache given for a path; a later cache for that path is
        // neither stored nor closed.
        listenPathData.putIfAbsent(znodePath, pathChildrenCache);
    }

    public PathChildrenCache getPathChildrenCache(String path) {
        // Returns null when no cache was registered for the path.
        return listenPathData.get(path);
    }
}
