package com.xiaomi.miliao.zookeeper;

/**
 * Different flags to indicate the zk environments.
 *
 */
public enum EnvironmentType {

    NONE(true),

    // onebox in XM
    ONEBOX(false),
    // staging in XM
    STAGING(false),

    // 鹿谷机房
    LUGU(true),

    // 硅谷机房
    GUIGU(true),

    // 海航机房
    HAIHANG(true),


    // AWS Oregan
    AWS_OR(true),

    // AWS上的Staging环境
    AWS_STAGING(false),
    // AWS的SGP机房
    AWS_SGP(true),

    // calvin3 生产的机房
    AWS_C3(true),

    // calvin3机房
    C3(true),

    // stress test
    STRESS(false),

    // g-itv的单容器
    GITV(true),

    // 金山北京2区
    KS_BJ2(true),

    // 阿里上海
    ALI_SZ(true),

    AWS_BJ(true),
    // miliao staging node
    C3_TST(true),

    // 北京金山云惠育机房
    BJ1_KSCN_HUYU(true),

    // 北京金山云惠育机房
    BJ2_KSCN_HUYU(true),

    // ks_hz1
    KS_HZ1(true),

    // ks_yz1
    KS_YZ1(true),

    AWS_DE(true),

    // USAGE: calvin3机房, 提供多服务的中心文件服务，如果miliao的文件云。实际是华为的机房
    C3_PRC(true),

    // 华为机房， 方正费用机房
    C301_PRC(true),


    // 金山天津机房
    KSCN_TJ(true),


    // calvin4机房
    C4(true),

    TJ_KSCN_HUYU(true),

    // PRC机房 for msstormicloudsrv
    MSSHMICLOUDSRV(true),

    // 天津机房STAGING
    TJ_STAGING(false),

    C4_TST(true),

    // calvin3机房SRV, 专用于做多个服务的公共服务。
    C3_SRV(true),
    C3_MICLOUDSRV(true),
    C3_MIUISRV(true),
    C3_CLOUDSRV(true),
    C3_HUYUSRV(true),

    // PRC机房
    C401_SRV(true),

    // calvin4机房的计算公共服务
    C4_MIUISRV(true),
    C4_MICLOUDSRV(true),
    C4_CLOUDSRV(true),
    C4_HUYUSRV(true),


    // 阿里中官网的项目STAGING环境
    // 中官网的项目为同一个STAGING环境。
    ALSG_STAGING(true),

    // access srv
    ALSG_COMMONSRV(true),

    // cloud valid service
    ALSG_CLOUDSRV(true),

    // miui valid service province
    ALSG_MIUISRV(true),

    TJWQ_STAGING(true),
    ;

    private boolean production;

    EnvironmentType(boolean production) {
        this.production = production;
    }

    /**
     * @return Indicates whether the environment is used for production;
     *         otherwise, it is for test usage.
     */
    public boolean isProduction() {
        return this.production;
    }

}
