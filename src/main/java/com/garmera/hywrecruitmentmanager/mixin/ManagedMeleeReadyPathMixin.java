/*
 * Hooks MeleeAttackGoal twice. The first hook lets a newly ready navigation path wake the native
 * canUse check. The second stops the goal from ending while a permitted target is already within
 * melee reach. hyrm$lastReadyPath holds, per goal, the last path object seen, so the wake-up fires
 * once for each new path instance.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.NaturalCombatRoutes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MeleeAttackGoal.class)
public abstract class ManagedMeleeReadyPathMixin {

    @Shadow @Final protected PathfinderMob f_25540_;
    @Shadow private long f_25550_;
    @Shadow @Final private boolean f_25542_;
    @Unique private Path hyrm$lastReadyPath;

    @Shadow protected abstract double m_6639_(LivingEntity target);

    @Inject(method = "canUse", at = @At("HEAD"))
    private void hyrm$readyPathWakesNativeAttack(CallbackInfoReturnable<Boolean> cir) {
        // Returns early on a client level (f_46443_), for navigations that NaturalCombatRoutes
        // does not own, and for mobs with an AI override.
        if (this.f_25540_.m_9236_().f_46443_ || !NaturalCombatRoutes.ownsPath(this.f_25540_, this.f_25540_.m_21573_())
                || NativeTemplateSettings.aiOverride(this.f_25540_)) return;
        Path ready = this.f_25540_.m_21573_().m_26570_();
        // The comparison is by reference, so repeat calls that see the same Path object do
        // nothing. A change to null also counts as new.
        if (ready == this.hyrm$lastReadyPath) return;
        // Once the path is recorded, f_25550_ is pulled to at most game time minus 20; for
        // example, time 1000 gives 980. Math.min never moves it later.
        this.hyrm$lastReadyPath = ready;
        // A newly ready path lets the native canUse check run right away.
        this.f_25550_ = Math.min(
                this.f_25550_,
                this.f_25540_.m_9236_().m_46467_() - 20L
        );
    }

    @Inject(method = "canContinueToUse", at = @At("RETURN"), cancellable = true)
    private void hyrm$contactDoesNotRestartNativeAttack(CallbackInfoReturnable<Boolean> cir) {
        // Only a false vanilla answer is reconsidered, and only when f_25542_ is false.
        if (cir.getReturnValue() || this.f_25542_) return;
        LivingEntity target = this.f_25540_.m_5448_();
        // Every check must pass: the target exists and m_6084_ is true, the squared distance is
        // within m_6639_, NaturalCombatRoutes keeps native contact, and m_21574_().m_148306_
        // accepts the target. Combat rules must also allow the attack, using the explicit-damage
        // rule when CombatService says the mob is explicitly attacking and the general rule
        // otherwise.
        if (target == null || !target.m_6084_() || this.f_25540_.m_20280_(target) > this.m_6639_(target)
                || !NaturalCombatRoutes.keepsNativeContact(this.f_25540_) || !this.f_25540_.m_21574_().m_148306_(target)
                || !(CombatService.explicitlyAttacking(this.f_25540_, target)
                ? CombatRules.explicitDamageAllowed(this.f_25540_, target)
                : CombatRules.allowed(this.f_25540_, target))) return;
        cir.setReturnValue(true);
    }
}
