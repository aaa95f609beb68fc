/*
 * Fallback match service for bills without special handling: lockOrRelease touches no data and
 * always reports success, and cancel does nothing. update changes only bills whose type has
 * bankcheckflag or bankcheckflag_tag, merging the detail's bank check codes into those fields and
 * the bankcheckentity rows and moving acttradedate to the later of its value and the detail date.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DefaultTccServiceImpl implements IAutoMatchTccService {
    private static final Log LOGGER = LogFactory.getLog(DefaultTccServiceImpl.class);
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("DefaultTccServiceImpl,tAutoMatchInfoParamList:{},version:{}",tAutoMatchInfoParamList,version);

        // Always true, so the try phase never fails for bills handled here.
        return true;
    }

    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam,String receredway,CommonParam tComParam) {
        // Bills having neither field get no changes at all, including the trade date below.
        boolean haveBankcheckflag = tRecedBill.getDynamicObjectType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()) || "bankcheckflag_tag".equals(o.getName()));
        if (haveBankcheckflag) {
            // When the tag field exists it wins: both fields are built from the tag's old value,
            // with 0 for the tag and 255 for bankcheckflag; otherwise bankcheckflag is merged from
            // its own value.
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()))) {
                String bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 0));
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 255));
            } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()))) {
                String bankcheckBill = tRecedBill.getString("bankcheckflag");
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 255));
            }
            if(tRecedBill.containsProperty("bankcheckentity")){
                // 标记新增的银行对账码
                String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
                DynamicObjectCollection bankCheckEntity = tRecedBill.getDynamicObjectCollection("bankcheckentity");
                if (!EmptyUtil.isEmpty(matchBankCheckFlag)) {
                    // A code already held by a row is skipped, so repeated codes add one row each.
                    String[] split = matchBankCheckFlag.split(",");
                    for (String strFlag : split) {
                        if (bankCheckEntity.stream()
                                .noneMatch(o -> Objects.equals(o.getString("ebankcheckflag"), strFlag))) {
                            DynamicObject dynamicObject = bankCheckEntity.addNew();
                            dynamicObject.set("ebankcheckflag", strFlag);
                        }
                    }
                }
            }
            // 更新单据交易日期
            Date traceDate = tAutoMatchInfoParam.getBizDate();
            String filedName = "acttradedate";
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> filedName.equals(o.getName()))) {
                // 取已有的实际交易日期与本次交易明细日期中较晚者
                Date exchangedate = tRecedBill.getDate(filedName);
                // The later date wins: a stored 03-10 with a detail date of 03-05 keeps 03-10, and
                // a null stored value takes the detail date.
                if (exchangedate != null && exchangedate.compareTo(traceDate) > 0) {
                    traceDate = exchangedate;
                }
                tRecedBill.set(filedName, traceDate);
            }
        }

    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
    }
}
