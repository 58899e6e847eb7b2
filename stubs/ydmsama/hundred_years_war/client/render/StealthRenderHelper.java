// Stand-in for the Hundred Years War mod's StealthRenderHelper (not the real class): which units are drawn see-through (invisible ones, and units close to the camera).
package ydmsama.hundred_years_war.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class StealthRenderHelper {
    private static final double CLOSE_CAMERA_DISTANCE_SQR = 4.0D;

    private StealthRenderHelper() {
    }

    public static boolean shouldRenderTranslucent(LivingEntity entity) {
        return entity.m_20145_() || shouldRenderCloseCameraTranslucent(entity);
    }

    public static RenderType translucentEntityRenderType(ResourceLocation texture) {
        return RenderType.m_110473_(texture);
    }

    public static boolean isCloseCameraTranslucentTarget(Entity entity) {
        return entity instanceof BaseCombatEntity;
    }

    /** HYW units within two blocks of the camera fade, except in the RTS view. */
    public static boolean shouldRenderCloseCameraTranslucent(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (!isCloseCameraTranslucentTarget(entity) || Freecam.isEnabled() || mc.f_91063_ == null) {
            return false;
        }
        return mc.f_91063_.m_109153_().m_90583_().m_82557_(entity.m_146892_()) < CLOSE_CAMERA_DISTANCE_SQR;
    }
}
