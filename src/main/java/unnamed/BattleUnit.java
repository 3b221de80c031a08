package unnamed;

/**
 * One combatant of the battle (FightScene): a party member (side 0, dataIndex into
 * GameState.heroes) or an enemy (side 1, dataIndex into GameData.enemies).
 */
public final class BattleUnit {
    /** Animations of a battle sprite: a file with fewer falls back to animation 0. */
    private static final int IDLE = 0;
    private static final int ATTACK = 1;
    private static final int CAST = 2;
    private static final int HIT = 3;
    private static final int DOWN = 4;

    public int dataIndex;
    public int side;
    /** Display name (hero or enemy name). */
    public String label;
    /** Home position; the sprite returns there in beginAction. */
    public int x;
    public int y;
    public int level;
    public int exp;
    /** Row of the battle layout file (d_d_fight): [0] AI ability bits, [1] critical rate. */
    public int[] statRow;
    public int jumpY;

    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int magic;
    public int speed;
    public int accuracy;
    public int evasion;
    public int critRate;
    /** AI bits: 1 may use a skill, 4 may use an item. */
    public int abilities;

    /** Hits landed in the current action. */
    public int hits;
    public int lastDamage;

    /** Per element: 0 resist, 1 normal, 2 weak. */
    public byte[] weaknesses;
    /** Per status, enemies: 0 resists, 1 half chance, 2 full chance. */
    public byte[] resistance;
    /** Per status, party: immune. */
    public boolean[] immune;
    /** Status ids (Integer) in effect. */
    public ChainList statusList;
    public int[] statusTurns;
    public boolean[] statusActive;
    /** 0 none, 1 a status landed (effectName is shown), 2 resisted. */
    public int effectType;
    public String effectName;
    public int effectTimer;

    public boolean dead;
    public SpriteAnimation sprite;
    /** Sprite drawn while dead (set by playDown). */
    public SpriteAnimation deadSprite;

    /** Turn timer: the unit with the smallest nextTurn acts next; each turn adds turnStep. */
    public int nextTurn;
    public int turnStep;

    /** Items (Integer ids into GameData.items) that restore HP/MP at the start of each turn. */
    public ChainList itemIds;
    /** Damage numbers {age, value or -1 for a miss, x, y}. */
    public ChainList damageEffects;
    /** Combo counter {age, hits}. */
    public ChainList comboEffects;
    /** Heal numbers {age, value, 0 HP / 1 MP}. */
    public ChainList healEffects;
    /** Start-of-turn item numbers {yOffset, hp}. */
    public ChainList itemEffects;

    public BattleUnit() {
        statusList = new ChainList();
        // These arrays are sized from GameData tables, so GameData.load must have run before any
        // unit is built.
        statusTurns = new int[GameData.statuses.length];
        statusActive = new boolean[GameData.statuses.length];
        resistance = new byte[GameData.statuses.length];
        immune = new boolean[GameData.statuses.length];
        weaknesses = new byte[GameData.flagSlots.length];
        // Every element starts at 1 (normal), and below every status starts at 1 (half chance),
        // until the unit's data overrides them.
        for (int i = 0; i < weaknesses.length; i++) {
            weaknesses[i] = 1;
        }
        for (int i = 0; i < resistance.length; i++) {
            resistance[i] = 1;
        }
        itemIds = new ChainList();
        damageEffects = new ChainList();
        comboEffects = new ChainList();
        healEffects = new ChainList();
        itemEffects = new ChainList();
    }

    /** Stats in the Fighter order: HP, MP, attack, defense, magic, speed, accuracy, evasion. */
    public void setStats(int[] stats) {
        hp = stats[0];
        mp = stats[1];
        attack = stats[2];
        defense = stats[3];
        magic = stats[4];
        speed = stats[5];
        accuracy = stats[6];
        evasion = stats[7];
    }

    /** Derives the turn step from speed and reads the layout row. */
    public void refreshStats() {
        // Faster units get a smaller step and so act more often: speed 9 gives 100, speed 0 gives
        // 1000. The +1 keeps speed 0 from dividing by zero.
        turnStep = 1000 / (speed + 1);
        // statRow must be set before this call; only its first two entries are read.
        abilities = statRow[0];
        critRate = statRow[1];
    }

    /** Seated as the actor: the next turn comes turnStep later. */
    public void prepare() {
        // Only the acting unit advances, so a unit with a small turnStep comes round again sooner.
        nextTurn += turnStep;
    }

    public void tick() {
        sprite.update();
    }

    /** Back to the home position and the looping idle animation. */
    public void beginAction() {
        sprite.setPosition(x, y);
        sprite.forceAnimation(IDLE);
        sprite.renderer.setLoopFrame(0);
    }

    /** Plays the attack animation once; its hotspots deal the hits. */
    public void playAttack() {
        play(ATTACK);
    }

    /** Plays the cast animation once, as a skill or an item is used. */
    public void playCast() {
        play(CAST);
    }

    /** An item is chosen: the cast animation starts. */
    public void playItemCast() {
        play(CAST);
    }

    public void onHit() {
        play(HIT);
    }

    /** Down: the sprite plays the down animation once and stays on its last frame. */
    public void playDown() {
        sprite.setAnimation(DOWN);
        sprite.stop(-1);
        // deadSprite is the same object as sprite, not a copy, so anything later done to sprite
        // also shows on it.
        deadSprite = sprite;
    }

    /**
     * Shared by the attack, cast and hit animations; playDown uses setAnimation instead of
     * forceAnimation.
     */
    private void play(int animation) {
        sprite.forceAnimation(animation);
        sprite.stop(-1);
    }
}
