// Stand-in for the platform's log factory: writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message, Object... args) {
                // Logged at FINE, hidden by default java.util.logging setup, not at the platform's
                // info level.
                logger.log(Level.FINE, () -> format(message, args));
            }

            public void error(String message, Object... args) {
                logger.log(Level.WARNING, () -> format(message, args));
            }
        };
    }

    private static String format(String message, Object... args) {
        String text = String.valueOf(message);
        for (Object arg : args) {
            text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return text;
    }
}
