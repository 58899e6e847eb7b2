/*
 * Overrides BaseCombatEntity.push(Entity) for entities whose persistent data holds the
 * "hyw_recruitment_manager:unit" key, calling the parent class's m_7334_ instead. Other entities,
 * and any entity whose level has f_46443_ set, keep the native behaviour.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(BaseCombatEntity.class)
public abstract class ManagedNativeFormationPushMixin extends PathfinderMob {
    /**
     * Needed only so the class can extend PathfinderMob and make the super call; mixin classes are
     * never constructed themselves.
     */
    protected ManagedNativeFormationPushMixin(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true)
    private void hyrm$restoreOrdinaryCollisionOutsideMarch(
            Entity other,
            CallbackInfo callback) {
        if (m_9236_().f_46443_
                || !getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            return;
        }
        // The super call runs the parent implementation, skipping BaseCombatEntity's own override.
        // Cancelling afterwards stops the native body from running as well.
        super.m_7334_(other);
        callback.cancel();
    }
}
