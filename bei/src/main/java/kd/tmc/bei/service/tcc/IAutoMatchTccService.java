package kd.tmc.bei.service.tcc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 自动匹配TCC服务：按单据类型（或交易明细）锁定、更新、取消匹配
 */
public interface IAutoMatchTccService {

    /**
     * 锁定或释放本批次的数据
     *
     * @return 全部锁定（释放）成功时为true
     */
    boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version);

    /**
     * 确认匹配：更新业务单据（或交易明细）
     */
    void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam);

    /**
     * 取消匹配
     */
    void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList);
}
