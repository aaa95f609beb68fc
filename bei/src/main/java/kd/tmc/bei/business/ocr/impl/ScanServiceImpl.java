/*
 * Fetches a receipt image through ImageServer and turns an IOException into a KDBizException that
 * carries the cause message.
 */
package kd.tmc.bei.business.ocr.impl;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.host.ImageServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 影像系统服务：按影像配置的客户端与用户手机号取回单影像
 */
public class ScanServiceImpl {

    private static final Log logger = LogFactory.getLog(ScanServiceImpl.class);

    public static InputStream getImage(String clientId, String clientSecret, String imageUrl, String phone, String fileServerUrl) {
        try {
            // imageUrl is not passed to ImageServer; it only labels the error log.
            return ImageServer.getImage(clientId, clientSecret, phone, fileServerUrl);
        } catch (IOException e) {
            logger.error("ScanServiceImpl.getImage 获取影像失败 imageUrl: " + imageUrl + ", " + e.getMessage());
            // The %s is filled with the IOException message, so the user sees the cause.
            throw new KDBizException(ResManager.loadKDString("获取影像系统回单图片失败：%s", "ScanServiceImpl_0", "tmc-bei-business", e.getMessage()));
        }
    }
}
