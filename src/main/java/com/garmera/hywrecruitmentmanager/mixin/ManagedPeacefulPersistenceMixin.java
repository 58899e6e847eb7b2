/*
 * Hooks the start of the mob despawn check and cancels it for mobs tagged as managed units that
 * still resolve to a current army. The first guard hands the mob back to vanilla for a non-server
 * level, a mob that fails the removal or identity checks, an untagged mob, summoned persistence
 * that allows despawn, or a Peaceful-affected unit on Peaceful. Only a successful UnitService
 * lookup cancels; a failed lookup or a thrown argument or state error lets the despawn proceed.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.SummonedPersistence;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps managed army units from despawning unless summoned persistence or Peaceful difficulty allows it. */
@Mixin(Mob.class)
public abstract class ManagedPeacefulPersistenceMixin {
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void hyrm$armyPersistence(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        // The level must map the mob's id back to this same instance, so other copies stay
        // vanilla-owned; && binds tighter than ||, so the Peaceful test counts only together with
        // NaturalArmy.affectedByPeaceful.
        if (!(mob.m_9236_() instanceof ServerLevel level) || mob.m_213877_()
                || level.m_8791_(mob.m_20148_()) != mob
                || !mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                || SummonedPersistence.allowsDespawn(mob)
                || level.m_46791_() == Difficulty.PEACEFUL
                && NaturalArmy.affectedByPeaceful(mob)) {
            return;
        }
        try {
            // Which lookup runs depends on m_21224_: when it is true only the stored identity is
            // read, otherwise the unit is fully resolved.
            boolean currentArmy = mob.m_21224_() ? UnitService.readIdentity(mob)
                    .isPresent() : UnitService.resolve(mob).isPresent();
            if (currentArmy) {
                ci.cancel();
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // Invalid persistence metadata remains vanilla-owned and despawnable.
        }
    }
}
