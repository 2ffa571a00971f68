/*
 * Attaches a collecting handler to the java.util.logging logger 'cj-test'. It then drives
 * Connector/J's Slf4JLogger of the same name at each level and compares the recorded level,
 * message and cause.
 */
package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mysql.cj.log.Slf4JLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The Connector/J log adapter writes through the shaded LoggerFactory to java.util.logging. */
class Slf4JLoggerTest {

    @Test
    void eachLevelReachesJavaUtilLoggingWithFatalAsError() {
        List<String> records = new ArrayList<>();
        // java.util.logging returns this same instance for the name while it is held, so the
        // handler sees what the wrapper logs.
        Logger jul = Logger.getLogger("cj-test");
        // Parent handlers are off, so records stay out of the console and only this handler
        // receives them.
        jul.setUseParentHandlers(false);
        jul.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                records.add(r.getLevel() + " " + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown().getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // ALL lets FINEST through; logFatal lands on SEVERE, just as logError does.
        jul.setLevel(Level.ALL);
        Slf4JLogger log = new Slf4JLogger("cj-test");
        assertTrue(log.isTraceEnabled());
        log.logTrace("t");
        log.logDebug("d");
        log.logInfo("i", new IllegalStateException("cause"));
        log.logWarn("w");
        log.logError("e");
        log.logFatal("f");
        assertEquals(List.of("FINEST t", "FINE d", "INFO i cause", "WARNING w", "SEVERE e", "SEVERE f"), records);
        // At INFO, FINE is filtered, so debug reads disabled while fatal, at SEVERE, stays
        // enabled.
        jul.setLevel(Level.INFO);
        assertFalse(log.isDebugEnabled());
        assertTrue(log.isFatalEnabled());
    }
}
