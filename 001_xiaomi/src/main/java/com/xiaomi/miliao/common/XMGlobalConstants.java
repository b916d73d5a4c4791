package com.xiaomi.miliao.common;

/**
 * Global Constants.<br/>
 * Please add new constants here.
 */
public interface XMGlobalConstants {

    /**
     * Domain name (.net).
     */
    String DOMAIN_NET = "net-domain.example";

    /**
     * Domain name (.com).
     */
    String DOMAIN_COM = "com-domain.example";
}
