package kd.tmc.bei.common.constants;

/**
 * 单据类型
 */
public class BillTypeConstants {

    /** 同名付款单的单据类型ID（bos_billtype） */
    public static final Long PAYBILL_SYN = 2080409251123390464L;
}
