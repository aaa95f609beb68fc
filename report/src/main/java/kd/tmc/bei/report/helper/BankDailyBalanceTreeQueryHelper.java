/*
 * Turns a flat report dataset into an organisation tree whose statistic columns add up towards the
 * root. getBizBaseMap first builds one select expression per detail column for the tree rows.
 * getBizDsWithOrgTree then gives each detail row a new row id, its organisation as parent and a
 * sort key under that organisation, and unions the details with one row per queried organisation.
 * getSumDataSet finally adds each row's children into its statistic columns. Rows are linked only
 * where the parent column matches the row id column, so the idField used to build the tree must be
 * the "rowid" column that getSumDataSet reads.
 */
package kd.tmc.bei.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * @Description: 银行账户每日余额表 组织树查询辅助类：组织树行(rowid, parent, longnumber)，明细行挂在所属组织下，统计字段按树向上汇总
 */
public class BankDailyBalanceTreeQueryHelper {

    private static final Log logger = LogFactory.getLog(BankDailyBalanceTreeQueryHelper.class);

    /**
     * getSumDataSet looks up this column as the row id, so it must match the idField used to build
     * the tree.
     */
    private static final String ROW_ID = "rowid";
    private static final String PARENT = "parent";
    private static final String LONG_NUMBER = "longnumber";
    /**
     * Joins organisation numbers from root to leaf, as in "A!B!C".
     */
    private static final String LONG_NUMBER_SEPARATOR = "!";

    /**
     * @Description: 组织树行的字段取值表达式：树字段取组织树的列，统计字段为0，其余为空
     * @Param: [bizDs, statFields, treeBaseMap]
     * @Return: 字段名 -> 表达式
     */
    public static Map<String, String> getBizBaseMap(DataSet bizDs, List<String> statFields, Map<String, String> treeBaseMap) {
        // Keeps the order of the detail columns, which the union in getBizDsWithOrgTree relies on.
        Map<String, String> bizBaseMap = new LinkedHashMap<>();
        for (String fieldName : bizDs.getRowMeta().getFieldNames()) {
            // A tree expression takes priority over the statistic rule, so a column that is in
            // both gets the tree's value.
            if (treeBaseMap.containsKey(fieldName)) {
                bizBaseMap.put(fieldName, treeBaseMap.get(fieldName));
            } else if (statFields.contains(fieldName)) {
                // Zero means tree rows add nothing of their own when getSumDataSet adds them up;
                // other columns are set to "null" and stay empty.
                bizBaseMap.put(fieldName, "0");
            } else {
                bizBaseMap.put(fieldName, "null");
            }
        }
        return bizBaseMap;
    }

