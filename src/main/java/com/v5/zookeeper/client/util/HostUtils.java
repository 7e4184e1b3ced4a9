/*
 * Lazily creates one random 32-character hex id with double-checked locking, then returns that
 * same id on every later call.
 */
package com.v5.zookeeper.client.util;

import java.util.UUID;

public class HostUtils {
    private static volatile String randomId;

    public static String getRandomNodeId() {
        if(null==randomId){
            synchronized (HostUtils.class){
                if(null==randomId){
                    // Removing the dashes from the UUID text leaves 32 hex characters.
                    randomId = UUID.randomUUID().toString().replace("-","");
                }
            }
        }
        return randomId;
    }
}
