// Host stand-in: the logger factory, over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                logger.info(() -> args.length == 0 ? message : String.format(message.replace("{}", "%s"), args));
            }

            @Override
            public void debug(String message, Throwable e) {
                // The default setup of java.util.logging prints only INFO and above, so these FINE
                // messages are dropped unless that level is lowered.
                logger.log(Level.FINE, message, e);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }
        };
    }
}
