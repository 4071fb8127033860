/**
 * The session of the player's account on the game server.
 */
public final class Session {
    /**
     * Given by the server's reply; null before any.
     */
    public static String token;
}
