package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 收付规则匹配：按收付规则重写交易明细的规则名称
 */
public class RecPayRuleMatchService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] details) throws KDException {
        List<MatchResultBean> matchResults = RecPayRuleMatchUtil.match(Arrays.stream(details).map(DynamicObject::getPkValue).toArray());
        Map<Object, String> ruleNames = new HashMap<>(matchResults.size());
        matchResults.forEach(r -> ruleNames.put(r.getId(), r.getNewRuleName()));
        for (DynamicObject detail : details) {
            detail.set("rulename", ruleNames.get(detail.getPkValue()));
        }
        SaveServiceHelper.save(details);
    }
}
