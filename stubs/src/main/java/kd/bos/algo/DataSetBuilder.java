// Stand-in for the platform's DataSet builder (kd.bos.algo): builds a DataSet of a row meta.
package kd.bos.algo;

import java.util.ArrayList;

public class DataSetBuilder {

    private final RowMeta rowMeta;

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>());
    }
}
