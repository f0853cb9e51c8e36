// Stand-in of the business platform: a logger, written through slf4j ({} placeholders, a Throwable last).
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
