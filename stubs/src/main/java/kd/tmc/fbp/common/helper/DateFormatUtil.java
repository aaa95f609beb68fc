// Stand-in for the foundation library's date text parser: tries the usual date forms; text in
// none of them gives the current time (callers read a date within minutes of now as invalid).
package kd.tmc.fbp.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy年MM月dd日"};

    public static Date FormatDate(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                try {
                    if (text.trim().length() == pattern.length()) {
                        return format.parse(text.trim());
                    }
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return new Date();
    }
}
