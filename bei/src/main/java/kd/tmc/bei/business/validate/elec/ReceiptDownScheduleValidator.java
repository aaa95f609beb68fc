/*
 * Checks a receipt-download run for each bank account: the date range from the operation variables
 * must not be reversed, and each account must have the bank-enterprise interface.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bei.business.helper.ElecHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 下载电子回单校验：开始日期不能晚于结束日期，账户须已设置银企接口
 */
public class ReceiptDownScheduleValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        // The dates are read once for the batch. The entities here are bank accounts themselves,
        // so their fields are read directly rather than through accountbank.
        Date startDate = ElecHelper.getDate(getOption().getVariables(), "startdate");
        Date endDate = ElecHelper.getDate(getOption().getVariables(), "enddate");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = dataEntity.getDataEntity();
            // A reversed range gives every account the date error and skips its interface check;
            // equal dates pass.
            if (startDate.after(endDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结束日期需要大于开始日期。",
                        "ReceiptDownScheduleValidator_0", "tmc-bei-business"));
            } else if (!account.getBoolean("issetbankinterface")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s未设置银企接口，不能下载电子回单。",
                        "ReceiptDownScheduleValidator_1", "tmc-bei-business", account.getString("bankaccountnumber")));
            }
        }
    }
}
