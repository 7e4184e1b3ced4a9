/*
 * Callback contract that receives a configuration string through one method.
 */
package com.v5.zookeeper.client.IService;

public interface IZnodeConfigListen {

    void config(String znodeConfig);
}
