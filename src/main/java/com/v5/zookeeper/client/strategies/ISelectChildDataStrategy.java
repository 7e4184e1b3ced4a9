/*
 * Contract for picking one cached ZooKeeper child and returning its data as text.
 */
package com.v5.zookeeper.client.strategies;

import java.util.List;

import org.apache.curator.framework.recipes.cache.ChildData;

public interface ISelectChildDataStrategy {

    String selectChildData(List<ChildData> list);
}
