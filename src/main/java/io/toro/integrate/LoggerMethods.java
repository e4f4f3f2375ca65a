package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.util.ESBLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers exposed to Groovy scripts. Each method logs or prints its argument and returns it
 * unchanged, so a call can sit inside an expression without altering its value. The named-logger
 * methods look up a logger by name on every call. The single-argument methods share one
 * class-level logger.
 */
public final class LoggerMethods {

    /**
     * Shared logger behind every single-argument trace, debug, info, warn and error method further
     * down. The category is fixed here, so those methods cannot write to another name.
     */
    private static final Logger logger = LoggerFactory.getLogger("Integrate");

    /**
     * Package-private, so only code in this package can create an instance. An instance is needed
     * only for the no-argument logger() method; every other member is static.
     */
    LoggerMethods() {}


    // ===========================================================================================
    // ===   Print methods that use System.out
    // ============================================================================================

    /**
     * print a string to system.out
     *
     * @param toPrint message to print to stdout
     * @return Input parameter
     */
    @GloopComment("Print a string to System.out")
    public static String print(String toPrint) {
        // print adds no line separator, so successive calls run together on one line. A null
        // argument prints the text "null", and null is returned.
        System.out.print(toPrint);
        return toPrint;
    }

    /**
     * println a string to system.out
     *
     * @param toPrintln message to println to stdout
     * @return Input parameter
     */
    @GloopComment("Println a string to System.out")
    public static String println(@GloopParameter("Message to print to System.out") String toPrintln) {
        // Output goes to standard output, not through the logging framework, so logger levels and
        // appenders never apply here.
        System.out.println(toPrintln);
        return toPrintln;
    }

    // ===========================================================================================
    // ===   Log methods with a named logger that all return the passed in message
    // ============================================================================================

    /**
     * Send a trace message to the underlying log engine with category <loggerName>
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send a trace message to the underlying log engine with category <loggerName>")
    public static String trace(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log trace") String toLog) {
        // The logger is looked up by name on each call, and the level check happens inside the
        // logger. If trace is disabled the message is dropped, but the input is still returned.
        // The annotation marks the name as not nullable, so callers must always supply one.
        LoggerFactory.getLogger(loggerName).trace(toLog);
        return toLog;
    }

    /**
     * Send a trace message to the underlying log engine with category <loggerName>, if trace messages are enabled for
     * the category
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send a trace message to the underlying log engine with category <loggerName>, if trace messages are enabled for the category")
    public static String traceIfEnabled(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log trace") String toLog) {
        // The IfEnabled variants guard the call with an explicit level check. The message string
        // has already been built by the caller, so the guard saves only the call into the logger.
        // Output and return value match the unguarded method in every case.
        Logger log = LoggerFactory.getLogger(loggerName);
        if (log.isTraceEnabled()) {
            log.trace(toLog);
        }
        return toLog;
    }

    /**
     * Send a debug message to the underlying log engine with category <loggerName>
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send a debug message to the underlying log engine with category <loggerName>")
    public static String debug(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log debug") String toLog) {
        // Same lookup-per-call pattern as trace, at debug level. Nothing is cached between calls,
        // so a name used once costs a lookup every time.
        LoggerFactory.getLogger(loggerName).debug(toLog);
        return toLog;
    }

    /**
     * Send a debug message to the underlying log engine with category <loggerName>, if debug messages are enabled for
     * the category
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send a debug message to the underlying log engine with category <loggerName>, if debug messages are enabled for the category")
    public static String debugIfEnabled(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log debug") String toLog) {
        // Guarded form; when debug is off for this name nothing is written, but toLog is still
        // returned.
        Logger log = LoggerFactory.getLogger(loggerName);
        if (log.isDebugEnabled()) {
            log.debug(toLog);
        }
        return toLog;
    }

    /**
     * Send an info message to the underlying log engine with category <loggerName>
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send an info message to the underlying log engine with category <loggerName>")
    public static String info(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                              @GloopParameter("Message to print to log info") String toLog) {
        // Unguarded, so the logger alone decides whether info output appears for this name.
        LoggerFactory.getLogger(loggerName).info(toLog);
        return toLog;
    }

    /**
     * Send an info message to the underlying log engine with category <loggerName>, if info messages are enabled for the
     * category
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send an info message to the underlying log engine with category <loggerName>, if info messages are enabled for the category")
    public static String infoIfEnabled(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                                       @GloopParameter("Message to print to log info") String toLog) {
        Logger log = LoggerFactory.getLogger(loggerName);
        if (log.isInfoEnabled()) {
            log.info(toLog);
        }
        return toLog;
    }

    /**
     * Send a warn message to the underlying log engine with category <loggerName>
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send a warn message to the underlying log engine with category <loggerName>")
    public static String warn(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                              @GloopParameter("Message to print to log warn") String toLog) {
        // Unguarded, so the logger alone decides whether warn output appears for this name.
        LoggerFactory.getLogger(loggerName).warn(toLog);
        return toLog;
    }

    /**
     * Send a warn message to the underlying log engine, if warn messages are enabled for loggerName
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send a warn message to the underlying log engine, if warn messages are enabled for loggerName")
    public static String warnIfEnabled(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                                       @GloopParameter("Message to print to log warn") String toLog) {
        Logger log = LoggerFactory.getLogger(loggerName);
        if (log.isWarnEnabled()) {
            log.warn(toLog);
        }
        return toLog;
    }

    /**
     * Send an error message to the underlying log engine with category <loggerName>
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send an error message to the underlying log engine with category <loggerName>")
    public static String error(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log error") String toLog) {
        // Message-only form; for a stack trace use the overload that takes a Throwable.
        LoggerFactory.getLogger(loggerName).error(toLog);
        return toLog;
    }

    /**
     * Send an error message and exception to the underlying log engine with category <loggerName>
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     *
     * @param error the exception to log
     * @return toLog - input parameter
     */
    @GloopComment("Send an error message and exception to the underlying log engine, if error messages are enabled for loggerName")
    public static String error(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log error") String toLog,
                               @GloopParameter("The exception (throwable) to log") Throwable error) {
        // The throwable is passed as the second argument, so SLF4J attaches it as the exception of
        // the event rather than treating it as a format argument. Only the message is returned;
        // the throwable is not.
        LoggerFactory.getLogger(loggerName).error(toLog, error);
        return toLog;
    }

