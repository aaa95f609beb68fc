// Stand-in for the platform's reader of referenced data. References of the stand-in's objects are
// loaded from the store when read, so nothing is left to fill here.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    public static void loadRefence(Object[] objs, IDataEntityType dType) {
    }
}
