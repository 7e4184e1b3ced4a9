package com.v5.zookeeper.client.service;

import com.v5.zookeeper.client.bean.PandaConfig;
import com.v5.zookeeper.client.util.HostUtils;

import org.springframework.util.Assert;

/**
 * @description 注册中心
 */
public class ZnodeService {

    /**
     * The full node path is the parent znode, a slash, and the short path.
     */
    public String getCurrentZnode(PandaConfig pandaConfig){
        Assert.notNull(pandaConfig);
        return pandaConfig.getParentZnode() + "/" + getCurrentZnodeShortPath(pandaConfig);
    }

    /**
     * Uses the configured node id if set; otherwise the one random id HostUtils keeps for the
     * process, so every caller gets the same id.
     */
    public String getCurrentZnodeShortPath(PandaConfig pandaConfig){
        return null != pandaConfig.getCurrentZnode() ? pandaConfig.getCurrentZnode() : HostUtils.getRandomNodeId();
    }
}
