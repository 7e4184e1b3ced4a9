/*
 * A mutable holder that pairs a registered service's bean with the znode path it was written to.
 * The job tests and the example read the path and bean back from the lists the utility returns.
 */
package com.v5.zookeeper.client.bean;

/**
 * A registered service together with the znode path it was written to.
 */
public class ServiceWithPathBean {
    private String path;
    private ServiceBean serviceBean;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ServiceBean getServiceBean() {
        return serviceBean;
    }

    public void setServiceBean(ServiceBean serviceBean) {
        this.serviceBean = serviceBean;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ServiceWithPathBean{");
        sb.append("path='").append(path).append('\'');
        // append(Object) goes through String.valueOf, so a missing bean prints as null and the
        // bean's own toString supplies the nested text.
        sb.append(", serviceBean=").append(serviceBean);
        sb.append('}');
        return sb.toString();
    }
}
