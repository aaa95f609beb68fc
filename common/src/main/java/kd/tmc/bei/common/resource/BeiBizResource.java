/*
 * Supplies localized error texts about electronic receipt files, each loaded through ResManager by
 * its resource key in the tmc-bei-common project.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务提示信息
 */
public class BeiBizResource {

    public String getGetEreceipturlError() {
        return ResManager.loadKDString("获取电子回单文件地址失败。", "BeiBizResource_0", "tmc-bei-common");
    }

    public String getReceiptDownloadError() {
        return ResManager.loadKDString("电子回单文件下载失败。", "BeiBizResource_1", "tmc-bei-common");
    }
}
