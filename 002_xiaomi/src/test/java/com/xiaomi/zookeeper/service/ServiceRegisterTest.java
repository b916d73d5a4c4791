/*
 * Checks the service registration nodes. ServiceRegister writes an ephemeral node named host:port
 * under root/service/Pool, holding host, port, a service level and the extra properties. shutdown
 * removes that node but leaves Pool in place. FrontendZKRegister is expected to do the same under
 * /frontend_services for the local host IP.
 */
package com.xiaomi.zookeeper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xiaomi.miliao.utils.NetworkUtil;
import com.xiaomi.miliao.zookeeper.EmbeddedZooKeeper;
import com.xiaomi.miliao.zookeeper.ZKClient;
import com.xiaomi.miliao.zookeeper.ZKFacade;

import java.util.Properties;

import org.junit.Test;

public class ServiceRegisterTest {

    @Test
    public void registersTheHostAndPortAndRemovesThemOnShutdown() throws Exception {
        EmbeddedZooKeeper.start();
        Properties extra = new Properties();
        extra.setProperty("weight", "3");
        ServiceRegister register = new ServiceRegister("/message_handler/", "im_dispatch", "10.0.0.9", 9088, extra);
        register.register();

        ZKClient client = ZKFacade.getClient();
        String node = "/message_handler/im_dispatch/Pool/10.0.0.9:9088";
        Properties props = client.getData(Properties.class, node);
        assertEquals("10.0.0.9", props.getProperty("host"));
        assertEquals("9088", props.getProperty("port"));
        // The service level of 10 is not among the given properties, so the register adds it,
        // while weight 3 comes through from extra.
        assertEquals("10", props.getProperty("server.service.level"));
        assertEquals("3", props.getProperty("weight"));
        assertTrue(client.getZKStat(node).isEphemeral());

        register.shutdown();
        assertFalse(client.exists(node));
        assertTrue(client.exists("/message_handler/im_dispatch/Pool"));
    }

    @Test
    public void frontendRegisterUsesTheFrontendRootAndThisHost() throws Exception {
        EmbeddedZooKeeper.start();
        FrontendZKRegister register = new FrontendZKRegister("web", 8080);
        register.register();
        String node = "/frontend_services/web/Pool/" + NetworkUtil.getLocalHostIp() + ":8080";
        assertTrue(ZKFacade.getClient().exists(node));
        register.shutdown();
        assertFalse(ZKFacade.getClient().exists(node));
    }
}
