// Stand-in for Minecraft's DragonPhaseInstance (not the real class): one behaviour phase of the ender dragon.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.phys.Vec3;

public interface DragonPhaseInstance {
    void m_6989_();

    Vec3 m_5535_();
}