    /**
     * @Description: 明细行加上组织树行：明细行的parent为所属组织，组织行的parent为上级组织(不在查询组织中时为0)
     * @Param: [bizDs, idField, orgField, statFields, treeBaseMap, bizBaseMap, orgIds]
     * @Return: DataSet 明细无数据时原样返回
     */
    public static DataSet getBizDsWithOrgTree(DataSet bizDs, String idField, String orgField, List<String> statFields,
                                              Map<String, String> treeBaseMap, Map<String, String> bizBaseMap, List<Long> orgIds) {
        // Returns before any organisation query, so an empty report gets no tree rows.
        if (bizDs.isEmpty()) {
            return bizDs;
        }
        DataSet orgTreeDs = getOrgTreeDataSet(orgIds, idField);
        Map<Object, String> longNumbers = new HashMap<>();
        // Maps org id to long number from the tree rows, so each detail can sort after its
        // organisation.
        for (Row org : orgTreeDs) {
            longNumbers.put(org.get(idField), org.getString(LONG_NUMBER));
        }
        String[] fieldNames = bizDs.getRowMeta().getFieldNames();
        // 明细行：rowid新生成，parent为所属组织，longnumber排在所属组织之后
        List<Object[]> detailRows = new ArrayList<>();
        for (Row row : bizDs) {
            Object[] values = new Object[fieldNames.length + 3];
            for (int i = 0; i < fieldNames.length; i++) {
                values[i] = row.get(i);
            }
            Object org = row.get(orgField);
            // Each detail row gets a newly generated id; organisation rows keep the org id as
            // their row id.
            values[fieldNames.length] = DB.genGlobalLongId();
            values[fieldNames.length + 1] = org;
            // Adding the separator puts the detail under its organisation's key: organisation
            // "A!B" gives the detail "A!B!".
            values[fieldNames.length + 2] = longNumbers.get(org) + LONG_NUMBER_SEPARATOR;
            detailRows.add(values);
        }
        String[] names = new String[fieldNames.length + 3];
        DataType[] types = new DataType[names.length];
        // Copies the name and type of each detail column, so the three added columns sit at the
        // same positions as in the value arrays.
        Field[] fields = bizDs.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
            types[i] = fields[i].getDataType();
        }
        names[fieldNames.length] = idField;
        names[fieldNames.length + 1] = PARENT;
        names[fieldNames.length + 2] = LONG_NUMBER;
        types[fieldNames.length] = DataType.LongType;
        types[fieldNames.length + 1] = DataType.LongType;
        types[fieldNames.length + 2] = DataType.StringType;
        DataSet detailDs = Algo.create("BankDailyBalanceDetail").createDataSet(new Input[]{new CollectionInput(new RowMeta(names, types), detailRows)});
        // 组织树行：按明细字段顺序取表达式，便于union
        List<String> treeFields = new ArrayList<>(names.length);
        for (String fieldName : fieldNames) {
            // bizBaseMap is checked before treeBaseMap; naming each expression after its detail
            // column lines the tree rows up with the detail columns for the union.
            treeFields.add(bizBaseMap.getOrDefault(fieldName, treeBaseMap.getOrDefault(fieldName, "null")) + " as " + fieldName);
        }
        // The tree's own row id, parent and long number columns end the list, in the same order as
        // on the detail rows.
        treeFields.add(idField);
        treeFields.add(PARENT);
        treeFields.add(LONG_NUMBER);
        logger.info("组织树行数:{}", orgIds.size());
        // Detail rows come first in the union; no sorting is done here.
        return detailDs.union(orgTreeDs.select(String.join(",", treeFields)));
    }

    /**
     * 查询组织的组织树：rowid(组织id), parent, longnumber(上级长编码!组织编码), orgname
     */
    private static DataSet getOrgTreeDataSet(List<Long> orgIds, String idField) {
        // Keyed by id, so duplicate query rows collapse into one and parent lookups are direct.
        Map<Long, DynamicObject> orgMap = new LinkedHashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name,parent", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            orgMap.put(org.getLong("id"), org);
        }
        List<Object[]> rows = new ArrayList<>(orgMap.size());
        for (DynamicObject org : orgMap.values()) {
            long parent = org.getLong(PARENT);
            // A parent outside the queried set is replaced by 0, which makes that organisation a
            // root of this tree.
            rows.add(new Object[]{org.getLong("id"), orgMap.containsKey(parent) ? parent : 0L, getLongNumber(org, orgMap), org.getString("name")});
        }
        RowMeta rowMeta = new RowMeta(new String[]{idField, PARENT, LONG_NUMBER, "orgname"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType});
        return Algo.create("BankDailyBalanceOrgTree").createDataSet(new Input[]{new CollectionInput(rowMeta, rows)});
    }

    private static String getLongNumber(DynamicObject org, Map<Long, DynamicObject> orgMap) {
        // An empty number falls back to the id as text.
        String number = org.getString("number").isEmpty() ? org.getString("id") : org.getString("number");
        DynamicObject parent = orgMap.get(org.getLong(PARENT));
        // Recurses up through parents that are in the map and stops at an organisation whose
        // parent is missing or is itself. For example, C under B under A gives "A!B!C".
        return parent == null || parent == org ? number : getLongNumber(parent, orgMap) + LONG_NUMBER_SEPARATOR + number;
    }

    /**
     * @Description: 统计字段按组织树汇总：有下级的行取自身值与下级汇总值之和
     * @Param: [ds, statFields, sumAllLevels: true 汇总所有下级，false 只汇总直接下级, plugin: 报表取数插件]
     * @Return: DataSet
     */
    public static DataSet getSumDataSet(DataSet ds, List<String> statFields, boolean sumAllLevels, AbstractTmcListDataPlugin plugin) {
        RowMeta rowMeta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        Map<Object, List<Object[]>> children = new HashMap<>();
        // Copies each row into an array and files it under its parent value, so children can be
        // found without another pass.
        for (Row row : ds) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
            children.computeIfAbsent(row.get(PARENT), k -> new ArrayList<>()).add(values);
        }
        int idIndex = rowMeta.getFieldIndex(ROW_ID);
        List<Object[]> sumRows = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            // The original row is left unchanged, so sums always read raw values and no total is
            // counted twice.
            Object[] sumValues = values.clone();
            // Rows with no children, including every detail row, keep their own values.
            if (children.containsKey(values[idIndex])) {
                for (String statField : statFields) {
                    int index = rowMeta.getFieldIndex(statField);
                    // Example: an organisation with its own 0, a detail of 10 and a
                    // sub-organisation of 0 that holds a detail of 5 gets 15 when all levels are
                    // summed, and 10 when only direct children are.
                    sumValues[index] = sum(values, index, idIndex, children, sumAllLevels);
                }
            }
            sumRows.add(sumValues);
        }
        return Algo.create("BankDailyBalanceSum").createDataSet(new Input[]{new CollectionInput(rowMeta, sumRows)});
    }

    private static BigDecimal sum(Object[] values, int index, int idIndex, Map<Object, List<Object[]>> children, boolean sumAllLevels) {
        // A value is turned into a BigDecimal through its string form; null counts as zero.
        BigDecimal sum = values[index] == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(values[index]));
        for (Object[] child : children.getOrDefault(values[idIndex], new ArrayList<>())) {
            // Each child adds the total of its whole subtree, with null counted as zero.
            if (sumAllLevels) {
                sum = sum.add(sum(child, index, idIndex, children, true));
            } else if (child[index] != null) {
                sum = sum.add(new BigDecimal(String.valueOf(child[index])));
            }
        }
        return sum;
    }
}
