/*
 * Hands out one shared ScanServiceImpl instance, created once when the class loads.
 */
package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;

/**
 * 影像系统服务工厂
 */
public class ScanSystemFactory {

    private static final ScanServiceImpl SCAN_SERVICE = new ScanServiceImpl();

    public static ScanServiceImpl getScanService() {
        return SCAN_SERVICE;
    }
}
