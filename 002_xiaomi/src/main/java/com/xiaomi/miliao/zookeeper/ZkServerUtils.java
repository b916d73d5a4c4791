/*
 * Turns a "host:port" domain into a comma-separated ZooKeeper connect string. getZkServers checks
 * the format and getHosts resolves every address of the host, appending the port to each.
 * Malformed input yields null, and an unresolvable host yields an empty string.
 */
package com.xiaomi.miliao.zookeeper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ZkServerUtils {

    private static final String PORT_SEG = ":";
    private static final String SERVER_SEG = ",";

    /**
     * 根据zk域名和端口号合并成符合zk规范的字符串
     *
     * @return String
     */
    public static String getZkServers(String zkDomain) {
        if (StringUtils.isBlank(zkDomain)) {
            return null;
        }
        // Exactly one colon is required; an input with no colon or several colons splits into a
        // count other than two and returns null.
        String[] serverAndPorts = zkDomain.split(PORT_SEG);

        if (serverAndPorts == null || serverAndPorts.length != 2) {
            return null;
        }

        String host = serverAndPorts[0];
        String port = serverAndPorts[1];

        if (!StringUtils.isNumeric(port)) {
            return null;
        }

        List<String> hosts = getHosts(host, port);
        String zkServers = StringUtils.join(hosts, SERVER_SEG);

        return zkServers;
    }

    /**
     * 通过host获得出口ip并加上端口号
     *
     * @return List<String>
     */
    private static List<String> getHosts(String host, String port) {
        InetAddress[] addresses = null;

        try {
            // A failed lookup is printed and handled the same as finding no addresses.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (addresses == null || addresses.length < 1) {
            return Collections.emptyList();
        }

        List<String> hosts = new ArrayList<String>();

        for (InetAddress address : addresses) {
            hosts.add(address.getHostAddress() + PORT_SEG + port);
        }

        return hosts;
    }
}
