/*
 * Settings bean that Jackson fills from the JSON file Panda loads. Panda reads the server address,
 * both timeouts and the listener class name. The load, service, event and watch-list fields are
 * only held and printed here.
 */
package com.v5.zookeeper.client.bean;

import java.util.Arrays;
import java.util.List;

public class PandaConfig {
    /**
     * Passed unchanged to Curator as the ZooKeeper connect string, for example a comma-separated
     * list of host:port pairs.
     */
    private String zookeeperServer;
    /**
     * Milliseconds allowed to establish a connection; 15000 stays in place when the file omits the
     * key.
     */
    private int connectionTimeout = 15000;
    /**
     * Session length in milliseconds; ephemeral znodes last as long as the session. The default is
     * 60000.
     */
    private int sessionTimeout = 60000;
    private String parentZnode;
    private String currentZnode;
    /**
     * Fully qualified class name that Panda instantiates as an IZnodeConfigListen when no listener
     * bean is injected; null or empty turns that path off.
     */
    private String znodeConfigListener;
    private String znodeLoadParentPath;
    private String znodeLoadReporter;
    /**
     * Declared as Integer rather than int, so an absent value stays null instead of becoming 0.
     */
    private Integer znodeLoadReporterInterval;
    private String znodeServiceParentPath;
    private String znodeEventListener;
    /**
     * Filled from a JSON array of objects, each entry becoming one ZnodeEvent.
     */
    private List<ZnodeEvent> znodeListListen;

    /**
     * Static and public with an implicit no-arg constructor, which lets Jackson build each list
     * entry.
     */
    public static class ZnodeEvent {
        private String znode;

        public String getZnode() {
            return znode;
        }

        public void setZnode(String znode) {
            this.znode = znode;
        }

        @Override
        public String toString() {
            return "ZnodeEvent{" +
                    "znode='" + znode + '\'' +
                    '}';
        }
    }

    public String getZookeeperServer() {
        return zookeeperServer;
    }

    public void setZookeeperServer(String zookeeperServer) {
        this.zookeeperServer = zookeeperServer;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getParentZnode() {
        return parentZnode;
    }

    public void setParentZnode(String parentZnode) {
        this.parentZnode = parentZnode;
    }

    public String getCurrentZnode() {
        return currentZnode;
    }

    public void setCurrentZnode(String currentZnode) {
        this.currentZnode = currentZnode;
    }

    public String getZnodeEventListener() {
        return znodeEventListener;
    }

    public void setZnodeEventListener(String znodeEventListener) {
        this.znodeEventListener = znodeEventListener;
    }

    public List<ZnodeEvent> getZnodeListListen() {
        return znodeListListen;
    }

    public void setZnodeListListen(List<ZnodeEvent> znodeListListen) {
        this.znodeListListen = znodeListListen;
    }

    public String getZnodeLoadParentPath() {
        return znodeLoadParentPath;
    }

    public void setZnodeLoadParentPath(String znodeLoadParentPath) {
        this.znodeLoadParentPath = znodeLoadParentPath;
    }

    public String getZnodeLoadReporter() {
        return znodeLoadReporter;
    }

    public void setZnodeLoadReporter(String znodeLoadReporter) {
        this.znodeLoadReporter = znodeLoadReporter;
    }

    public String getZnodeServiceParentPath() {
        return znodeServiceParentPath;
    }

    public void setZnodeServiceParentPath(String znodeServiceParentPath) {
        this.znodeServiceParentPath = znodeServiceParentPath;
    }

    public String getZnodeConfigListener() {
        return znodeConfigListener;
    }

    public void setZnodeConfigListener(String znodeConfigListener) {
        this.znodeConfigListener = znodeConfigListener;
    }

    public Integer getZnodeLoadReporterInterval() {
        return znodeLoadReporterInterval;
    }

    public void setZnodeLoadReporterInterval(Integer znodeLoadReporterInterval) {
        this.znodeLoadReporterInterval = znodeLoadReporterInterval;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PandaConfig{");
        sb.append("zookeeperServer='").append(zookeeperServer).append('\'');
        sb.append(", connectionTimeout=").append(connectionTimeout);
        sb.append(", sessionTimeout=").append(sessionTimeout);
        sb.append(", parentZnode='").append(parentZnode).append('\'');
        sb.append(", currentZnode='").append(currentZnode).append('\'');
        sb.append(", znodeConfigListener='").append(znodeConfigListener).append('\'');
        sb.append(", znodeLoadParentPath='").append(znodeLoadParentPath).append('\'');
        sb.append(", znodeLoadReporter='").append(znodeLoadReporter).append('\'');
        sb.append(", znodeLoadReporterInterval=").append(znodeLoadReporterInterval);
        sb.append(", znodeServiceParentPath='").append(znodeServiceParentPath).append('\'');
        sb.append(", znodeEventListener='").append(znodeEventListener).append('\'');
        // The list is turned into an array so Arrays.toString prints every ZnodeEvent; a null list
        // prints as null.
        sb.append(", znodeListListen=").append(Arrays.toString(znodeListListen != null?znodeListListen.toArray():null));
        sb.append('}');
        return sb.toString();
    }
}
