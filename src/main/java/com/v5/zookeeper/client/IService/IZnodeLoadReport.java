/*
 * Contract for a component that supplies load information as a string.
 */
package com.v5.zookeeper.client.IService;

public interface IZnodeLoadReport {
    String getLoadInfo();
}
