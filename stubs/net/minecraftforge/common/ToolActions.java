// Stand-in for Forge's ToolActions (not the real class): the tool actions the mod asks about.
package net.minecraftforge.common;

public final class ToolActions {
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");

    private ToolActions() {
    }
}
