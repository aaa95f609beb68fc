// Stand-in for the platform's grouped DataSet (kd.bos.algo): the group fields, then sum/max of
// fields named as the field (null when a group has no value); rows in first-seen group order.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Expr> keys = DataSet.compile(groupFields);
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>();
            keys.forEach(k -> key.add(k.eval(DataSet.resolver(meta, row))));
            Object[] result = groups.computeIfAbsent(key, k -> Arrays.copyOf(k.toArray(), k.size() + aggregates.size()));
            for (int i = 0; i < aggregates.size(); i++) {
                Object value = row[meta.getFieldIndex(aggregates.get(i)[1])];
                Object old = result[keys.size() + i];
                if (value == null) {
                    continue;
                }
                if ("sum".equals(aggregates.get(i)[0])) {
                    BigDecimal add = new BigDecimal(String.valueOf(value));
                    result[keys.size() + i] = old == null ? add : ((BigDecimal) old).add(add);
                } else if (old == null || Store.compare(value, old) > 0) {
                    result[keys.size() + i] = value;
                }
            }
        }
        List<String> names = new ArrayList<>();
        keys.forEach(k -> names.add(k.name));
        aggregates.forEach(a -> names.add(a[1]));
        return new DataSet(new RowMeta(names.toArray(new String[0]), null), new ArrayList<>(groups.values()));
    }
}
