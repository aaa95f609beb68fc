package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    /** 资金库 */
    public static final DBRoute TMC = new DBRoute("tmc");

    /** 出纳库 */
    public static final DBRoute cas = new DBRoute("cas");
}
