package com.v5.zookeeper.client.bean;

/**
 * A service to register; written as JSON into its znode under the service parent path.
 */
public class ServiceBean {
    /**
     * Service name; the znode of the service lies under a node of this name.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name is written in quotes, so a null name prints as name='null'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ServiceBean{");
        sb.append("name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
