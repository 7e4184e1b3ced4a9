/*
 * A sample load reporter that returns a small JSON text holding the current time in milliseconds
 * and a fixed CPU figure of 10%.
 */
package com.v5.zookeeper.client.sample;

import com.v5.zookeeper.client.IService.IZnodeLoadReport;

/**
 * @description 负责收敛负载信息
 */
public class FrontServerZnodeLoadReport implements IZnodeLoadReport {

    @Override
    public String getLoadInfo() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{\n" +
                "  \"timestamp\":\"").append(System.currentTimeMillis()).append("\",\n" +
                "  \"cpu\":\"10%\"\n" +
                "}");
        return stringBuffer.toString();
    }
}
