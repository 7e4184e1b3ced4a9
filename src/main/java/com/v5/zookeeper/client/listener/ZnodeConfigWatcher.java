/*
 * A ZooKeeper watcher that keeps Panda's current config string in step with the parent znode's
 * data. The client and path must be set before the watch fires; AfterConnectService sets them
 * before it registers this watcher. On each data change the watcher reads the node again and sets
 * a fresh watch. Other event types are logged and ignored.
 */
package com.v5.zookeeper.client.listener;

import com.v5.zookeeper.client.Panda;

import java.nio.charset.Charset;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ZnodeConfigWatcher implements Watcher {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Autowired
    private Panda panda;

    private String parentZnode;

    private CuratorFramework client;

    @Override
    public void process(WatchedEvent event) {
        LOGGER.info("[The node event].event:{}",event);

        switch (event.getType()){
            case NodeDataChanged :{
                try {
                    // ZooKeeper watches fire only once, so reading with usingWatcher(this) arms
                    // the watch again. If this read fails, this watcher sees no further changes.
                    byte[] data = client.getData().usingWatcher(this).forPath(parentZnode);
                    panda.setCurrentZnodeConfig(new String(data, Charset.forName("utf-8")));
                    LOGGER.info("config:{}",panda.getCurrentZnodeConfig());
                } catch (Exception e){
                    LOGGER.error(e.getMessage(),e);
                }
            }
        }
    }

    public void setParentZnode(String parentZnode) {
        this.parentZnode = parentZnode;
    }

    public void setClient(CuratorFramework client) {
        this.client = client;
    }
}
