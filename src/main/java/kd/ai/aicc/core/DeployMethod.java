/*
 * Deployment modes; Utils.checkLicenseType maps a system property onto these by exact constant
 * name.
 */
package kd.ai.aicc.core;

/**
 * 部署方式：私有云、公有云服务端、公有云客户端
 */
public enum DeployMethod {
    PRIVATE_CLOUND, PUBLIC_CLOUND_SERVER, PUBLIC_CLOUND_CLIENT
}
