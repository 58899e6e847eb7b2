// Stand-in for the Hundred Years War mod's CombatFormMode (not the real class): which weapon set a two-form unit fights with.
package ydmsama.hundred_years_war.main.entity.utils;

public enum CombatFormMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    RANGED(1, "action.hundred_years_war.state.ranged"),
    MELEE(2, "action.hundred_years_war.state.melee");

    private final int id;
    private final String stateKey;

    CombatFormMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    public CombatFormMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Unknown ids fall back to the first mode. */
    public static CombatFormMode fromId(int id) {
        for (CombatFormMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return values()[0];
    }
}
