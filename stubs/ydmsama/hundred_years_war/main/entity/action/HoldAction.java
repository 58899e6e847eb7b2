// Stand-in for the Hundred Years War mod's HoldAction (not the real class): hold the current position.
package ydmsama.hundred_years_war.main.entity.action;

public class HoldAction extends Action {
    public HoldAction() {
        super("Hold", "key.hyw.holdToggle");
    }
}
