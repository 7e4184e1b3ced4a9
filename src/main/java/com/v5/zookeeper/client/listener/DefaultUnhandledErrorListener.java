/*
 * Logs each error Curator reports as unhandled, passing the throwable as the last argument so that
 * SLF4J prints its stack trace.
 */
package com.v5.zookeeper.client.listener;

import org.apache.curator.framework.api.UnhandledErrorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUnhandledErrorListener implements UnhandledErrorListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultUnhandledErrorListener.class);
    @Override
    public void unhandledError(String message, Throwable e) {
        LOGGER.error("[unhandled-Error].message:{}",message,e);
    }
}
