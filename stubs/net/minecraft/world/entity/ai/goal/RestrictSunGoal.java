// Stand-in for Minecraft's RestrictSunGoal (not the real class): bare-headed mobs avoid sunlit paths by day.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

/**
 * Sets the navigation's m_26490_ flag on start and clears it on stop.
 */
public class RestrictSunGoal extends Goal {
    private final PathfinderMob f_25859_;

    public RestrictSunGoal(PathfinderMob mob) {
        this.f_25859_ = mob;
    }

    @Override
    public boolean m_8036_() {
        return f_25859_.m_9236_().m_46461_() && f_25859_.m_6844_(EquipmentSlot.HEAD).m_41619_()
                && f_25859_.m_21573_() instanceof GroundPathNavigation;
    }

    @Override
    public void m_8056_() {
        if (f_25859_.m_21573_() instanceof GroundPathNavigation ground) ground.m_26490_(true);
    }

    @Override
    public void m_8041_() {
        if (f_25859_.m_21573_() instanceof GroundPathNavigation ground) ground.m_26490_(false);
    }
}
