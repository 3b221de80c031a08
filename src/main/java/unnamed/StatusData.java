package unnamed;

/**
 * One status effect in the database, with the animation built for it in battle.
 */
public final class StatusData {
    public String name;
    /** True if a hit cures it. */
    public boolean curedByHit;
    /** How many turns it lasts. */
    public int turns;
    /** [2..7] attack, defense, magic, speed, luck and evasion modifiers. */
    public int[] stats;
    /** 4 when the unit cannot act. */
    public int type;
    /**
     * Selects the battle animation that animation is built from.
     */
    public int animIndex;
    public SpriteAnimation animation;
}
