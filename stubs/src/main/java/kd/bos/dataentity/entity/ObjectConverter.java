// Stand-in for the platform's value converters: a date from a Date, a time in milliseconds or a
// text "yyyy-MM-dd[ HH:mm[:ss]]" (also with '/').
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.host.Store;

public class ObjectConverter {

    public static class DateConverter {

        public Object convert(Object value) {
            if (value == null || value instanceof Date) {
                return value;
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            return Store.parseDate(value.toString().replace('/', '-'));
        }
    }
}
