/*
 * Builds the daily bank-account balance report as an Algo DataSet from report filter values. query
 * turns the filters into a QFilter on the balance entity and loads the matching balance rows: the
 * latest row per account and currency on or before the query date, or every row in a date range.
 * It fills empty previous-day balances, left-joins exchange rates and inner-joins the filtered
 * bank accounts. It then derives original and report-currency amounts scaled by the currency unit,
 * optionally unions company subtotal and grand-total rows, turns dotted column names into dot-free
 * aliases and sorts. Extension plugins may replace the account filter or add account columns, and
 * getQueryOrgIds separately resolves which organizations a user may query.
 */
package kd.tmc.bei.report.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 银行账户每日余额表 查询辅助类
 */
public class BankDailyBalanceQueryHelper {

    /**
     * Keys of the filter map built by transQueryParam. The form property names double as map keys,
     * and doGetFilterByType derives column names from them by dropping the filter_ prefix when no
     * explicit column is mapped.
     */
    public static final String CONDITION_COMPANY = "filter_org";
    public static final String CONDITION_ORGVIEW = "filter_orgview";
    public static final String CONDITION_BANK = "filter_bank";
    public static final String CONDITION_BANK_ACCOUNT_NUMBER = "filter_bankaccountnumber";
    public static final String CONDITION_CURRENCY = "filter_currency";
    public static final String CONDITION_DATE = "filter_bizdate";
    public static final String CONDITION_START_DATE = "filter_startbizdate";
    public static final String CONDITION_END_DATE = "filter_endbizdate";
    public static final String CONDITION_REPORT_CURRENCY = "filter_statcurrency";
    public static final String CONDITION_ACCT_STYLE = "filter_acctstyle";
    public static final String CONDITION_ACCTTYPE = "filter_accttype";
    public static final String CONDITION_ACCT_PROPERTY = "filter_acctproperty";
    /**
     * Holds the currency unit divisor as a string. addFieldForDataSet divides every displayed
     * amount by it and uses 1 when it is missing.
     */
    public final static String CONDITION_CURRENCY_UNIT = "filter_currencyunit";
    /**
     * Names of the computed amount columns: the original ones are the raw amounts divided by the
     * unit, and the report ones are multiplied by the exchange rate first. Subtotal and total rows
     * sum only the three report columns.
     */
    private static final String SHOW_REPORT_AMOUNT = "reportamount";
    private static final String SHOW_ORIGINAL_AMOUNT = "originalamount";
    private static final String SHOW_REPORT_VALIBALANCE = "reportvalibalance";
    private static final String SHOW_ORIGINAL_VALIBALANCE = "originalvalibalance";
    private static final String SHOW_REPORT_LSTBALANCE = "reportlstbalance";
    private static final String SHOW_ORIGINAL_LSTBALANCE = "originallstbalance";
    /**
     * Filled with the requested date as a literal for single-date queries, and with each row's own
     * bizdate for range queries.
     */
    private static final String SHOW_SERACH_DATE = "searchdate";//查询日期

    private static final String ALIAS_SEPARATOR = ".";
    private static final String FILTER_PREFIX = "filter_";
    private static final String FILTER_MULTI_VALUE_SEPARATOR = ",";
    private static final String COLUMN_SEPARATOR = ",";
    /**
     * Condition keys applied to the bank account entity. The LinkedHashSet keeps this order, so
     * the generated account clauses are combined in it.
     */
    private static final Set<String> BANK_CONDITION_SET;

    static {
        BANK_CONDITION_SET = Collections.unmodifiableSet(new LinkedHashSet<String>(8) {
            {
                add(CONDITION_BANK);
                add(CONDITION_BANK_ACCOUNT_NUMBER);
                add(CONDITION_ACCT_STYLE);
                add(CONDITION_ACCTTYPE);
                add(CONDITION_ACCT_PROPERTY);
                add(CONDITION_COMPANY);
            }
        });
    }

    /**
     * Maps a filter key to its column, per entity. A blank column means the key minus the filter_
     * prefix is used, so filter_bank becomes bank, while filter_org maps to org.id and
     * filter_bankaccountnumber to id.
     */
    private static final Map<String, Map<String, String>> CONDITION_FILED_MAP_DATABASE_COLUMN;

    static {
        CONDITION_FILED_MAP_DATABASE_COLUMN = Collections.unmodifiableMap(new HashMap<String, Map<String, String>>(4) {
            {
                put(FILTER_TYPE_BANK, new HashMap<String, String>(8) {
                    {
                        put(CONDITION_BANK, "");
                        put(CONDITION_BANK_ACCOUNT_NUMBER, "id");
                        put(CONDITION_ACCT_STYLE, "");
                        put(CONDITION_ACCTTYPE, "");
                        put(CONDITION_ACCT_PROPERTY, "");
                        put(CONDITION_COMPANY, "org.id");
                    }
                });
                put(FILTER_TYPE_BANK_BALANCE, new HashMap<String, String>(8) {
                    {
                        put(CONDITION_BANK, "");
                    }
                });
            }


        });
    }

    //需要单独处理字段 的运算符
    private static final Map<String, String> FILTER_FIELD_OPERATER;

    static {
        // Operators that override the default = or in chosen by getQFilterByValue. Keys absent
        // here keep the default.
        FILTER_FIELD_OPERATER = Collections.unmodifiableMap(new HashMap<String, String>(4) {
            {
                // The single date acts as an upper bound, while start and end bound a range
                // inclusively.
                put(CONDITION_DATE, "<=");
                put(CONDITION_START_DATE, ">=");
                put(CONDITION_END_DATE, "<=");
            }

        });
    }

    //需要过滤空的字段
    private static final Map<String, Class> FILTER_FIELD_FILTER_NULL;

    static {
        // For keys listed here, andConditionNonNull adds a not-empty clause chosen by the class:
        // dates must be non-null and the Long account id must differ from 0.
        FILTER_FIELD_FILTER_NULL = Collections.unmodifiableMap(new HashMap<String, Class>(4) {
            {
                put(CONDITION_DATE, Date.class);
                put(CONDITION_START_DATE, Date.class);
                put(CONDITION_END_DATE, Date.class);
                put(CONDITION_BANK_ACCOUNT_NUMBER, Long.class);
            }

        });
    }

