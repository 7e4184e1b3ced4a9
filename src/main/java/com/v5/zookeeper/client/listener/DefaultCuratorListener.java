/*
 * Logs every Curator background event at debug level together with the client that raised it, and
 * takes no other action.
 */
package com.v5.zookeeper.client.listener;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.api.CuratorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCuratorListener implements CuratorListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCuratorListener.class);

    @Override
    public void eventReceived(CuratorFramework client, CuratorEvent event) throws Exception {
        LOGGER.debug("[curator-linsten].client:{},event:{}",client,event);
    }
}
