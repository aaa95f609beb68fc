/*
 * The operation body is empty: nothing is read, changed or saved for the selected details.
 */
package kd.tmc.bei.business.opservice.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 通知认领：校验通过即成功。按规则认领、指定参与认领用户、生成认领通知单和发送消息由收款认领工作台在操作成功后完成。
 */
public class NoticeClaimService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
    }
}
