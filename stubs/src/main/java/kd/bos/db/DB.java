// Stand-in for the platform's database access: ids from the in-memory store's counter, and the
// project's SQL run on the store's records. Statements: single-table "UPDATE t SET c=v[, c=v] WHERE
// cond [and cond]" with cond "c = v" or "c in (v, ...)", values '...', numbers or ? parameters.
// Column fxxx is property xxx; fid is the record's id, fentryid an entry row's id. A text column
// never set reads as ' '. Table names resolve through kd-metadata.properties: "sqltable.<t>=
// <entity>[.<entry>]" (a table of more head columns, or of entry rows), else "table.<t>=...".
package kd.bos.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?is)(\\w+)\\s*(=|in)\\s*(.+)");

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** Runs the statement once per parameter row; each count is the number of rows it updated. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(sql, paramsList.get(i));
        }
        return counts;
    }

    private static int update(String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("statement not supported by the stand-in: " + sql);
        }
        int[] next = {0};
        Map<String, Object> sets = new LinkedHashMap<>();
        for (String assignment : Store.splitTopLevel(m.group(2))) {
            String[] parts = assignment.split("=", 2);
            sets.put(parts[0].trim().toLowerCase(), value(parts[1], params, next));
        }
        List<Object[]> conditions = new ArrayList<>();
        for (String condition : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                throw new UnsupportedOperationException("condition not supported by the stand-in: " + condition);
            }
            List<Object> values = new ArrayList<>();
            String text = c.group(3).trim();
            if ("in".equalsIgnoreCase(c.group(2))) {
                for (String item : Store.splitTopLevel(text.substring(text.indexOf('(') + 1, text.lastIndexOf(')')))) {
                    values.add(value(item, params, next));
                }
            } else {
                values.add(value(text, params, next));
            }
            conditions.add(new Object[]{c.group(1).toLowerCase(), values});
        }
        synchronized (Store.class) {
            int count = 0;
            for (Object[] row : rows(m.group(1))) {
                if (conditions.stream().allMatch(cond -> ((List<?>) cond[1]).stream()
                        .anyMatch(v -> Store.compare(read(row, (String) cond[0]), v) == 0))) {
                    sets.forEach((column, v) -> ((DynamicObject) row[0]).values().put(property(column), v));
                    count++;
                }
            }
            return count;
        }
    }

    /** Rows of a table: {row, record id, entry row id or null}. */
    private static List<Object[]> rows(String table) {
        String mapped = Store.meta("sqltable." + table.toLowerCase());
        String entity = mapped == null ? table : mapped.split("\\.")[0];
        String entry = mapped != null && mapped.contains(".") ? mapped.split("\\.")[1] : null;
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : Store.tableBySqlName(entity).values()) {
            if (entry == null) {
                rows.add(new Object[]{record, record.getPkValue(), null});
            } else if (record.values().get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) record.values().get(entry)) {
                    rows.add(new Object[]{entryRow, record.getPkValue(), entryRow.getPkValue()});
                }
            }
        }
        return rows;
    }

    private static Object read(Object[] row, String column) {
        if ("fid".equals(column)) {
            return row[1];
        }
        if ("fentryid".equals(column)) {
            return row[2];
        }
        Object value = ((DynamicObject) row[0]).values().get(property(column));
        return value == null || "".equals(value) ? " " : value;
    }

    private static String property(String column) {
        if ("fid".equals(column) || "fentryid".equals(column)) {
            return "id";
        }
        return column.startsWith("f") ? column.substring(1) : column;
    }

    private static Object value(String text, Object[] params, int[] next) {
        text = text.trim();
        if ("?".equals(text)) {
            return params[next[0]++];
        }
        if (text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text.contains(".") ? new java.math.BigDecimal(text) : Long.valueOf(text);
    }
}
