/*
 * Cycles through the children in list order using one counter that is shared by every caller and
 * thread, and returns the chosen child's data as UTF-8.
 */
package com.v5.zookeeper.client.strategies;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.recipes.cache.ChildData;

public class RoundRobinSelectChildDataStrategy implements ISelectChildDataStrategy {

    private final AtomicInteger index = new AtomicInteger(0);

    @Override
    public String selectChildData(List<ChildData> dataList) {
        if(dataList.size()==0)
            return null;
        // Masking with Integer.MAX_VALUE keeps the index non-negative after the counter wraps: for
        // example, Integer.MIN_VALUE & MAX_VALUE is 0, so the cycle restarts rather than producing
        // a negative modulo.
        int thisIndex = index.getAndIncrement() & Integer.MAX_VALUE;
        return new String(dataList.get(thisIndex%dataList.size()).getData(), Charset.forName("utf-8"));
    }
}
