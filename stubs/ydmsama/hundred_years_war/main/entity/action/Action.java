// Stand-in for the Hundred Years War mod's Action (not the real class): a command row a unit offers in the RTS action list.
package ydmsama.hundred_years_war.main.entity.action;

public abstract class Action {
    private final String name;
    private final String keyBindingId;

    protected Action(String name, String keyBindingId) {
        this.name = name;
        this.keyBindingId = keyBindingId;
    }

    public String getName() {
        return name;
    }

    public String getKeyBindingId() {
        return keyBindingId;
    }

    public boolean isToggleAction() {
        return false;
    }

    /** For toggle actions: whether the toggle is on for this unit. */
    public boolean getCurrentState() {
        return false;
    }
}