    //余额表关联查询的字段
    private static final String SELECT_FIELD_BANK_CURRENCY_NAME = "currency.name";
    private static final String SELECT_FIELD_BANK_CURRENCY_SIGN = "currency.sign";
    private static final String SELECT_FIELD_BANK_CURRENCY_AMTPRECISION = "currency.amtprecision";
    private static final String SELECT_FIELD_BANK_BANK_NAME = "accountbank.bank.name";
    private static final String SELECT_FIELD_BANK_COMPANY_NAME = "company.name";
    /**
     * Added as a literal column by getExratetableDataSet; it is the grouping key for both
     * subtotals and grand totals.
     */
    private static final String SELECT_FIELD_BANK_REPORT_CURRENCY = "statcurrency";
    /**
     * Copy of the company name that stays unchanged on subtotal rows. They still sort next to
     * their company even though their company.name gets a suffix.
     */
    private static final String COMPANY_NAME_ORDER_BY = "companynameorderby";

    //银行账户表
    private static final String FILTER_TYPE_BANK = "bd_accountbanks";
    //银行账户余额表，需要的字段列出来
    private static final String FILTER_TYPE_BANK_BALANCE = "bei_bankbalance";

    /**
     * Columns loaded from the account entity. Extension fields from getAccountFields are appended
     * to this list with a leading comma.
     */
    private static final String BANK_SELECT_FIELDS;
    private static final String BANK_BALANCE_SELECT_FIELDS;

    static {
        // bankaccountnumber is renamed to accountnumber in the account set.
        BANK_SELECT_FIELDS = "org.name,id,name,number,acctname,org.id," +
                "openorg,openorg.id,openorg.name,bank.finorgtype.name," +
                "bank.bank_cate.name,bank.name,acctproperty,acctproperty.name,accttype,acctstyle," +
                "bankaccountnumber accountnumber";
        // Balance columns joined into a comma list. Dotted references stay as column names through
        // the joins and only become dot-free aliases at the end of query.
        BANK_BALANCE_SELECT_FIELDS = String.join(COLUMN_SEPARATOR,
                "company",
                "bizdate",
                "currency",
                "amount",
                "valibalance",
                SELECT_FIELD_BANK_CURRENCY_NAME,
                SELECT_FIELD_BANK_CURRENCY_SIGN,
                SELECT_FIELD_BANK_CURRENCY_AMTPRECISION,
                SELECT_FIELD_BANK_BANK_NAME,
                SELECT_FIELD_BANK_COMPANY_NAME,
                "lstbalance",
                "bank",
                "accountbank",
                "datasource",
                "modifytime");
    }

    private static final Log logger = LogFactory.getLog(BankDailyBalanceQueryHelper.class);

    /**
     * Columns expected in the exchange-rate set: tarcurrency is the join key against the balance
     * currency, and rate is the multiplier for report amounts.
     */
    private static final String EXRATE_TABLE_CURRENCY_ID = "tarcurrency";
    private static final String EXRATE_TABLE_EXCHG_RATE = "rate";
    private static final String MULTIPLY = "*";

    /**
     * Sort columns added by addOrderByField. Detail rows get level 1, order 2, total 1; subtotal
     * rows get level 2, order 1, total 1; grand-total rows get level 3, order 1, total 2. Totals
     * therefore sort last, and each subtotal follows its company's details.
     */
    private static final String ORDER_BY_FIELD = "order_field";
    private static final String ORDER_BY_SUM_FIELD = "sum_level_field";
    private static final String ORDER_BY_TOTAL_FIELD = "total_field";

    /**
     * Any non-empty value under this key switches getQFilter, getBankDailyBalanceDataSet and
     * getExratetableDataSet from single-date mode to start/end date mode.
     */
    public static final String DATE_RANGE_FLAG = "dateRangeFlag";
    /**
     * Org view id passed to getAllSubordinateOrgsForCache when getQueryOrgIds expands subordinates
     * on the authorization-scheme path.
     */
    private final static Long DEFAULTORGVIEWID = 8L;

    /**
     * @Description: ReportQueryParam 参数的重载方法
     * @Param: [queryParam]
     * @Return: DataSet
     */
    public static DataSet query(ReportQueryParam queryParam) {
        // Flattens the filter items into a property-name map before delegating, so subtotal and
        // total rows are included.
        Map<String, Object> transQueryParam = transQueryParam(queryParam);
        return query(transQueryParam);
    }

    /**
     * @Description: 银行账户每日余额表 主查询方法
     * @Param: [transQueryParam]
     * @Return: DataSet
     */
    public static DataSet query(Map<String, Object> transQueryParam) {
        // Defaults to including subtotal and total rows.
        return query(transQueryParam, true);
    }