    /**
     * Send an error message to the underlying log engine with category <loggerName>, if error messages are enabled for
     * the category
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopComment("Send an error message to the underlying log engine with category <loggerName>, if error messages are enabled for the category")
    public static String errorIfEnabled(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log error") String toLog) {

        Logger log = LoggerFactory.getLogger(loggerName);
        // Guard checked once per call against the logger looked up just above, so both use the
        // same name.
        if (log.isErrorEnabled()) {
            log.error(toLog);
        }
        return toLog;
    }

    /**
     * Send an error message and exception to the underlying log engine, if error messages are enabled for loggerName
     *
     * @param loggerName the name of the logger
     * @param toLog the message to log
     * @param error the exception
     * @return toLog - input parameter
     */
    @GloopComment("Send an error message and exception to the underlying log engine, if error messages are enabled for loggerName")
    public static String errorIfEnabled(@GloopParameter(value = "Logger name", allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log error") String toLog,
                                        @GloopParameter("The exception (throwable) to log") Throwable error) {
        Logger log = LoggerFactory.getLogger(loggerName);
        if (log.isErrorEnabled()) {
            // Same exception-attaching call as the unguarded overload, reached only when error is
            // enabled for this name.
            log.error(toLog, error);
        }
        return toLog;
    }

    // ===========================================================================================
    // ===   Methods that generate ESBLogger objects, that can be used to send messages to the
    // ===   underlying logger
    // ============================================================================================

    /**
     * <p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *     def logger = 'scriptName'.logger()
     *     logger.info( "This is an example info log" );
     * </pre>
     *
     * @param scriptName the name of the logger
     * @return an ESBLogger object
     */
    @GloopComment(
         "<p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>\n"
         + "<p><b>Example usage:</b></p>\n"
         + "<pre>\n"
         + "     def logger = 'scriptName'.logger()\n"
         + "     logger.info( \"This is an example info log\" );\n"
         + "</pre>" )
    @GloopParameter("The ESBLogger object")
    public static ESBLogger logger(@GloopParameter("The name to give to the logger") String scriptName) {
        // Resolves the SLF4J logger by name here and wraps it. The Class overload instead hands
        // the class straight to the wrapper. A bare null argument cannot be passed to logger from
        // Java: it matches both the String and Class overloads and will not compile.
        return new ESBLogger(LoggerFactory.getLogger(scriptName));
    }

    /**
     * <p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *     def logger = getClass().logger()
     *     logger.info( "This is an example info log" );
     * </pre>
     *
     * @param clazz the class to attach the logger to
     * @return an ESBLogger object
     */
    @GloopComment(
        "<p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>\n"
        + "<p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "     def logger = getClass().logger()\n"
        + "     logger.info( \"This is an example info log\" );\n"
        + "</pre>" )
    @GloopParameter("The ESBLogger object")
    public static ESBLogger logger(@GloopParameter("The class to attach the logger to") Class clazz) {
        // Passes the class itself to the wrapper, so naming is left to the ESBLogger constructor.
        return new ESBLogger(clazz);
    }

    /**
     * <p>Gets a logger named <code>groovy</code>which allows groovy scripts to log to the underlying TORO Integrate
     * logger</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *     def logger = logger()
     *     logger.info( "This is an example info log" );
     * </pre>
     *
     * @return an ESBLogger object
     */
    @GloopComment(
        "<p>Gets a logger named <code>groovy</code>which allows groovy scripts to log to the underlying TORO Integrate\n"
        + "logger</p> <p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "     def logger = logger()\n"
        + "     logger.info( \"This is an example info log\" );\n"
        + "</pre>" )
    @GloopParameter("The ESBLogger object")
    public ESBLogger logger() {
        // This is the only non-static member, so it needs an instance of this class. The String
        // literal selects the String overload, giving a logger named "groovy".
        return logger( "groovy" );
    }

    // ===========================================================================================
    // ===   String methods to send messages to different loggers
    // ============================================================================================

    /**
     * <p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    'log message goes here'.logTo( 'my groovy logger' );
     * </pre>
     *
     * @param source the message to log
     * @param scriptName the name of the logger
     * @return source - input parameter
     */
    @GloopComment(
        "<p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>\n"
        + "<p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "   'log message goes here'.logTo( 'my groovy logger' );\n"
        + "</pre>" )
    @GloopParameter("The ESBLogger object")
    public static String logTo(@GloopParameter("The message to log") String source,
                               @GloopParameter("The name of the logger") String scriptName) {
        // Always goes through the wrapper's info method, so this form cannot pick another level. A
        // new wrapper is built on every call, and the message is returned unchanged.
        logger( scriptName ).info( source );
        return source;
    }

    // ===========================================================================================
    // ===   Log methods using the Integrate logger
    // ==================================================================================================================

    /**
     * Send a trace message to the underlying log engine with category Integrate
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the trace message")
    @GloopComment("Send a trace message to the underlying log engine with category Integrate")
    public static String trace(@GloopParameter("Message to print to log trace") String toLog) {
        // Uses the shared class-level logger instead of a name lookup; otherwise it behaves like
        // the named-logger trace.
        logger.trace(toLog);
        return toLog;
    }

    /**
     * Send a trace message to the underlying log engine with category Integrate, if trace messages are enabled for the
     * category
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the trace message")
    @GloopComment("Send a trace message to the underlying log engine with category Integrate, if trace messages are enabled for the category")
    public static String traceIfEnabled(@GloopParameter("Message to print to log trace") String toLog) {
        // Guarded form on the shared logger. The caller has already built the message, so only the
        // logging call is skipped when trace is off.
        if (logger.isTraceEnabled()) {
            logger.trace(toLog);
        }
        return toLog;
    }

    /**
     * Send a debug message to the underlying log engine with category Integrate
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the debug message")
    @GloopComment("Send a debug message to the underlying log engine with category <loggerName>")
    public static String debug(@GloopParameter("Message to print to log debug") String toLog) {
        // Shared-logger debug; the level configured for the shared category decides whether it
        // appears.
        logger.debug(toLog);
        return toLog;
    }

    /**
     * Send a debug message to the underlying log engine with category Integrate, if debug messages are enabled for the
     * category
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the debug message")
    @GloopComment("Send a debug message to the underlying log engine with category Integrate, if debug messages are enabled for the category")
    public static String debugIfEnabled(@GloopParameter("Message to print to log debug") String toLog) {
        // Skips the call when debug is off for the shared category; the return value is
        // unaffected.
        if (logger.isDebugEnabled()) {
            logger.debug(toLog);
        }
        return toLog;
    }

    /**
     * Send an info message to the underlying log engine with category Integrate
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the info message")
    @GloopComment("Send an info message to the underlying log engine with category Integrate, if trace messages are enabled for the category")
    public static String info(@GloopParameter("Message to print to log info") String toLog) {
        // Shared-logger info; unguarded, so the logger's own level decides.
        logger.info(toLog);
        return toLog;
    }

    /**
     * Send an info message to the underlying log engine with category Integrate, if info messages are enabled for the
     * category
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the info message")
    @GloopComment("Send an info message to the underlying log engine with category Integrate, if info messages are enabled for the category")
    public static String infoIfEnabled(@GloopParameter("Message to print to log info") String toLog) {
        // Skips the call when info is off for the shared category; the return value is unaffected.
        if (logger.isInfoEnabled()) {
            logger.info(toLog);
        }
        return toLog;
    }

    /**
     * Send a warn message to the underlying log engine with category Integrate
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the warn message")
    @GloopComment("Send a warn message to the underlying log engine with category Integrate")
    public static String warn(@GloopParameter("Message to print to log warn") String toLog) {
        // Shared-logger warn; unguarded, so the logger's own level decides.
        logger.warn(toLog);
        return toLog;
    }

    /**
     * Send a warn message to the underlying log engine with category Integrate, if warn messages are enabled for the
     * category
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the warn message")
    @GloopComment("Send a warn message to the underlying log engine with category Integrate, if warn messages are enabled for the category")
    public static String warnIfEnabled(@GloopParameter("Message to print to log warn") String toLog) {
        // Skips the call when warn is off for the shared category; the return value is unaffected.
        if (logger.isWarnEnabled()) {
            logger.warn(toLog);
        }
        return toLog;
    }

    /**
     * Send an error message to the underlying log engine with category Integrate
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message to the underlying log engine with category Integrate")
    public static String error(@GloopParameter("Message to print to log error") String toLog) {
        // Message only; the Throwable overload below attaches an exception.
        logger.error(toLog);
        return toLog;
    }

    /**
     * Send an error message and exception to the underlying log engine
     *
     * @param toLog the message to log
     *
     * @param error the exception to log
     * @return toLog - input parameter
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message and exception to the underlying log engine")
    public static String error(@GloopParameter("Message to print to log error") String toLog,
                               @GloopParameter("The exception (throwable) to log") Throwable error) {
        // The throwable is attached as the exception of the event, as in the named-logger form.
        // Only the message is returned.
        logger.error(toLog, error);
        return toLog;
    }

    /**
     * Send an error message to the underlying log engine with category Integrate, if error messages are enabled for the
     * category
     *
     * @param toLog the message to log
     * @return toLog - input parameter
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message to the underlying log engine with category Integrate, if error messages are enabled for the category")
    public static String errorIfEnabled(@GloopParameter("Message to print to log error") String toLog) {
        // Skips the call when error is off for the shared category; the return value is
        // unaffected.
        if (logger.isErrorEnabled()) {
            logger.error(toLog);
        }
        return toLog;
    }

    /**
     * Send an error message and exception to the underlying log engine, if error messages are enabled for category
     * Integrate
     *
     * @param toLog the message to log
     * @param error the exception
     * @return toLog - input parameter
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message and exception to the underlying log engine, if error messages are enabled for category Integrate")
    public static String errorIfEnabled(@GloopParameter("Message to print to log error") String toLog,
                                        @GloopParameter("The exception (throwable) to log") Throwable error) {
        // Exception-attaching call, made only when error is enabled for the shared category.
        if (logger.isErrorEnabled()) {
            logger.error(toLog, error);
        }
        return toLog;
    }

}
