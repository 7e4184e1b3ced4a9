/*
 * Spring-injected facade for service lookup and registration. The select methods fetch the
 * PathChildrenCache for a path from PathChildrenBean, take its current children, and either decode
 * them all or hand them to one of the three selection strategies. Registration is passed on to
 * DelayService, and the znode path queries are passed on to Panda.
 */
package com.v5.zookeeper.client.util;

import com.v5.zookeeper.client.Panda;
import com.v5.zookeeper.client.bean.PathChildrenBean;
import com.v5.zookeeper.client.bean.ServiceBean;
import com.v5.zookeeper.client.bean.ServiceWithPathBean;
import com.v5.zookeeper.client.service.DelayService;
import com.v5.zookeeper.client.strategies.RandomSelectChildDataStrategy;
import com.v5.zookeeper.client.strategies.RoundRobinSelectChildDataStrategy;
import com.v5.zookeeper.client.strategies.StickySelectChildDataStrategy;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class PandaUtil {

    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private DelayService delayService;

    @Autowired
    private PathChildrenBean pathChildrenBean;

    @Autowired
    private RoundRobinSelectChildDataStrategy roundRobinSelectChildDataStrategy;

    @Autowired
    private RandomSelectChildDataStrategy randomSelectChildDataStrategy;

    @Autowired
    private StickySelectChildDataStrategy stickySelectChildDataStrategy;

    @Autowired
    private Panda panda;
    /**
     * 注册服务，交由DelayService处理
     */
    public void serviceRegist(List<ServiceBean> serviceBeans){
        Assert.notNull(serviceBeans,"serviceBeans should not null");
        LOGGER.debug("[service-regist]");
        // The beans are only queued with DelayService here; this method does not write anything to
        // ZooKeeper itself.
        delayService.addServiceBeans(serviceBeans);
    }

    /**
     * 获取服务目录下所有子节点
     */
    public List<String> selectChildrenData(String path) {
        List<String> result = new ArrayList<>();
        // If no cache exists for the path, the result stays an empty list instead of null.
        PathChildrenCache childrenCache = pathChildrenBean.getPathChildrenCache(path);
        if (null != childrenCache) {
            List<ChildData> childDatas = childrenCache.getCurrentData();
            if (null != childDatas) {
                for (ChildData childData : childDatas) {
                    // Each child's data is decoded as UTF-8 and kept in the order the cache
                    // returns it.
                    result.add(new String(childData.getData(), Charset.forName("utf-8")));
                }
            }
        }
        return result;
    }

    /**
     * 随机从子节点目录中某一节点返回
     */
    public String selectRandomChildData(String path) {
        String result = null;

        PathChildrenCache childrenCache = pathChildrenBean.getPathChildrenCache(path);
        if (null != childrenCache) {
            List<ChildData> childDatas = childrenCache.getCurrentData();
            // A path that has a cache but no children gives null, because the strategy returns
            // null for an empty list.
            result = randomSelectChildDataStrategy.selectChildData(childDatas);
        }
        return result;
    }

    /**
     * 优先前往其中某个服务
     */
    public String selectStickyChildData(String path) {
        String result = null;

        PathChildrenCache childrenCache = pathChildrenBean.getPathChildrenCache(path);
        if (null != childrenCache) {
            List<ChildData> childDatas = childrenCache.getCurrentData();
            // One sticky strategy instance serves every path, so switching paths makes the
            // remembered child absent from the new list and forces a reselection.
            result = stickySelectChildDataStrategy.selectChildData(childDatas);
        }
        return result;
    }

    /**
     * 轮询
     */
    public String selectRoundRobinChildData(String path) {
        String result = null;

        PathChildrenCache childrenCache = pathChildrenBean.getPathChildrenCache(path);
        if (null != childrenCache) {
            List<ChildData> childDatas = childrenCache.getCurrentData();
            // The round-robin counter is likewise shared across all paths, so calls for different
            // paths advance the same counter.
            result = roundRobinSelectChildDataStrategy.selectChildData(childDatas);
        }
        return result;
    }

    /**
     * 查询当前服务的znode路径
     */
    public String getCurrentZnodePath() {
        return panda.getCurrentZnodePath();
    }

    public List<ServiceWithPathBean> getCurrentZnodeServicePaths() {
        return panda.getCurrentZnodeServicePaths();
    }
    /**
     * 查询当前服务的负载znode路径
     */
    public String getCurrentZnodeLoadPath() {
        return panda.getCurrentZnodeLoadPath();
    }
}
