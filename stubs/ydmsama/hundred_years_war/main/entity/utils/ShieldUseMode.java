// Stand-in for the Hundred Years War mod's ShieldUseMode (not the real class): when a unit raises its shield.
package ydmsama.hundred_years_war.main.entity.utils;

public enum ShieldUseMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    ENABLED(1, "action.hundred_years_war.state.on"),
    DISABLED(2, "action.hundred_years_war.state.off");

    private final int id;
    private final String stateKey;

    ShieldUseMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    public ShieldUseMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Unknown ids fall back to the first mode. */
    public static ShieldUseMode fromId(int id) {
        for (ShieldUseMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return values()[0];
    }
}
