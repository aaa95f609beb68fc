/*
 * Hands out one AutoMatchService built when the class loads, so every caller shares that instance.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.service.AutoMatchService;

/**
 * 自动匹配服务工厂
 */
public class AutoMatchServiceFactory {

    private static final AutoMatchService AUTO_MATCH_SERVICE = new AutoMatchService();

    public static AutoMatchService getAutoMatchService() {
        return AUTO_MATCH_SERVICE;
    }
}
