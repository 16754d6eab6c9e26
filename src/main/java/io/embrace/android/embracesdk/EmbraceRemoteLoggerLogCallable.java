/*
 * Stores every argument of one log request in final fields so that EmbraceRemoteLogger.performLog
 * can be run later by whatever invokes this callable, using the values fixed at construction.
 */
package io.embrace.android.embracesdk;

import java.util.Map;
import java.util.concurrent.Callable;

public final class EmbraceRemoteLoggerLogCallable implements Callable {
    public final EmbraceRemoteLogger logger;
    public final String message;
    public final EmbraceEvent.Type type;
    public final long timestamp;
    public final Embrace.AppFramework framework;
    /**
     * Both flags are passed through unchanged, in the same positions, to performLog, which decides
     * what they mean.
     */
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final Map properties;
    public final String name;
    public final String details;
    public final UserInfo userInfo;
    public final Stacktraces stacktraces;

    public EmbraceRemoteLoggerLogCallable(EmbraceRemoteLogger logger, String message,
                                          EmbraceEvent.Type type, long timestamp,
                                          Embrace.AppFramework framework, boolean firstFlag,
                                          boolean secondFlag, Map properties, String name,
                                          String details, UserInfo userInfo, Stacktraces stacktraces) {
        this.logger = logger;
        this.message = message;
        this.type = type;
        this.timestamp = timestamp;
        this.framework = framework;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        // Only the map reference is kept, so changes the caller makes to the map before call runs
        // are seen by performLog.
        this.properties = properties;
        this.name = name;
        this.details = details;
        this.userInfo = userInfo;
        this.stacktraces = stacktraces;
    }

    @Override
    public final Object call() throws Exception {
        // The arguments are forwarded in constructor order, the result of performLog is returned
        // as is, and any exception it throws propagates to the caller of call.
        return logger.performLog(message, type, timestamp, framework,
                firstFlag, secondFlag, properties, name, details, userInfo, stacktraces);
    }
}
