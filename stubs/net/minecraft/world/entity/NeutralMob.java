// Stand-in for Minecraft's NeutralMob (not the real class).
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    UUID m_6120_();

    default boolean m_21674_(LivingEntity entity) {
        // Unlike this stub, Minecraft also checks canAttack and anger at all players.
        return entity.m_20148_().equals(m_6120_());
    }
}
