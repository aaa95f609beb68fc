/*
 * Implementations answer this for one bill of their own bill type.
 */
package kd.tmc.bei.business.service.factory;

/**
 * 业务单据的银行对账码是否来自银企（单据经银企付款，对账码由单据带给交易明细）
 */
public interface IBankCheckFlagFromBei {

    Boolean bankCheckFlagFromBei(Long billId);
}
