// Stand-in for the platform's join builder (kd.bos.algo): on(left field, right field)..., then
// select(left expressions, right expressions) and finish(). Inner joins keep matched pairs;
// left joins also keep unmatched left rows with null right values. Null keys never match.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Expr> leftExprs = DataSet.compile(leftFields);
        List<Expr> rightExprs = DataSet.compile(rightFields);
        List<Expr> all = new ArrayList<>(leftExprs);
        all.addAll(rightExprs);
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object[]> matches = new ArrayList<>();
            for (Object[] r : right.rows()) {
                boolean match = true;
                for (String[] key : keys) {
                    Object a = l[leftMeta.getFieldIndex(key[0])];
                    Object b = r[rightMeta.getFieldIndex(key[1])];
                    match = match && a != null && b != null && Store.compare(a, b) == 0;
                }
                if (match) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches.add(null);
            }
            for (Object[] r : matches) {
                Object[] row = new Object[all.size()];
                for (int i = 0; i < leftExprs.size(); i++) {
                    row[i] = leftExprs.get(i).eval(DataSet.resolver(leftMeta, l));
                }
                for (int i = 0; i < rightExprs.size(); i++) {
                    row[leftExprs.size() + i] = rightExprs.get(i).eval(DataSet.resolver(rightMeta, r));
                }
                rows.add(row);
            }
        }
        return DataSet.make(all, rows);
    }
}
