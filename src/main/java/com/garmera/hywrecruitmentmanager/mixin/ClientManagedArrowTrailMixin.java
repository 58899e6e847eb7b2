/*
 * Adds a particle trail to arrows whose shooter is a Mob managed by NativeTemplateSettings.
 * Shooters of the three native archer entity classes are left out.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.config.ClientModConfig;
import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;

@Mixin(AbstractArrow.class)
public abstract class ClientManagedArrowTrailMixin {
    @Shadow protected boolean f_36703_;

    /**
     * This runs at the call to isCritArrow, so the trail is emitted from inside the arrow's own
     * tick.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/projectile/AbstractArrow;isCritArrow()Z"))
    private void hyrm$trail(final CallbackInfo callback) {
        AbstractArrow arrow = (AbstractArrow)(Object)this;
        // Any failing check returns early. The enableUnitArrowTrails switch must be on, f_19797_
        // must be at least 3, the shadowed f_36703_ must be false, and the shooter must be a
        // managed Mob outside the excluded classes.
        if (!arrow.m_9236_().f_46443_ || !ClientModConfig.INSTANCE.enableUnitArrowTrails || arrow.f_19797_ < 3 || f_36703_ || !(arrow.m_19749_() instanceof Mob shooter)
                || !NativeTemplateSettings.managed(shooter) || shooter instanceof ArcherEntity || shooter instanceof CrossbowmanEntity || shooter instanceof DualFormArcherEntity) return;
        Vec3 v = arrow.m_20184_();
        // For v = (4, 0, 0), particles appear at offsets 0, 1, 2 and 3 along v, each with velocity
        // (-4, 0.2, 0).
        for (int i = 0; i < 4; i++) arrow.m_9236_().m_7106_(ParticleTypes.f_123797_, arrow.m_20185_() + v.f_82479_ * i / 4.0, arrow.m_20186_() + v.f_82480_ * i / 4.0,
                arrow.m_20189_() + v.f_82481_ * i / 4.0, -v.f_82479_, -v.f_82480_ + 0.2, -v.f_82481_);
    }
}
