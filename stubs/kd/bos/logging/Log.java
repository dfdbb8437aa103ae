package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in of the host platform's log: java.util.logging, with {} filled from the arguments. */
public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info(fill(message, args));
        }
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    private static String fill(String message, Object[] args) {
        StringBuilder text = new StringBuilder(message);
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text.replace(at, at + 2, String.valueOf(arg));
        }
        return text.toString();
    }
}
