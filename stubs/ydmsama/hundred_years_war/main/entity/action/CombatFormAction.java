// Stand-in for the Hundred Years War mod's CombatFormAction (not the real class): cycle a two-form unit's weapon set.
package ydmsama.hundred_years_war.main.entity.action;

import java.util.Arrays;

import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;

public class CombatFormAction extends ModeAction {
    public CombatFormAction(int stateIndex) {
        super("CombatForm", "key.hyw.combatFormToggle", Arrays.stream(CombatFormMode.values()).map(CombatFormMode::getStateKey).toList(), stateIndex);
    }
}
