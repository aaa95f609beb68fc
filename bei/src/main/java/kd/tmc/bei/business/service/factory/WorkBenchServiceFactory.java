/*
 * Hands out one WorkBenchService built when the class loads, so every caller shares that instance.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.service.WorkBenchService;

/**
 * 工作台入账服务工厂
 */
public class WorkBenchServiceFactory {

    private static final WorkBenchService WORK_BENCH_SERVICE = new WorkBenchService();

    public static WorkBenchService getWorkBenchService() {
        return WORK_BENCH_SERVICE;
    }
}
