/*
 * Runs after a connection is made. It reads the parent znode's data into Panda as the current
 * config and leaves ZnodeConfigWatcher watching that node. It then starts a PathChildrenCache for
 * each configured listen path and hands each cache to PathChildrenBean. Each step logs its own
 * failures, so a read error or one bad listen path does not stop the other work.
 */
package com.v5.zookeeper.client.service;

import com.v5.zookeeper.client.Panda;
import com.v5.zookeeper.client.bean.PandaConfig;
import com.v5.zookeeper.client.bean.PathChildrenBean;
import com.v5.zookeeper.client.listener.ZnodeConfigWatcher;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.state.ConnectionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description 连接成功后的动作
 */
public class AfterConnectService
{

    private Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Autowired
    private Panda panda;

    @Autowired
    private ZnodeConfigWatcher znodeConfigWatcher;

    @Autowired
    private PathChildrenBean pathChildrenBean;

    public void handleCurrentZnodeConfig(CuratorFramework client, ConnectionState newState)
    {
        LOGGER.debug("[handle-config].");
        String parentZnode = panda.getPandaConfig().getParentZnode();
        // The client and path must be set before getData registers the watcher, because a change
        // event can arrive as soon as the watch exists.
        znodeConfigWatcher.setClient(client);
        znodeConfigWatcher.setParentZnode(parentZnode);
        try
        {
            byte[] data = client.getData().usingWatcher(znodeConfigWatcher).forPath(parentZnode);
            // If the node holds no data, the config becomes an empty string rather than null.
            String configStr = "";
            if (null != data)
            {
                configStr = new String(data, Charset.forName("utf-8"));
            }
            panda.setCurrentZnodeConfig(configStr);
            LOGGER.info("config:{}", panda.getCurrentZnodeConfig());
        } catch (Exception e)
        {
            LOGGER.error("fails to set watcher.", e);
        }
    }

    public void eventListen()
    {

        LOGGER.debug("[handle-event-listen].");
        List<PandaConfig.ZnodeEvent> znodeEvents = panda.getPandaConfig().getZnodeListListen();
        // A null or empty list means no caches are started.
        if (null == znodeEvents || znodeEvents.size() < 1)
        {
            return;
        }

        for (PandaConfig.ZnodeEvent znodeEvent : znodeEvents)
        {
            String listenPath = znodeEvent.getZnode();

            try
            {
                // Passing true makes the cache keep each child's data as well as its path. The
                // cache uses Panda's framework, not the client passed to handleCurrentZnodeConfig.
                PathChildrenCache pathChildrenCache = new PathChildrenCache(panda.getCuratorFramework(), listenPath, true);
                pathChildrenCache.start();
                // Only a cache that started without an exception is handed over; a failed path is
                // logged and skipped.
                pathChildrenBean.addPatchChildrenCache(listenPath,pathChildrenCache);
            } catch (Exception e)
            {
                LOGGER.error(e.getMessage(),e);
            }
        }
    }

}
