/*
 * Saves the selected service configurations in one call with no checks of its own; whatever the
 * records hold is written as is.
 */
package kd.tmc.bei.business.opservice.serviceconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 银企联服务配置保存，不做校验。
 */
public class ServiceCfgSaveNoValidatorService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        SaveServiceHelper.save(dataEntitys);
    }
}
