/*
 * Remembers one chosen child and keeps returning its data while that child is still in the list it
 * is given. When the child is gone, it picks another by advancing a counter modulo the list size.
 * The remembered child and the counter are single per instance, so every caller of the same
 * instance shares them.
 */
package com.v5.zookeeper.client.strategies;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.recipes.cache.ChildData;

public class StickySelectChildDataStrategy implements ISelectChildDataStrategy {

    private final AtomicReference<ChildData> dataAtomicReference = new AtomicReference<>(null);
    private final AtomicInteger index = new AtomicInteger();

    /**
     * 保持选中同一个子节点，直到该节点不在列表中才重新选择
     */
    @Override
    public String selectChildData(List<ChildData> dataList) {
        ChildData childData = dataAtomicReference.get();
        String result = null;

        if (null != childData) {
            // Membership is tested with ChildData.equals on the cached entry, so the remembered
            // child must match an entry of the current list for it to stay chosen.
            if (!dataList.contains(childData)) {
                dataAtomicReference.set(null);
            }
        }

        childData = dataAtomicReference.get();

        if (null == childData) {
            if (dataList.size() == 0) {
                return null;
            }
            // The counter advances on each reselection, so a dropped child is replaced by the next
            // position rather than by the same slot again.
            int thisIndex = Math.abs(index.getAndIncrement());
            childData = dataList.get(thisIndex % dataList.size());
            dataAtomicReference.set(childData);
        }

        if (null != childData) {
            result = new String(childData.getData(), Charset.forName("utf-8"));
        }

        return result;
    }
}