    /**
     * With total false, only detail rows are returned, still carrying their sort columns. The step
     * order matters: rate columns must exist before addFieldForDataSet computes report amounts,
     * and the company-name copy must exist before addSubtotal rewrites company.name.
     */
    public static DataSet query(Map<String, Object> transQueryParam, boolean total) {
        //处理资源 DataSet对象 要释放掉
        DataSet bankAccountDataSet = null;
        DataSet bankDailyBalanceDataSet = null;
        DataSet exratetableDataSet = null;
        try {
            //查询条件
            QFilter qFilter = getQFilter(transQueryParam);
            //银行账户 过滤条件后 dataSet
            bankAccountDataSet = getBankAccountDataSet(transQueryParam);
            //银行账户当日余额表DataSet
            bankDailyBalanceDataSet = getBankDailyBalanceDataSet(qFilter, transQueryParam);
            //汇率表DataSet
            exratetableDataSet = getExratetableDataSet(qFilter, transQueryParam);
            //银行账户当日余额表，汇率表 左联接
            DataSet rateDataSet = bankDailyBalanceDataSet.leftJoin(exratetableDataSet).on("currency", EXRATE_TABLE_CURRENCY_ID)
                    .select(getSelectFields(bankDailyBalanceDataSet).split(COLUMN_SEPARATOR), getSelectFields(exratetableDataSet).split(COLUMN_SEPARATOR)).finish();
            String currencyUnit = (String) transQueryParam.get(CONDITION_CURRENCY_UNIT);
            // Adds the six amount columns using rate from the left join above. That join keeps
            // balance rows even when no rate row matches their currency.
            rateDataSet = addFieldForDataSet(rateDataSet, currencyUnit, transQueryParam);
            // Column list of the rate-joined set, used as the left-side selection of the following
            // inner join on accountbank = id. Balance rows whose account is not in the filtered
            // account set are dropped by that join, so the account filters take effect there.
            String columnString = getSelectFields(rateDataSet);
            //用于返回结果; 汇率表，银行帐户当日余额表，银行账户表 join 后的结果
            DataSet bankDailyDataSet = rateDataSet.join(bankAccountDataSet, JoinType.INNER).on("accountbank", "id")
                    .select(columnString.split(COLUMN_SEPARATOR), getSelectFields(bankAccountDataSet).split(COLUMN_SEPARATOR)).finish();
            //最后关联后的结果
            bankDailyDataSet = addOrderByField(bankDailyDataSet, "1", "2", "1");
            // Adds companynameorderby as an unchanged copy of company.name for sorting, since
            // subtotal and total rows replace company.name with labels.
            bankDailyDataSet = bankDailyDataSet.select(getSelectFields(bankDailyDataSet)
                    .concat(COLUMN_SEPARATOR).concat(SELECT_FIELD_BANK_COMPANY_NAME).concat(" as ").concat(COMPANY_NAME_ORDER_BY));
            // Subtotals must be added before totals because addTotal sums the subtotal rows (sum
            // level 2) rather than the detail rows.
            if (total) {
                //添加小计
                bankDailyDataSet = addSubtotal(bankDailyDataSet);
                //添加总计
                bankDailyDataSet = addTotal(bankDailyDataSet);
            }
            // Aliasing happens after the unions so all rows share the same dot-free names. The
            // sort puts grand totals last (total_field 2) and groups rows by the unchanged company
            // name. Within a company, details (level 1) come before their subtotal (level 2), and
            // details are then ordered by open org, bank and currency name.
            logger.info("别名转换并排序返回结果集");
            //转换别名并排序
            DataSet returnDataSet = bankDailyDataSet.select(getSelectFieldsConverAlias(bankDailyDataSet))
                    .orderBy(new String[]{ORDER_BY_TOTAL_FIELD, COMPANY_NAME_ORDER_BY.concat("  ASC"), ORDER_BY_SUM_FIELD,
                            getFieldAlias(SELECT_FIELD_BANK_COMPANY_NAME).concat("  ASC"), ORDER_BY_FIELD,
                            getFieldAlias("openorg.name").concat(" ASC"),
                            getFieldAlias(SELECT_FIELD_BANK_BANK_NAME).concat(" ASC"),
                            getFieldAlias(SELECT_FIELD_BANK_CURRENCY_NAME).concat(" ASC")
                    });
            logger.info("关闭DataSet");
            // Closes the inputs and intermediate sets once the returned set is built. The returned
            // set itself stays open for the caller.
            closeDataSet(bankAccountDataSet, bankDailyBalanceDataSet, exratetableDataSet, rateDataSet, bankDailyDataSet);
            return returnDataSet;
        } catch (KDBizException e) {
            logger.error(e.getMessage(), e);
            // Only the three source sets can exist at this point. The error is logged and rethrown
            // unchanged.
            closeDataSet(bankAccountDataSet, bankDailyBalanceDataSet, exratetableDataSet);
            throw e;
        }
    }

    /**
     * Sums the subtotal rows per report currency into grand-total rows, one per distinct
     * statcurrency value. For example, subtotals of 100 and 50 in the same report currency give
     * one total row of 150.
     */
    private static DataSet addTotal(DataSet bankDailyDataSet) {
        logger.info("添加总计行");
        //总计行，增加排序列
        // copy() is taken so the filter does not consume the set that is unioned with the total.
        GroupbyDataSet groupbyDataSet = bankDailyDataSet.copy().filter(ORDER_BY_SUM_FIELD.concat("=").concat("2")).
                groupBy(new String[]{SELECT_FIELD_BANK_REPORT_CURRENCY});
        DataSet totalDataSet = groupbyDataSet.sum(SHOW_REPORT_AMOUNT).sum(SHOW_REPORT_VALIBALANCE).sum(SHOW_REPORT_LSTBALANCE).finish();
        // Grand-total rows get level 3, order 1, total 2, so they sort after every company.
        totalDataSet = addOrderByField(totalDataSet, "3", "1", "2");
        //汇总行，补空，相同字段，用顶部字段代替
        totalDataSet = addFieldSameEmptyFromTarget(totalDataSet, bankDailyDataSet, true);
        //union
        DataSet union = bankDailyDataSet.union(totalDataSet);
        // The input and the total set are closed after the union. The union itself is returned
        // open.
        closeDataSet(bankDailyDataSet, totalDataSet);
        return union;
    }

