// Stand-in for the Hundred Years War mod's RangedAttackMode (not the real class): the arc an archer shoots with.
package ydmsama.hundred_years_war.main.entity.utils;

public enum RangedAttackMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    LOB(1, "action.hundred_years_war.state.lob"),
    FLAT(2, "action.hundred_years_war.state.flat");

    private final int id;
    private final String stateKey;

    RangedAttackMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    public RangedAttackMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Unknown ids fall back to the first mode. */
    public static RangedAttackMode fromId(int id) {
        for (RangedAttackMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return values()[0];
    }
}
