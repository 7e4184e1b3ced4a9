/*
 * A sample config listener that logs each config string it receives at debug level and does
 * nothing else with it.
 */
package com.v5.zookeeper.client.sample;

import com.v5.zookeeper.client.IService.IZnodeConfigListen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 配置感知的服务
 */
public class FrontServerZnodeConfigListen implements IZnodeConfigListen {

    private Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Override
    public void config(String configStr) {
        LOGGER.debug("[receive-config].config:{}",configStr);
    }
}
