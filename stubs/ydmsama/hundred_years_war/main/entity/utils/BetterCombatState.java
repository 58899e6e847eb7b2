// Stand-in for the Hundred Years War mod's BetterCombatState (not the real class): the swing timers of a unit attacking through Better Combat.
package ydmsama.hundred_years_war.main.entity.utils;

public class BetterCombatState {
    public int upswingTicks;
    public int upswingDelayTicks;
    public int comboCount;

    public void reset() {
        upswingTicks = 0;
        upswingDelayTicks = 0;
        comboCount = 0;
    }
}
