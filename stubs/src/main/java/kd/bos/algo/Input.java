// Stand-in for the platform's DataSet input (kd.bos.algo): rows a DataSet is made from.
package kd.bos.algo;

import java.util.List;

public interface Input {

    RowMeta getRowMeta();

    List<Object[]> getRows();
}
