package unnamed;

/** Same helper as {@link ExceptionLogger}. */
public final class ExceptionReporter {

    private ExceptionReporter() {}

    public static void report(Throwable t) { ExceptionLogger.log(t); }
}
