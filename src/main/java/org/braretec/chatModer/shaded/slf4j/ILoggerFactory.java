package org.braretec.chatModer.shaded.slf4j;

/**
 * Maps a logger name to a Logger. Per the method doc, names must be non-null, and some
 * implementations return one Logger for every name.
 */
public interface ILoggerFactory {

    /**
     * Return an appropriate {@link Logger} instance as specified by the
     * <code>name</code> parameter.
     *
     * <p>
     * Null-valued name arguments are considered invalid.
     *
     * <p>
     * Certain extremely simple logging systems, e.g. JCL will offer only a
     * single Logger object irrespective of the name parameter. Nevertheless, it
     * is strongly recommended that code should always supply a non-null name
     * parameter.
     *
     * @param name the name of the Logger to return
     * @return a Logger instance
     */
    public Logger getLogger(String name);
}
