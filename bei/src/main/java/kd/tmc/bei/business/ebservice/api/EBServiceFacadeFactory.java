/*
 * Hands out a new EBBankService on each call; no instance is shared.
 */
package kd.tmc.bei.business.ebservice.api;

/**
 * 银企服务门面工厂
 */
public class EBServiceFacadeFactory {

    public static EBBankService getBankService() {
        return new EBBankService();
    }
}
