/*
 * Narrows the batch to records whose query status is exactly waiting and passes only those to the
 * parent query; other records are neither queried nor saved.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * 账户状态控制台重试定时任务：只重查仍在等待银行返回的记录
 */
public class ElecBalanceStateAccQueryScheduleService extends ElecBalanceStateAccQueryService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        super.process(Arrays.stream(dataEntitys).filter(stateAcc -> "waiting".equals(stateAcc.getString("querystatus")))
                .toArray(DynamicObject[]::new));
    }
}
