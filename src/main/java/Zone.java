/**
 * A stage of the pond. The player's zone follows the stars; items up to its level unlock.
 */
public final class Zone {

    private static final String[] NAMES = {"Shallows", "Reed Bank", "Lily Pads", "Deep Water", "Old Lake"};

    /** 1 to 5. */
    public int level;
    public String name;

    public Zone(int level) {
        this.level = level;
        name = NAMES[level - 1];
    }

    /**
     * The sprite drawn on a world slot of the given type, 0 for none. Fish slots 1-3 (facing
     * right) and 45-47 (facing left) have stands, 18-20 are plant beds and 4-12 decorations.
     */
    public static int spriteIndex(int slotType) {
        if (slotType >= 1 && slotType <= 3) {
            return slotType + 3;
        } else if (slotType >= 45 && slotType <= 47) {
            return slotType - 38;
        } else if (slotType >= 18 && slotType <= 20) {
            return slotType - 8;
        } else if (slotType >= 4 && slotType <= 12) {
            return slotType + 9;
        }
        return 0;
    }
}
