package unnamed;

/** Same helper as {@link ExceptionLogger}. */
public final class ExceptionHelper {

    private ExceptionHelper() {}

    public static void handle(Throwable t) { ExceptionLogger.log(t); }
}
