/*
 * Spring bean that reads a JSON settings file from the classpath, builds a Curator ZooKeeper
 * client from it and registers an ephemeral znode for this server. Spring calls afterPropertiesSet
 * once injection is done. It runs init first, because startZookeeper takes its server address and
 * timeouts from the parsed pandaConfig. Whenever the configuration string is set, it is handed to
 * a config listener on a single-thread executor, so notifications run one at a time in submission
 * order. The bean also keeps service-path and load-path fields for other code, and exposes the
 * client and a cached pool. destroy stops both executors and closes the client.
 */
package com.v5.zookeeper.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.v5.zookeeper.client.IService.IZnodeConfigListen;
import com.v5.zookeeper.client.bean.PandaConfig;
import com.v5.zookeeper.client.bean.ServiceWithPathBean;
import com.v5.zookeeper.client.listener.ClientConnListener;
import com.v5.zookeeper.client.service.ZnodeService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.UnhandledErrorListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Environment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class Panda implements InitializingBean, DisposableBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(Panda.class);
    /**
     * Runs only config-listener notifications; with one worker thread they never overlap.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private String configFile;
    private PandaConfig pandaConfig;
    @Autowired
    private ZnodeService znodeService;
    @Autowired
    private ClientConnListener clientConnListener;
    @Autowired
    private UnhandledErrorListener unhandledErrorListener;
    @Autowired
    private CuratorListener curatorListener;
    @Autowired
    private IZnodeConfigListen znodeConfigListen;
    /**
     * Set on each registEphemeralZnode call, or on demand by getCurrentZnodePath when registration
     * has not run yet.
     */
    private String currentZnodePath;

    public Panda(String configFile) {
        this.configFile = configFile;
    }

    /**
     * zookeeper服务中，储存服务的znode路径列表
     */
    private List<ServiceWithPathBean> currentZnodeServicePaths = new ArrayList<ServiceWithPathBean>();

    /**
     * 当前服务器负载路径
     */
    private String currentZnodeLoadPath;
    /**
     * 远程配置
     */
    private String currentZnodeConfig;

    private CuratorFramework curatorFramework;
    /**
     * Exposed through getExecutorService for other code; this class only shuts it down in destroy.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
        startZookeeper();
    }

    protected void init() throws IOException {
        LOGGER.debug("[panda-init].configFile:{}", configFile);
        Assert.notNull(configFile);
        // getResourceAsStream returns null when the file is missing, and InputStreamReader then
        // throws NullPointerException, so a missing file stops startup here.
        InputStreamReader configReader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(configFile));

        ObjectMapper mapper = new ObjectMapper();
        // Jackson fills the bean through its setters. Keys missing from the file keep the field
        // defaults, for example 15000 ms and 60000 ms for the timeouts.
        pandaConfig = mapper.readValue(configReader, PandaConfig.class);
        LOGGER.debug("[panda-init].success to load configFile. {}", pandaConfig);
    }

    public void startZookeeper() throws Exception {
        LOGGER.debug("=============start zookeeper ==============");
        // A login config that the deployment set is kept; the built-in name is used only when none
        // is.
        System.setProperty(Environment.JAAS_CONF_KEY, System.getProperty(Environment.JAAS_CONF_KEY, "zookeeperTest"));
        // Base sleep is 1000 ms and there are at most 3 retries; each sleep is a random multiple
        // of the base, and the possible multiple grows with the retry count.
        ExponentialBackoffRetry retryPolicy = new ExponentialBackoffRetry(1000, 3);
        // Listeners are attached and the client started only when the client is first built, so a
        // repeated call neither registers them twice nor starts the client again.
        if (null == curatorFramework) {
            // Timeouts are in milliseconds, passed in the order session then connection as
            // newClient expects.
            curatorFramework = CuratorFrameworkFactory.newClient(pandaConfig.getZookeeperServer(), pandaConfig.getSessionTimeout(), pandaConfig.getConnectionTimeout(), retryPolicy);
            curatorFramework.getConnectionStateListenable().addListener(clientConnListener);
            curatorFramework.getUnhandledErrorListenable().addListener(unhandledErrorListener);
            curatorFramework.getCuratorListenable().addListener(curatorListener);
            curatorFramework.start();
        }
        //register temporary znode
        registEphemeralZnode();
        LOGGER.debug("=============connection listener ==============");
    }

    /**
     * Stops the executors' threads and closes the client, which ends the session and its ephemeral
     * znodes.
     */
    @Override
    public void destroy() {
        service.shutdownNow();
        executorService.shutdownNow();
        // Relies on startZookeeper having built the client, since curatorFramework is null until
        // then.
        curatorFramework.close();
    }

    /**
     * Ephemeral znodes vanish when their session ends, so this keeps the existing client and only
     * recreates this server's node.
     */
    public void restartZookeeper() {
        //register temporary znode
        registEphemeralZnode();
    }

    public void registEphemeralZnode() {
        // The path is recomputed from the configuration on every call rather than reused.
        currentZnodePath = znodeService.getCurrentZnode(pandaConfig);
        try {
            // Removing a leftover node first keeps the create below from failing because the node
            // already exists; a delete failure such as "no node" is ignored.
            curatorFramework.delete().forPath(currentZnodePath);
        } catch (Exception e) {
            // the znode may not exist yet
        }
        try {
            // Missing parent nodes are created as well. A failure is logged and not rethrown, so
            // startup goes on without the node.
            curatorFramework.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(currentZnodePath, "".getBytes());
        } catch (Exception e) {
            LOGGER.error("[zookeeper-server-reconnect].fails to create znode:{},", currentZnodePath, e);
        }
    }

    public String getCurrentZnodePath() {
        if (null == currentZnodePath) {
            currentZnodePath = znodeService.getCurrentZnode(pandaConfig);
        }
        return currentZnodePath;
    }

    public String getCurrentZnodeConfig() {
        return currentZnodeConfig;
    }

    /**
     * The submitted task reads the field when it runs, not the argument passed here.
     */
    public void setCurrentZnodeConfig(String currentZnodeConfig) {
        this.currentZnodeConfig = currentZnodeConfig;
        handleConfigListen();
    }

    public void handleConfigListen() {
        LOGGER.info("[config listen.]begins to handle.");
        // Notifies only when a listener bean was injected or a non-empty listener class name is
        // configured; otherwise the new value is stored silently.
        if (null != znodeConfigListen || (null != getPandaConfig().getZnodeConfigListener() && !"".equals(getPandaConfig().getZnodeConfigListener()))) {
            LOGGER.info("[config listen.]begins to submit task.");
            service.submit(new Runnable() {
                @Override
                public void run() {
                    LOGGER.info("[config listen.]begins to invoke config hanler.");
                    try {
                        if (null == znodeConfigListen) {
                            // Loaded through the worker thread's context class loader and built
                            // with its no-arg constructor. The instance is cached in the field, so
                            // later notifications reuse it; load, cast or constructor errors are
                            // caught and logged below.
                            znodeConfigListen = (IZnodeConfigListen) (Thread.currentThread().getContextClassLoader().loadClass(getPandaConfig().getZnodeConfigListener()).newInstance());
                        }
                        znodeConfigListen.config(currentZnodeConfig);
                    } catch (Exception e) {
                        LOGGER.error("fails to notify znode config.", e);
                    }
                }
            });
        }
    }

    public boolean isConnected() {
        // Each link is checked so the call returns false instead of throwing before the client
        // exists.
        return null != getCuratorFramework() && null != getCuratorFramework().getZookeeperClient() && getCuratorFramework().getZookeeperClient().isConnected();
    }

    public PandaConfig getPandaConfig() {
        return pandaConfig;
    }

    public CuratorFramework getCuratorFramework() {
        return curatorFramework;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns the field itself, so changes a caller makes are seen by every other user of this
     * bean.
     */
    public List<ServiceWithPathBean> getCurrentZnodeServicePaths() {
        return currentZnodeServicePaths;
    }

    public String getCurrentZnodeLoadPath() {
        return currentZnodeLoadPath;
    }

    public void setCurrentZnodeLoadPath(String currentZnodeLoadPath) {
        this.currentZnodeLoadPath = currentZnodeLoadPath;
    }

    public void setCurrentZnodeServicePaths(List<ServiceWithPathBean> currentZnodeServicePaths) {
        this.currentZnodeServicePaths = currentZnodeServicePaths;
    }

}
