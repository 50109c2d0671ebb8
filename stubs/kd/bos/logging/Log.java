// Host stand-in: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void debug(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);
}
