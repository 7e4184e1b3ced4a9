/*
 * Reacts to Curator connection-state changes by running follow-up work on one background thread.
 * On CONNECTED it reads and watches the parent znode's config, then starts the configured
 * child-path caches. On LOST it only marks the session as invalid. The next RECONNECTED clears
 * that mark, restarts the ZooKeeper client through Panda and queues the service registrations in
 * DelayService again. The flag is the only state carried between callbacks, so the restart happens
 * only when a LOST came before the RECONNECTED.
 */
package com.v5.zookeeper.client.listener;

import com.v5.zookeeper.client.Panda;
import com.v5.zookeeper.client.service.AfterConnectService;
import com.v5.zookeeper.client.service.DelayService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientConnListener implements ConnectionStateListener, DisposableBean {

    private Logger LOGGER = LoggerFactory.getLogger(ClientConnListener.class);

    /**
     * A single thread runs submitted tasks one at a time in submission order, so a restart queued
     * on reconnect never overlaps with connect handling, and the Curator callback thread is not
     * held up by these calls.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    @Autowired
    private AfterConnectService afterConnectService ;

    @Autowired
    private Panda panda;

    @Autowired
    private DelayService delayService;


    /**
     * Set by LOST and read-and-cleared by RECONNECTED. Because getAndSet does both at once, one
     * lost session triggers at most one restart even if RECONNECTED arrives twice.
     */
    private AtomicBoolean isSessionInvalid = new AtomicBoolean(false);

    /**
     * Stops the executor's thread.
     */
    @Override
    public void destroy() {
        service.shutdownNow();
    }

    @Override
    public void stateChanged(final CuratorFramework client, final ConnectionState newState) {
        LOGGER.debug("[conn-listen].client:{},connectionState:{}",client,newState);
        switch (newState){
            case CONNECTED:
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Both calls run in this one task in this order: the config watch is set
                        // first, then the child-path caches start.
                        afterConnectService.handleCurrentZnodeConfig(client,newState);
                        afterConnectService.eventListen();
                    }
                });
                break;
            case SUSPENDED:
                break;
            case RECONNECTED:{
                LOGGER.debug("[conn-listen].client:{},connectionState:{}.reconnected.",client,newState);
                // Example: LOST then RECONNECTED finds true and restarts. A RECONNECTED with no
                // LOST before it finds false and only logs.
                if(isSessionInvalid.getAndSet(false)){
                    LOGGER.debug("[conn-listen].client:{},connectionState:{}.session is invalid. restart zookeeper.",client,newState);
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            // 实时构建新的连接
                            panda.restartZookeeper();
                            // 重新触发微服务注册信息的新增
                            delayService.serviceRegistAfterReconnect();
                        }
                    });
                }else {
                    LOGGER.debug("[conn-listen].client:{},connectionState:{}.session is ok. no operation.",client,newState);
                }
            }
            break;
            case LOST:{
                LOGGER.debug("[conn-listen].client:{},connectionState:{}.LOST.",client,newState);
                // Only records the loss here; the restart waits for RECONNECTED so that it runs
                // once a connection exists again.
                isSessionInvalid.set(true);
            }
            break;
            case READ_ONLY:
                LOGGER.debug("[conn-listen].client:{},connectionState:{}.readOnly.",client,newState);
                break;
            // Reached for any state not named in the cases above; it is logged as an error and
            // otherwise ignored.
            default:
                LOGGER.error("state:{} not support.",newState);
                break;
        }
    }
}
