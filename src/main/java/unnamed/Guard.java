package unnamed;

/**
 * Throw helper that R8 outlined from Extra/DateUtils: the argument checks of calcAgeUtc call it
 * with the message of the IllegalArgumentException they throw.
 */
public final class Guard {

    private Guard() {}

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
