// Stand-in for the Hundred Years War mod's ArcherAttackModeAction (not the real class): cycle the archer's firing arc.
package ydmsama.hundred_years_war.main.entity.action;

import java.util.Arrays;

import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;

public class ArcherAttackModeAction extends ModeAction {
    public ArcherAttackModeAction(int stateIndex) {
        super("AttackMode", "key.hyw.archerAttackModeToggle", Arrays.stream(RangedAttackMode.values()).map(RangedAttackMode::getStateKey).toList(), stateIndex);
    }
}
