/*
 * Builds children whose data equals their name, so each strategy's answer names the child it
 * picked. Every test makes its own strategy, so round-robin and sticky counters start from zero.
 * The tests cover round-robin's modulo rule, sticky's keep-until-gone rule, random membership, and
 * empty input.
 */
package com.v5.zookeeper.client.strategies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.zookeeper.data.Stat;
import org.junit.Test;

/**
 * The rules by which each strategy picks one child.
 */
public class SelectChildDataStrategyTest {

    private static final ChildData A = child("a");
    private static final ChildData B = child("b");
    private static final ChildData C = child("c");

    /**
     * A blank Stat is enough here, because the assertions compare only the returned data, which
     * decodes to the name.
     */
    private static ChildData child(String name) {
        return new ChildData("/list/" + name, new Stat(), name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void roundRobinTakesTheCounterModuloTheListSize() {
        ISelectChildDataStrategy strategy = new RoundRobinSelectChildDataStrategy();
        // The counter starts at 0 and rises by one per call whatever the list size: 0, 1, 2, 3 mod
        // 3 give a, b, c, a, and 4 mod 2 = 0 picks C, the first of [C, B].
        List<ChildData> three = Arrays.asList(A, B, C);
        assertEquals("a", strategy.selectChildData(three));
        assertEquals("b", strategy.selectChildData(three));
        assertEquals("c", strategy.selectChildData(three));
        assertEquals("a", strategy.selectChildData(three));
        // counter 4 over two children
        assertEquals("c", strategy.selectChildData(Arrays.asList(C, B)));
    }

    @Test
    public void stickyKeepsItsChildWhileListedAndMovesOnOnceItLeaves() {
        ISelectChildDataStrategy strategy = new StickySelectChildDataStrategy();
        // The first pick uses counter 0, index 0 of [A, B]. Afterwards membership, not position,
        // keeps a chosen.
        assertEquals("a", strategy.selectChildData(Arrays.asList(A, B)));
        assertEquals("a", strategy.selectChildData(Arrays.asList(B, A)));
        assertEquals("a", strategy.selectChildData(Arrays.asList(C, A, B)));
        // a has left: the reselection counter is now 1
        assertEquals("c", strategy.selectChildData(Arrays.asList(B, C)));
        // c stays chosen even though it is now first rather than second.
        assertEquals("c", strategy.selectChildData(Arrays.asList(C, B)));
    }

    @Test
    public void randomReturnsAMemberOfTheList() {
        ISelectChildDataStrategy strategy = new RandomSelectChildDataStrategy();
        // Twenty draws check only that each result belongs to the list, not how results are
        // spread.
        for (int i = 0; i < 20; i++) {
            assertTrue(Arrays.asList("a", "b", "c").contains(strategy.selectChildData(Arrays.asList(A, B, C))));
        }
    }

    @Test
    public void eachReturnsNullOnAnEmptyList() {
        // The same empty list gives null from all three strategies, before any counter has moved.
        List<ChildData> empty = Collections.emptyList();
        assertNull(new RandomSelectChildDataStrategy().selectChildData(empty));
        assertNull(new RoundRobinSelectChildDataStrategy().selectChildData(empty));
        assertNull(new StickySelectChildDataStrategy().selectChildData(empty));
    }
}