    /**
     * Null arrays and null elements are skipped, so callers can pass sets that were never created.
     */
    private static void closeDataSet(DataSet... dataSets) {
        if (Objects.isNull(dataSets)) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            if (!Objects.isNull(dataSet)) {
                dataSet.close();
            }
        }
    }

    /**
     * Groups rows by company, company name, its sort copy and report currency, summing the three
     * report amount columns. Original-currency columns are not summed and come out as NULL on
     * subtotal rows.
     */
    private static DataSet addSubtotal(DataSet bankDailyDataSet) {
        logger.info("添加小计行");
        String companyName = SELECT_FIELD_BANK_COMPANY_NAME;
        String reportCurrency = SELECT_FIELD_BANK_REPORT_CURRENCY;
        GroupbyDataSet groupbyDataSet = bankDailyDataSet.copy().groupBy(
                new String[]{"company", companyName,
                        COMPANY_NAME_ORDER_BY, reportCurrency});
        DataSet dataSet = groupbyDataSet.sum(SHOW_REPORT_AMOUNT).sum(SHOW_REPORT_VALIBALANCE).sum(SHOW_REPORT_LSTBALANCE).finish()
                .select(new String[]{"company", companyName, COMPANY_NAME_ORDER_BY, reportCurrency, SHOW_REPORT_AMOUNT, SHOW_REPORT_VALIBALANCE, SHOW_REPORT_LSTBALANCE});
        // Subtotal rows get level 2, order 1, total 1, so they stay in the company group but sort
        // after its detail rows.
        dataSet = addOrderByField(dataSet, "2", "1", "1");
        //小计行 补空
        dataSet = addFieldSameEmptyFromTarget(dataSet, bankDailyDataSet, false);
        DataSet union = bankDailyDataSet.union(dataSet);
        closeDataSet(bankDailyDataSet, dataSet);
        return union;
    }

    /**
     * @Description: 目标Dataset与源dataSet相同的字段，直接添加；不同的，添加为空(总计行 字段)
     * @Param: [dataSet, bankDailyBalanceDataSet, total]
     * @Return: DataSet
     */
    private static DataSet addFieldSameEmptyFromTarget(DataSet dataSet, DataSet bankDailyBalanceDataSet, boolean total) {

        // Reshapes a summary set to the detail set's column list, in the same order, so union can
        // combine them. Columns present in both pass through, company.name is replaced by a
        // subtotal or total label, and every other column becomes NULL.
        Field[] detailFields = bankDailyBalanceDataSet.getRowMeta().getFields();
        Field[] sumFields = dataSet.getRowMeta().getFields();
        Set<String> sumFieldNames = Arrays.stream(sumFields).map(Field::getName).collect(Collectors.toSet());
        // Iterates the detail columns rather than the summary columns because both sides of the
        // union must match the detail layout.
        List<String> dataSetFieldList = Arrays.stream(detailFields).map(Field::getName).map(fieldName -> {
            if (SELECT_FIELD_BANK_COMPANY_NAME.equals(fieldName)) {
                return getTotalName(fieldName, total);
            } else if (sumFieldNames.contains(fieldName)) {
                return fieldName;
            } else {
                return "NULL AS ".concat(fieldName);
            }
        }).collect(Collectors.toList());
        return dataSet.select(String.join(COLUMN_SEPARATOR, dataSetFieldList));
    }

    /**
     * The label comes from a localizable format. Totals use a constant label, while subtotals
     * concatenate the company name with a suffix, e.g. company A becomes A小计 with the default
     * resources.
     */
    private static String getTotalName(String fieldName, boolean total) {
        if (total) {
            return String.format(ResManager.loadKDString("'总计' as %s", "BankDailyBalanceQueryHelper_1", "tmc-bei-report", new Object[0]), fieldName);
        } else {
            return String.format(ResManager.loadKDString("CONCAT(%1$s ,'小计') as %2$s", "BankDailyBalanceQueryHelper_0", "tmc-bei-report", new Object[0]), fieldName, fieldName);
        }
    }

    /**
     * @Description: 设置排序字段，别名 命名方式：序号 1,2,3。。。。
     * @Param: [dataSet, sumLevelOrder, order, totalOrder]
     * @Return: DataSet
     */
    private static DataSet addOrderByField(DataSet dataSet, String sumLevelOrder, String order, String totalOrder) {
        // Each of the three values is added as a constant column under the fixed sort-column
        // names.
        return dataSet.addField(sumLevelOrder, ORDER_BY_SUM_FIELD).addField(order, ORDER_BY_FIELD).addField(totalOrder, ORDER_BY_TOTAL_FIELD);
    }

    private static String getSelectFieldAlias(String fieldName) {
        return getSelectFieldAlias(fieldName, true);
    }

    /**
     * @Description:字段别名规则 org.name -> orgname
     * @Param: [fieldName, select]
     * @Return: fieldName
     */
    private static String getSelectFieldAlias(String fieldName, boolean select) {
        // Removes every dot, e.g. accountbank.bank.name becomes accountbankbankname. Select mode
        // returns "accountbank.bank.name accountbankbankname" for a select list; otherwise only
        // the alias is returned, for orderBy. Names without dots are returned unchanged.
        if (fieldName.contains(ALIAS_SEPARATOR)) {
            String fieldAlias = fieldName.replace(ALIAS_SEPARATOR, "");
            return select ? fieldName + " " + fieldAlias : fieldAlias;
        }
        return fieldName;
    }

    private static String getFieldAlias(String fieldName) {
        return getSelectFieldAlias(fieldName, false);
    }

    /**
     * @Description: 查询金额展示原币，报告币种字段
     * @Param: [sourceDataSet:被转换的原数据集, currencyUnit：计量单位，transQueryParam:过滤条件]
     * @return : DataSet
     */
    private static DataSet addFieldForDataSet(DataSet sourceDataSet, String currencyUnit, Map<String, Object> transQueryParam) {
        String unit = (String) transQueryParam.get(CONDITION_CURRENCY_UNIT);
        // A missing unit defaults to 1, so amounts pass through unscaled.
        if (EmptyUtil.isEmpty(unit)) {
            unit = "1";
        }
        // Used to build expressions such as amount/10000 and amount*rate/10000. For example,
        // amount 25000, rate 0.5 and unit 10000 give originalamount 2.5 and reportamount 1.25.
        String currencyRadix = "/".concat(unit);
        StringBuilder sb = new StringBuilder();
        logger.info("添加报告币显示，并重新按计量单位计算原币报告币,计量单位：{},计算基数:{}", currencyUnit, currencyRadix);
        sourceDataSet = sourceDataSet.addField(getField(sb, "amount", currencyRadix), SHOW_ORIGINAL_AMOUNT);
        // The inner getField returns its string before the outer call clears the shared builder,
        // so reusing one StringBuilder for nested calls still yields amount*rate/unit.
        sourceDataSet = sourceDataSet.addField(getField(sb, getField(sb, "amount", MULTIPLY, EXRATE_TABLE_EXCHG_RATE), currencyRadix), SHOW_REPORT_AMOUNT);

        sourceDataSet = sourceDataSet.addField(getField(sb, "valibalance", currencyRadix), SHOW_ORIGINAL_VALIBALANCE);
        sourceDataSet = sourceDataSet.addField(getField(sb, getField(sb, "valibalance", MULTIPLY, EXRATE_TABLE_EXCHG_RATE), currencyRadix), SHOW_REPORT_VALIBALANCE);

        sourceDataSet = sourceDataSet.addField(getField(sb, "lstbalance", currencyRadix), SHOW_ORIGINAL_LSTBALANCE);
        sourceDataSet = sourceDataSet.addField(getField(sb, getField(sb, "lstbalance", MULTIPLY, EXRATE_TABLE_EXCHG_RATE), currencyRadix), SHOW_REPORT_LSTBALANCE);

        return sourceDataSet;

    }

    private static String getSelectFields(DataSet dataSet, String... excludeFieldNames) {
        return getSelectFieldsIfConverAlias(dataSet, false, excludeFieldNames);
    }

    /**
     * Lists the set's column names in order, dropping excluded names. When converAlias is set,
     * dotted names become name-alias pairs. The result is a comma list for select.
     */
    private static String getSelectFieldsIfConverAlias(DataSet dataSet, boolean converAlias, String... excludeFieldNames) {
        Field[] fields = dataSet.getRowMeta().getFields();
        // The null check guards an explicitly passed null array. Passing no arguments gives an
        // empty array and excludes nothing.
        Set<String> excludeSet = Objects.isNull(excludeFieldNames) ? new HashSet<>(2) : Arrays.stream(excludeFieldNames).collect(Collectors.toSet());
        List<String> collect = Arrays.stream(fields).map(Field::getName)
                .filter(fieldName -> !excludeSet.contains(fieldName))
                .map(fieldName -> converAlias ? getSelectFieldAlias(fieldName) : fieldName)
                .collect(Collectors.toList());
        return String.join(COLUMN_SEPARATOR, collect);
    }

    private static String getSelectFieldsConverAlias(DataSet dataSet, String... excludeFieldNames) {
        return getSelectFieldsIfConverAlias(dataSet, true, excludeFieldNames);
    }

    /**
     * @Description: 字段amount/3,字段:字段名,运算符:/ ,表达式值:3
     * @Return: java.lang.String
     */
    private static String getField(StringBuilder sb, String originalField, String multiplyDivden) {
        return getField(sb, originalField, multiplyDivden, "");
    }

    /**
     * Clears the shared builder first so text from earlier calls does not leak into the new
     * expression.
     */
    private static String getField(StringBuilder sb, String originalField, String multiplyDivden, String secondField) {
        sb.delete(0, sb.length());
        return sb.append(originalField).append(multiplyDivden).append(secondField).toString();
    }

    /**
     * @Description: 获取符合查询条件的汇率表
     * @Param: [qFilter]
     * @Return: DataSet
     */
    private static DataSet getExratetableDataSet(QFilter qFilter, Map<String, Object> transQueryParam) {
        DynamicObject currency = (DynamicObject) transQueryParam.get(CONDITION_REPORT_CURRENCY);
        // A missing report currency falls back to id 0L as the target currency.
        Long currencyId = Objects.isNull(currency) ? Long.valueOf(0L) : (Long) currency.getPkValue();
        logger.info("报告币id:{}", currencyId);
        //獲取幣種id集合
        Set<Long> currencyIds = QueryServiceHelper.query(FILTER_TYPE_BANK_BALANCE, "currency", new QFilter[]{qFilter})
                .stream().map(dynamicObject -> dynamicObject.getLong("currency")).collect(Collectors.toSet());
        //按单日查询时取查询日期，否则取结束日期
        Date date;
        // Rates are taken for the single query date, or in range mode for the end date after it
        // passes through DateUtils.getDataFormat.
        if (EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG))) {
            date = (Date) transQueryParam.get(CONDITION_DATE);
        } else {
            date = DateUtils.getDataFormat((Date) transQueryParam.get(CONDITION_END_DATE), true);
        }
        // Fetches rates from each balance currency found under the same filter to the report
        // currency, for the current org. The report currency id is then stamped on every rate row
        // as statcurrency for later grouping.
        return TmcBusinessBaseHelper.getExChangeDataSet(new ArrayList<>(currencyIds), currencyId, RequestContext.get().getOrgId(), date, false)
                .addField(currencyId.toString(), SELECT_FIELD_BANK_REPORT_CURRENCY);
    }

    /**
     * @Description: 查询 条件 Qfilter
     * @Param: [transQueryParam]
     * @Return: QFilter
     */
    private static QFilter getQFilter(Map<String, Object> transQueryParam) {
        // Single-date mode filters bizdate <= date so that the latest row up to that day can be
        // picked later. Range mode keeps bizdate between start and end, both inclusive.
        boolean oneDaySearch = EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG));
        QFilter qFilter;
        if (oneDaySearch) {
            Date bizdate = (Date) transQueryParam.get(CONDITION_DATE);
            qFilter = new QFilter("bizdate", "<=", bizdate);
        } else {
            Date startDate = (Date) transQueryParam.get(CONDITION_START_DATE);
            Date endDate = (Date) transQueryParam.get(CONDITION_END_DATE);
            qFilter = new QFilter("bizdate", ">=", startDate);
            qFilter.and("bizdate", "<=", endDate);
        }
        //組織
        List<Long> orgIds = (List<Long>) transQueryParam.get("orgIdList");
        // A non-empty orgIdList, as produced by getQueryOrgIds, takes precedence. filter_org is
        // used only when the list is absent or empty.
        if (EmptyUtil.isNoEmpty(orgIds) && !orgIds.isEmpty()) {
            qFilter.and("company", "in", orgIds);
        } else {
            Object company = transQueryParam.get(CONDITION_COMPANY);
            if (EmptyUtil.isNoEmpty(company)) {
                List<Object> companyIds = getQueryIds(company);
                qFilter.and("company", "in", companyIds);
            }
        }
        //银行
        Object bank = transQueryParam.get(CONDITION_BANK);
        // Each optional filter is added only when its value is non-empty. getQueryIds turns
        // DynamicObjectCollections into primary keys.
        if (EmptyUtil.isNoEmpty(bank)) {
            List<Object> bankIds = getQueryIds(bank);
            qFilter.and("bank", "in", bankIds);
        }
        //银行账户
        Object bankAcctNumbers = transQueryParam.get(CONDITION_BANK_ACCOUNT_NUMBER);
        if (EmptyUtil.isNoEmpty(bankAcctNumbers)) {
            List<Object> accountbanks = getQueryIds(bankAcctNumbers);
            qFilter.and("accountbank", "in", accountbanks);
        }
        //币种
        Object currency = transQueryParam.get(CONDITION_CURRENCY);
        if (EmptyUtil.isNoEmpty(currency)) {
            List<Object> currencyIds = getQueryIds(currency);
            qFilter.and("currency", "in", currencyIds);
        }
        return qFilter;
    }

    /**
     * @Description: 獲取每日帳戶余額表DataSet
     * @Param: [qFilter]
     * @Return: DataSet
     */
    private static DataSet getBankDailyBalanceDataSet(QFilter qFilter, Map<String, Object> transQueryParam) {
        // Single-date mode keeps one row per account and currency; range mode keeps every row.
        // Both modes then refill null previous-day balances.
        boolean oneDay = EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG));
        //获取对象DataSet 未关闭
        logger.info("开始获取账户当日余额DataSet,过滤条件:{} ", qFilter);
        // Rows matching the shared filter. The set is read twice: once through copy() for grouping
        // and once for the join.
        DataSet bankBalanceDataSet = QueryServiceHelper.queryDataSet("AccountBank", FILTER_TYPE_BANK_BALANCE, BANK_BALANCE_SELECT_FIELDS, new QFilter[]{qFilter}, null);
        DataSet bankBalance;
        if (oneDay) {
            logger.info("按银行账户进行分组，并获取业务日期最大的数据");
            // Keeps the greatest bizdate for each account and currency, i.e. the last balance on
            // or before the query date. An account with rows on days 3 and 5 and a query date of
            // day 6 keeps day 5.
            bankBalance = bankBalanceDataSet.copy().groupBy(new String[]{"accountbank", "currency"}).max("bizdate").finish();
        } else {
            // Range mode groups without aggregates, giving distinct account, currency and date
            // keys, so the join keeps every row in the range.
            bankBalance = bankBalanceDataSet.copy().groupBy(new String[]{"accountbank", "currency", "bizdate"}).finish();
        }
        logger.info("关联查询业务日期最大的账户数据并返回");
        // The join on all three keys keeps only balance rows that match a grouped key. bizdate
        // from the grouped side is selected as a yyyy-MM-dd string in place of the original
        // column.
        DataSet filter = bankBalanceDataSet.
                join(bankBalance).on("accountbank", "accountbank").on("currency", "currency").on("bizdate", "bizdate")
                .select(getSelectFields(bankBalanceDataSet, "bizdate").split(COLUMN_SEPARATOR), new String[]{"TO_CHAR(bizdate,'yyyy-MM-dd') bizdate"}).finish();
        String bizDate;
        // In single-date mode, searchdate holds the requested date on every row even when the
        // row's bizdate is earlier. If formatting fails, the error is logged and an empty quoted
        // literal is used instead of aborting.
        if (oneDay) {
            String fieldValue = "";
            try {
                Date date = (Date) transQueryParam.get(CONDITION_DATE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                fieldValue = simpleDateFormat.format(date);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            bizDate = String.format("'%s'", fieldValue);
        } else {
            bizDate = "bizdate";
        }
        filter = filter.addField(bizDate, SHOW_SERACH_DATE);
        // Splits the rows on the null test. The code treats the first set as rows with no previous
        // balance and the second as the rest, and unions them after refilling the first.
        DataSet[] dataSets = filter.splitByFilter(new String[]{"lstbalance is null"}, true);
        //上日余额为null的，直接获取业务日期-1的数据，未查询到的为空
        dataSets[0] = updateLastBalance(dataSets[0]);
        dataSets[0] = dataSets[0].union(dataSets[1]);
        // The raw, grouped and joined sets are closed; the returned union stays open.
        closeDataSet(bankBalanceDataSet, bankBalance, filter);
        return dataSets[0];
    }

    /**
     * @Description: 上日余额为null的，直接获取业务日期-1的数据，未查询到的为空
     * @Param: [lstbNullDataSet]
     * @return : DataSet
     */
    private static DataSet updateLastBalance(DataSet lstbNullDataSet) {
        // For each row with a null lstbalance, runs one balance query for the same company,
        // account and currency on the previous day and uses that day's amount as lstbalance. A row
        // whose previous day closed at 500 gets lstbalance 500; a row with no previous-day record
        // keeps null.
        List<Object[]> newRows = new ArrayList<>(1024);
        RowMeta rowMeta = lstbNullDataSet.getRowMeta();
        try {
            // Iteration consumes the input set, which is closed in finally whether or not a
            // per-row query fails.
            for (Row row : lstbNullDataSet) {
                Long company = row.getLong("company");
                Long accountbank = row.getLong("accountbank");
                Long currency = row.getLong("currency");
                QFilter qFilter = new QFilter("company", "=", company);
                qFilter.and("accountbank", "=", accountbank);
                qFilter.and("currency", "=", currency);
                Date bizDate = row.getDate("bizdate");
                qFilter.and("bizdate", "=", DateUtils.getLastDay(bizDate, 1));
                DataSet dataSet = QueryServiceHelper.queryDataSet("BalanceQuery",
                        FILTER_TYPE_BANK_BALANCE,
                        String.join(COLUMN_SEPARATOR, "company", "currency", "accountbank",
                                String.format("'%1$s' as %2$s", DateUtils.formatString(bizDate, "yyyy-MM-dd"), "bizdate"),
                                "amount as newlstbalance"), qFilter.toArray(), null);
                // Only the first matching previous-day row is read.
                if (dataSet.hasNext()) {
                    BigDecimal newlstbalance = dataSet.next().getBigDecimal("newlstbalance");
                    //获取上日余额
                    newRows.add(updateLastBalance(row, rowMeta, newlstbalance));
                } else {
                    newRows.add(updateLastBalance(row, rowMeta, null));
                }
                // Each per-row query set is closed before the next row is processed.
                closeDataSet(dataSet);
            }
        } finally {
            closeDataSet(lstbNullDataSet);
        }
        // Rebuilds an in-memory set with the original row metadata so it can be unioned with the
        // untouched rows.
        return Algo.create("updateLastBalance").createDataSet(new Input[]{new CollectionInput(rowMeta, newRows)});
    }

    /**
     * @Description: 给目标数据填充上日余额
     * @Param: [row, rowMeta, newlstbalance]
     * @return : java.lang.Object[]
     */
    private static Object[] updateLastBalance(Row row, RowMeta rowMeta, BigDecimal newlstbalance) {
        // Copies every column by name into a new array in metadata order, substituting only
        // lstbalance.
        String[] filedNames = rowMeta.getFieldNames();
        Object[] newRow = new Object[filedNames.length];
        for (int i = 0; i < filedNames.length; i++) {
            String fieldName = filedNames[i];
            if ("lstbalance".equals(fieldName)) {
                newRow[i] = newlstbalance;
            } else {
                newRow[i] = row.get(fieldName);
            }
        }
        return newRow;
    }

    /**
     * @Description: 获取过滤条件中的id列表
     * @Param: [obj]
     * @return : java.util.List
     */
    private static List<Object> getQueryIds(Object obj) {
        // DynamicObjectCollections yield their primary keys. Any other value must already be a
        // List, otherwise the cast fails with ClassCastException.
        if (obj instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) obj).stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        } else {
            return (List) obj;
        }
    }

    /**
     * @Description: 获取符合查询条件的账户DataSet, dataSet 需要调用colse 方法
     * @Param: [transQueryParam]
     * @return : DataSet
     */
    private static DataSet getBankAccountDataSet(Map<String, Object> transQueryParam) {
        //查询条件
        QFilter qFilter = getFilterByType(transQueryParam, FILTER_TYPE_BANK);
        // The filter is null when none of the account conditions has a value. A plugin may then
        // replace it, and plugin fields extend the column list.
        logger.info("开始获取账户DataSet,过滤条件：{}", qFilter);
        //增加扩展部分过滤条件
        QFilter accountFilter = getAccountFilter(qFilter);
        //增加扩展部分需要查询的字段
        String accountFields = BANK_SELECT_FIELDS.concat(getAccountFields());
        //获取对象DataSet 未关闭
        return QueryServiceHelper.queryDataSet("AccountBank", FILTER_TYPE_BANK, accountFields, new QFilter[]{accountFilter}, null);
    }

    /**
     * @Description: 查询条件获取扩展
     */
    public static QFilter getAccountFilter(QFilter qFilter) {
        //执行扩展插件方法
        PluginProxy<IBalanceReportInterface> plugins = PluginProxy.create(IBalanceReportInterface.class, "kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface.getAccountFilter");
        // callReplace returns the plugins' results, and only the first one is used. An empty list
        // or an empty first entry keeps the passed filter.
        List<Object> objectList = plugins.callReplace((service) -> {
            return service.getAccountFilter(qFilter);
        });
        //返回列表对结果对值进行处理
        if (EmptyUtil.isNoEmpty(objectList) && EmptyUtil.isNoEmpty(objectList.get(0))) {
            return (QFilter) objectList.get(0);
        }
        return qFilter;

    }

    /**
     * @Description: 查询字段获取扩展
     */
    private static String getAccountFields() {
        PluginProxy<IBalanceReportInterface> plugins = PluginProxy.create(IBalanceReportInterface.class, "kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface.getAccountFields");
        // A non-empty first plugin result is a comma-separated field list. It is prefixed with a
        // comma so it can be appended directly to BANK_SELECT_FIELDS.
        List<String> objectList = plugins.callReplace((service) -> {
            return service.getAccountFields();
        });
        if (EmptyUtil.isNoEmpty(objectList) && EmptyUtil.isNoEmpty(objectList.get(0))) {
            return COLUMN_SEPARATOR + objectList.get(0);
        }
        return "";
    }


    private static QFilter getFilterByType(Map<String, Object> transQueryParam, String filterType) {
        // Only the account entity type builds a filter; any other type gets null.
        Map<String, String> attributeDataBaseColumnMap = CONDITION_FILED_MAP_DATABASE_COLUMN.get(filterType);
        if (FILTER_TYPE_BANK.equals(filterType)) {
            return doGetFilterByType(BANK_CONDITION_SET, transQueryParam, attributeDataBaseColumnMap);
        }
        return null;
    }

    private static QFilter doGetFilterByType(Set<String> conditionSet, Map<String, Object> transQueryParam, Map<String, String> attributeDataBaseColumnMap) {
        QFilter qFilter = null;
        // Null values are skipped, and each remaining condition becomes one clause. All clauses
        // are ANDed in set order.
        for (String filerCondition : conditionSet) {
            Object value = transQueryParam.get(filerCondition);
            if (Objects.isNull(value)) {
                continue;
            }
            //从前端表单的属性名称（业务含义），转换为数据库中对应的列名
            String columnName = getDataBaseColumn(attributeDataBaseColumnMap, filerCondition);
            String qfilterOperater = getQfilterOperator(filerCondition);
            //DynamicObject 列表这里会特殊处理，获取值列表
            QFilter qFilterByValue = getQFilterByValue(columnName, qfilterOperater, value);
            //判空条件
            andConditionNonNull(filerCondition, columnName, qFilterByValue);
            //把条件 合并
            qFilter = getFirstOrMergeQFilter(qFilter, qFilterByValue);
        }
        return qFilter;
    }

    private static void andConditionNonNull(String filerCondition, String columnName, QFilter qFilterByValue) {
        // For filter_bankaccountnumber, for example, the clause becomes id in (...) and id != 0.
        // Keys without a class entry get no extra clause.
        Class fieldClass = FILTER_FIELD_FILTER_NULL.get(filerCondition);
        if (Objects.isNull(fieldClass)) {
            return;
        }
        if (String.class.isAssignableFrom(fieldClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", ""));
        } else if (Long.class.isAssignableFrom(fieldClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", 0L));
        } else if (Integer.class.isAssignableFrom(fieldClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", 0));
        } else if (Date.class.isAssignableFrom(fieldClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", null));
        }
    }

    /**
     * @Description: 获取运算符必须配置到hash上
     */
    private static String getQfilterOperator(String filerCondition) {
        return FILTER_FIELD_OPERATER.get(filerCondition);
    }

    /**
     * @Description: 表单的字段名称
     * @Param: [attributeDataBaseColumnMap, filerCondition]
     */
    private static String getDataBaseColumn(Map<String, String> attributeDataBaseColumnMap, String filerCondition) {
        // A missing map or a blank entry falls back to the key itself, minus the filter_ prefix if
        // present.
        String columnName = Objects.isNull(attributeDataBaseColumnMap) ? "" : attributeDataBaseColumnMap.get(filerCondition);
        if (StringUtils.isBlank(columnName)) {
            if (filerCondition.contains(FILTER_PREFIX)) {
                return filerCondition.substring(FILTER_PREFIX.length());
            }
            return filerCondition;
        }
        return columnName;
    }

    private static QFilter getQFilterByValue(String columnName, String qfilterOperater, Object value) {
        // Picks the operator by value type: a collection of DynamicObjects uses in on primary
        // keys, a single DynamicObject uses = on its key, and comma-separated strings and
        // non-empty ArrayLists use in. Everything else uses = on the value. A configured operator
        // overrides the default in each case.
        Class<?> valueClass = value.getClass();
        if (DynamicObjectCollection.class.isAssignableFrom(valueClass)) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
            return new QFilter(columnName, getOperatorIfCustom("in", qfilterOperater), dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).toArray());
        } else if (DynamicObject.class.isAssignableFrom(valueClass)) {
            return new QFilter(columnName, getOperatorIfCustom("=", qfilterOperater), ((DynamicObject) value).getPkValue());
        } else if (String.class.isAssignableFrom(valueClass)) {
            String valueStr = (String) value;
            // One leading or trailing comma is stripped first, so ",5" becomes "5" and falls
            // through to an = filter, while "1,2" becomes in ("1","2"). The trimmed string is also
            // written back to value for that fallback.
            if (valueStr.contains(FILTER_MULTI_VALUE_SEPARATOR)) {
                valueStr = trimString(valueStr, FILTER_MULTI_VALUE_SEPARATOR);
                value = valueStr;
                if (valueStr != null && valueStr.contains(FILTER_MULTI_VALUE_SEPARATOR)) {
                    return new QFilter(columnName, getOperatorIfCustom("in", qfilterOperater), valueStr.split(FILTER_MULTI_VALUE_SEPARATOR));
                }
            }
        } else if (ArrayList.class.isAssignableFrom(valueClass)) {
            //数组表示多选
            List<Object> valueList = (ArrayList) value;
            // An empty list falls through to the = branch below.
            if (EmptyUtil.isNoEmpty(valueList) && valueList.size() > 0) {
                return new QFilter(columnName, getOperatorIfCustom("in", qfilterOperater), valueList);
            }
        }
        return new QFilter(columnName, getOperatorIfCustom("=", qfilterOperater), value);
    }

    private static String getOperatorIfCustom(String defaultOperator, String qfilterOperator) {
        return StringUtils.isBlank(qfilterOperator) ? defaultOperator : qfilterOperator;
    }

    /**
     * Removes at most one separator: a leading one if present, otherwise a trailing one. "1,2,"
     * becomes "1,2" and ",1," becomes "1,".
     */
    private static String trimString(String value, String toTrim) {
        if (Objects.isNull(value)) {
            return null;
        }
        if (value.startsWith(toTrim)) {
            return value.substring(toTrim.length());
        }
        if (value.endsWith(toTrim)) {
            return value.substring(0, value.length() - toTrim.length());
        }
        return value;
    }

    private static QFilter getFirstOrMergeQFilter(QFilter first, QFilter qFilter) {
        // The first clause becomes the accumulator, and later clauses are ANDed onto it.
        return Objects.isNull(first) ? qFilter : first.and(qFilter);
    }

    private static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        // Each filter item is stored under its property name. If two items share a name, the later
        // value wins.
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();

        Map<String, Object> result = new HashMap<>(filterItems.size());
        for (FilterItemInfo filterItem : filterItems) {
            result.put(filterItem.getPropName(), filterItem.getValue());
        }
        return result;
    }

    /**
     * @Description: 获取查询组织
     * @return : java.util.List<java.lang.Long>
     */
    public static List<Long> getQueryOrgIds(ReportQueryParam queryParam, String companyField, String orgViewField) {
        // Returned unchanged when org-view mode is chosen but no view is selected.
        List<Long> orgIds = new ArrayList<>(10);
        //获取用户ID
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        //权限项
        String permItemId = "47150e89000000ac";
        // 组织查询
        String organizationQueryWay = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        // Org-view mode starts from the selected companies or, if none are selected, the user's
        // authorized orgs under the view, and includes subordinates in both cases. The other mode
        // uses the selected companies or, failing those, the user's authorized bank orgs.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(organizationQueryWay)) {
            // 根据组织视角查询
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem(orgViewField).getValue();
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = (List<Long>) queryParam.getFilter().getFilterItem(companyField).getValue();
                //如果指定了组织，则根据组织去透出：有权限组织和有权限组织的下级组织，根据组织ID透出：组织ID+组织ID的下级组织：
                if (EmptyUtil.isEmpty(orgIds)) {
                    // 视角的授权组织和他的下级组织
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, permItemId, true, true);
                } else {
                    // 多选指定组织的有权限针组织和他的下级组织
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            // 根据授权方案查询
            orgIds = (List<Long>) queryParam.getFilter().getFilterItem(companyField).getValue();
            // 这里是默认查询银行组织
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, permItemId);
            }
            // 查询下级组织（受包含下级影响）
            if (queryParam.getFilter().containProp("filter_isincludelower") && (Boolean) queryParam.getFilter().getFilterItem("filter_isincludelower").getValue()) {
                // Runs only when the include-lower filter exists and is true, expanding the
                // current list under DEFAULTORGVIEWID.
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }
        return orgIds;
    }
}
