/**
 * Records failures of the game's requests.
 */
public final class ErrorLog {
    /**
     * How many requests failed since the start.
     */
    public static int networkErrors;

    public static void networkError() {
        networkErrors++;
    }
}
