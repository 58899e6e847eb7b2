// Stand-in for Minecraft's LandOnOwnersShoulderGoal (not the real class): a shoulder-riding pet heads for its player owner.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.ShoulderRidingEntity;
import net.minecraft.world.entity.player.Player;

public class LandOnOwnersShoulderGoal extends Goal {
    private final ShoulderRidingEntity f_25479_;
    private Player owner;

    public LandOnOwnersShoulderGoal(ShoulderRidingEntity entity) {
        this.f_25479_ = entity;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity candidate = f_25479_.m_269323_();
        if (!(candidate instanceof Player player) || !player.m_6084_() || player.m_5833_() || player.m_20069_()) return false;
        owner = player;
        return f_25479_.m_29895_();
    }

    @Override
    public boolean m_6767_() {
        return false;
    }

    @Override
    public void m_8056_() {
        f_25479_.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // Unlike Minecraft, this only walks toward the owner and never puts the pet on the
        // shoulder.
        if (owner != null && f_25479_.m_20280_(owner) > 2.0D) f_25479_.m_21573_().m_5624_(owner, 1.0D);
    }
}
