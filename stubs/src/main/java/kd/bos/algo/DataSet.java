// Stand-in for the platform's DataSet (kd.bos.algo): eager and in memory, rows under a RowMeta.
// Every operation returns a new DataSet; field expressions are those of Expr. hasNext/next walk
// the rows once; iterating (for-each) always starts at the first row; close() frees nothing.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DataSet implements Iterable<Row> {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Rows of records (a query's): each select expression evaluated on the record's fields. */
    public static DataSet fromRecords(List<DynamicObject> records, String selectFields) {
        List<Expr> exprs = compile(Store.splitTopLevel(selectFields).toArray(new String[0]));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Function<String, Object> resolver = name -> {
                Object value = record.get(name);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            };
            rows.add(exprs.stream().map(e -> e.eval(resolver)).toArray());
        }
        return make(exprs, rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(rowMeta, values)).iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    /** Fields split on top-level commas. */
    public DataSet select(String fields) {
        return select(Store.splitTopLevel(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<Expr> exprs = compile(fields);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            result.add(exprs.stream().map(e -> e.eval(resolver(rowMeta, row))).toArray());
        }
        return make(exprs, result);
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        String[] fields = Arrays.copyOf(selfAliasedNames(), rowMeta.getFieldCount() + expressions.length);
        for (int i = 0; i < expressions.length; i++) {
            fields[rowMeta.getFieldCount() + i] = "(" + expressions[i] + ") " + aliases[i];
        }
        return select(fields);
    }

    /** The field's values replaced by the expression's, evaluated on each row. */
    public DataSet updateField(String field, String expression) {
        String[] fields = selfAliasedNames();
        fields[rowMeta.getFieldIndex(field)] = "(" + expression + ") " + field;
        return select(fields);
    }

    public DataSet filter(String expression) {
        return splitByFilter(new String[]{expression}, false)[0];
    }

    /** One DataSet per filter (a row goes to the first filter it matches), then the others if asked. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        List<Expr> exprs = compile(filters);
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i <= filters.length; i++) {
            parts.add(new ArrayList<>());
        }
        for (Object[] row : rows) {
            int i = 0;
            while (i < exprs.size() && !Boolean.TRUE.equals(exprs.get(i).eval(resolver(rowMeta, row)))) {
                i++;
            }
            parts.get(i).add(row);
        }
        DataSet[] result = new DataSet[includeOther ? parts.size() : filters.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DataSet(rowMeta, parts.get(i));
        }
        return result;
    }

    /** The other's rows appended by position. */
    public DataSet union(DataSet other) {
        List<Object[]> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(rowMeta, result);
    }

    /** Sorted ascending by "field" or "field ASC", nulls first, stable. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            Expr expr = new Expr(field.trim().split("\\s+")[0]);
            order = order.thenComparing((a, b) -> Store.compare(expr.eval(resolver(rowMeta, a)), expr.eval(resolver(rowMeta, b))));
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.sort(order);
        return new DataSet(rowMeta, result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    List<Object[]> rows() {
        return rows;
    }

    /** The field names as identifiers that select keeps as they are. */
    private String[] selfAliasedNames() {
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i] + " " + names[i];
        }
        return names;
    }

    static List<Expr> compile(String[] expressions) {
        List<Expr> exprs = new ArrayList<>();
        for (String expression : expressions) {
            exprs.add(new Expr(expression));
        }
        return exprs;
    }

    /** A row's values by field name (null values of a null row). */
    static Function<String, Object> resolver(RowMeta meta, Object[] row) {
        return name -> {
            int index = meta.getFieldIndex(name);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + name);
            }
            return row == null ? null : row[index];
        };
    }

    /** A DataSet of the expressions' names. */
    static DataSet make(List<Expr> exprs, List<Object[]> rows) {
        return new DataSet(new RowMeta(exprs.stream().map(e -> e.name).toArray(String[]::new), null), rows);
    }
}
