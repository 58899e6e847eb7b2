// Stand-in for the Hundred Years War mod's CommandWheelNode (not the real class): one slice of the command wheel, with its title key, current state and sub-slices.
package ydmsama.hundred_years_war.client.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;

public class CommandWheelNode {
    private final String titleKey;
    private final List<CommandWheelNode> children = new ArrayList<>();
    private final Runnable action;
    private String state;

    public CommandWheelNode(String titleKey, String state, Runnable action) {
        this.titleKey = titleKey;
        this.state = state;
        this.action = action;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<CommandWheelNode> getChildren() {
        return children;
    }

    public CommandWheelNode add(CommandWheelNode child) {
        children.add(child);
        return this;
    }

    public void execute() {
        if (action != null) {
            action.run();
        }
    }
}
