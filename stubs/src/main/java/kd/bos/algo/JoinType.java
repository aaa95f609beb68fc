// Stand-in for the platform's DataSet join types (kd.bos.algo).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
