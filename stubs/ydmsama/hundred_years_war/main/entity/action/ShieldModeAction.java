// Stand-in for the Hundred Years War mod's ShieldModeAction (not the real class): cycle the shield mode.
package ydmsama.hundred_years_war.main.entity.action;

import java.util.Arrays;

import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;

public class ShieldModeAction extends ModeAction {
    public ShieldModeAction(int stateIndex) {
        super("ShieldMode", "key.hyw.shieldModeToggle", Arrays.stream(ShieldUseMode.values()).map(ShieldUseMode::getStateKey).toList(), stateIndex);
    }
}
