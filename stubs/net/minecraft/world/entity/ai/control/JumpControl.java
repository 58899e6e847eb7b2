// Stand-in for Minecraft's JumpControl (not the real class): a jump request handed to the mob on the next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() {
        jump = true;
    }

    public void m_8124_() {
        mob.m_6862_(jump);
        jump = false;
    }
}
