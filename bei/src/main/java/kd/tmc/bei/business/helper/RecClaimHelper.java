/*
 * Sends claim notices to users, user groups, orgs and roles through MessageService.
 * sendClaimNoticeMessage walks each target and builds one title and body: for cancel from the
 * given title and content lists, otherwise from the loaded transaction detail. It then calls send
 * once per receiver kind, and send posts one message per receiver id.
 */
package kd.tmc.bei.business.helper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.MessageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.ClaimAuthorityEnum;
import kd.tmc.bei.common.helper.BeiHelper;

/**
 * 收款认领通知消息
 */
public class RecClaimHelper {

    private static final Log LOGGER = LogFactory.getLog(RecClaimHelper.class);

    /**
     * Resource project name passed with every localized string in this class.
     */
    private static final String SYSTEMTYPE = "tmc-bei-business";

    /**
     * 发送认领通知（notice）或取消通知认领（cancel）的消息：每个目标的每个接收者（用户、用户组、组织、角色）一条。
     * notice 的键是交易明细id，消息由交易明细生成；cancel 的键是认领通知单id，消息取 title、content 中给定的内容。
     *
     * @param claimTypeMap 目标 -> 接收者id（userids、usergroupids、orgids、roleids）
     * @param type         notice 或 cancel
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String type) {
        for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypeMap.entrySet()) {
            Map<String, List<Object>> typeValue = claim.getValue();
            String title;
            String content;
            if ("cancel".equals(type)) {
                List<Object> titles = typeValue.get("title");
                // Cancel takes the last title and the first content; both lists must be present
                // and non-empty.
                title = String.valueOf(titles.get(titles.size() - 1));
                content = String.valueOf(typeValue.get("content").get(0));
            } else {
                // Any type other than cancel is treated as a notice, and the map key is used as
                // the bei_transdetail_cas id.
                DynamicObject detail = BusinessDataServiceHelper.loadSingle(claim.getKey(), "bei_transdetail_cas",
                        "id,billno,currency,creditamount,oppunit,description,bizdate");
                // An unknown detail skips only this target: no message goes out for it and the
                // loop moves on.
                if (detail == null) {
                    LOGGER.info("claim notice: no transaction detail " + claim.getKey());
                    continue;
                }
                // The amount text is the currency sign followed by the credit amount formatted to
                // 2 decimals; the title and the body share it.
                String amount = detail.getDynamicObject("currency").getString("sign")
                        + BeiHelper.formatDecimal(detail.getBigDecimal("creditamount"), 2);
                title = String.format(ResManager.loadKDString("1笔收款（金额:%s）待认领。", "RecClaimHelper_0", SYSTEMTYPE), amount);
                StringBuilder message = new StringBuilder();
                // Lines end with CRLF; the bill number line comes last and has no trailing break.
                message.append(ResManager.loadKDString("以下收款待认领，请及时认领。", "RecClaimHelper_1", SYSTEMTYPE)).append("\r\n");
                message.append(ResManager.loadKDString("收款金额：", "RecClaimHelper_2", SYSTEMTYPE)).append(amount).append("\r\n");
                message.append(ResManager.loadKDString("对方户名：", "RecClaimHelper_3", SYSTEMTYPE)).append(detail.getString("oppunit")).append("\r\n");
                message.append(ResManager.loadKDString("摘要：", "RecClaimHelper_4", SYSTEMTYPE)).append(detail.getString("description")).append("\r\n");
                // The trade time line is added only when the detail has a bizdate, formatted as
                // yyyy-MM-dd.
                if (detail.getDate("bizdate") != null) {
                    message.append(ResManager.loadKDString("交易时间：", "RecClaimHelper_5", SYSTEMTYPE))
                            .append(new SimpleDateFormat("yyyy-MM-dd").format(detail.getDate("bizdate"))).append("\r\n");
                }
                message.append(String.format(ResManager.loadKDString("交易明细编号：%s。", "RecClaimHelper_6", SYSTEMTYPE), detail.getString("billno")));
                content = message.toString();
            }
            // The same title and content go to all four receiver kinds; a kind whose key is
            // missing from the map is skipped.
            send(type, ClaimAuthorityEnum.USER, typeValue.get("userids"), title, content);
            send(type, ClaimAuthorityEnum.USERGROUP, typeValue.get("usergroupids"), title, content);
            send(type, ClaimAuthorityEnum.USERORG, typeValue.get("orgids"), title, content);
            send(type, ClaimAuthorityEnum.ROLER, typeValue.get("roleids"), title, content);
        }
    }

    private static void send(String type, ClaimAuthorityEnum receiverType, List<Object> receiverIds, String title, String content) {
        if (receiverIds == null) {
            return;
        }
        // One message per receiver id, tagged with type and the receiver kind's value.
        for (Object receiverId : receiverIds) {
            MessageService.send(new MessageService.Message(type, receiverType.getValue(), receiverId, title, content));
        }
    }
}
