/*
 * Picks a uniformly random child from the list and decodes its data as UTF-8.
 */
package com.v5.zookeeper.client.strategies;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Random;

import org.apache.curator.framework.recipes.cache.ChildData;

public class RandomSelectChildDataStrategy implements ISelectChildDataStrategy {

    private final Random random = new Random();

    @Override
    public String selectChildData(List<ChildData> dataList) {
        // An empty list yields null, and it also keeps nextInt from being called with a bound of
        // zero, which it rejects.
        if (dataList.size() == 0)
            return null;
        int index = random.nextInt(dataList.size());

        return new String(dataList.get(index).getData(), Charset.forName("utf-8"));
    }
}
