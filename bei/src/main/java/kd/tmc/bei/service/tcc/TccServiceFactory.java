/*
 * Chooses the auto-match TCC service for an entity key, creating a new instance on each call.
 * Transfer up and down bills share one implementation that receives the key, and any unlisted key,
 * null included, gets the default service.
 */
package kd.tmc.bei.service.tcc;

import kd.tmc.bei.service.tcc.impl.AgentTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.DefaultTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransDetailTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransHandleTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransUpDownTccServiceImpl;

/**
 * 按实体标识取自动匹配的TCC服务
 */
public class TccServiceFactory {

    public static IAutoMatchTccService getMatchAutoBiz(String entityKey) {
        if ("bei_transdetail_cas".equals(entityKey)) {
            return new TransDetailTccServiceImpl();
        } else if ("cas_agentpaybill".equals(entityKey)) {
            return new AgentTccServiceImpl();
        } else if ("ifm_transhandlebill".equals(entityKey)) {
            return new TransHandleTccServiceImpl();
        } else if ("fca_transupbill".equals(entityKey) || "fca_transdownbill".equals(entityKey)) {
            return new TransUpDownTccServiceImpl(entityKey);
        }
        return new DefaultTccServiceImpl();
    }
}
