// Stand-in for the Hundred Years War mod's ModeAction (not the real class): an action that cycles through named states.
package ydmsama.hundred_years_war.main.entity.action;

import java.util.List;

public abstract class ModeAction extends Action {
    private final List<String> stateKeys;
    private final int stateIndex;

    protected ModeAction(String name, String keyBindingId, List<String> stateKeys, int stateIndex) {
        super(name, keyBindingId);
        this.stateKeys = List.copyOf(stateKeys);
        this.stateIndex = stateIndex >= 0 && stateIndex < stateKeys.size() ? stateIndex : 0;
    }

    public int getStateCount() {
        return stateKeys.size();
    }

    public int getStateIndex() {
        return stateIndex;
    }

    public String getStateKey() {
        return stateKeys.get(stateIndex);
    }

    @Override
    public boolean isToggleAction() {
        return true;
    }
}
