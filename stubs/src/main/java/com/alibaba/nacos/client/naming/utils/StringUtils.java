/*
 * The nacos-client 0.x class that dubbo-registry-nacos 0.0.2 calls when its NacosRegistryFactory builds the Nacos
 * properties from the registry URL; nacos-client 2.x no longer has it. Only the member that factory calls.
 */
package com.alibaba.nacos.client.naming.utils;

public class StringUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
