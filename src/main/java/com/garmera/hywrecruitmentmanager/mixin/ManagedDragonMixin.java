/*
 * Replaces the army AI of EnderDragon instances that UnitBehaviorRules marks as managed. Unmanaged
 * dragons keep the base behaviour. A non-cancelling hook at the start of aiStep picks a
 * destination, moves and turns the dragon, and launches fireballs and breath clouds on separate
 * cooldowns. Two redirects inside the same aiStep then switch off the phase server tick and the
 * phase fly target, so the base phase logic does not fight the movement chosen here. Contact lists
 * are filtered through CombatRules, and part damage is rescaled. The only per-dragon state is the
 * two f_19797_ deadlines for the attacks.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.CarrierFacing;
import com.garmera.hywrecruitmentmanager.mounts.FlyingMountControl;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderDragon.class)
public abstract class ManagedDragonMixin extends Mob {
    /**
     * Value of f_19797_ at or after which the next fireball may launch. Java starts it at 0, so
     * the first check passes as soon as f_19797_ is at least 0.
     */
    @Unique private int hyrm$nextShot;
    /**
     * Breath-cloud deadline, kept separate from hyrm$nextShot so the two attacks run on their own
     * cooldowns of 80 and 200.
     */
    @Unique private int hyrm$nextBreath;

    protected ManagedDragonMixin(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Shadow of the dragon's own m_31161_. hyrm$armyDamage calls it with the rescaled amount in
     * place of the base part-damage path.
     */
    @Shadow protected abstract boolean m_31161_(DamageSource source, float damage);

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void hyrm$armyAi(CallbackInfo cb) {
        EnderDragon dragon = (EnderDragon) (Object) this;
        // Runs before the travel check, so this reset still applies on ticks when
        // FlyingMountControl.travel takes over.
        if (dragon.m_9236_().f_46443_ && dragon.m_6109_() && FlyingMountControl.controlled(dragon)) f_20903_=0;
        // Returning here only ends this injector. The rest of aiStep still runs, because the
        // injection is not cancellable.
        if (FlyingMountControl.travel(dragon)) return;
        if (dragon.m_9236_().f_46443_ || !UnitBehaviorRules.managed(dragon) || dragon.m_21525_()) return;
        this.m_6140_();
        Vec3 destination = NavigationController.commandedTarget(dragon);
        LivingEntity target = dragon.m_5448_();
        // Only the local variable is cleared. The target returned by m_5448_ stays set, but this
        // tick neither chases nor attacks it.
        if (target != null && (!CombatRules.allowed(dragon,target) || CombatService.suppressDamage(dragon,target))) target = null;
        // Destination priority is a commanded target first, then a point 4 above the target. The
        // target point is used only when combat movement is allowed, no hold, formation or travel
        // lock applies, and the dragon is still outside combat range.
        if (destination == null && target != null && NativeTemplateSettings.behavior(dragon).allowCombatMovement() && !MovementService.hasHoldOrder(dragon) && !MovementService.isHoldingFormation(dragon) && !CombatService.locksNaturalTravel(dragon) && !CombatReach.inCombatRange(dragon,target)) destination = FlightAltitude.target(dragon, target.m_20182_().m_82520_(0,4,0));
        // Last fallback: with no order and no chase, FlightAltitude may still pull the dragon
        // toward an altitude over its own position.
        if (destination == null && FlightAltitude.active(dragon)) destination = FlightAltitude.target(dragon, dragon.m_20182_());
        if (destination != null) {
            Vec3 delta = destination.m_82546_(dragon.m_20182_());
            // Commanded flight velocity wins when NavigationController controls the dragon.
            // Otherwise a short offset (m_82553_ under 0.35) is used as is, and a longer one goes
            // through m_82541_ and is scaled to 0.35.
            Vec3 velocity = NavigationController.isControlled(dragon) ? NavigationController.commandedFlightVelocity(dragon) : delta.m_82553_() < 0.35 ? delta : delta.m_82541_().m_82490_(0.35);
            dragon.m_20256_(velocity);
            // Yaw only changes when m_165925_ exceeds 0.001, so a stalled dragon keeps its
            // heading. Example: f_82479_ = -1 and f_82481_ = 0 give atan2(1, 0) = 90 degrees
            // before CarrierFacing.modelYaw.
            if (velocity.m_165925_() > 0.001) dragon.m_146922_(CarrierFacing.modelYaw(dragon,(float)Math.toDegrees(Math.atan2(-velocity.f_82479_, velocity.f_82481_))));
            dragon.m_6478_(MoverType.SELF, velocity);
        } else dragon.m_20256_(Vec3.f_82478_);
        if (target != null && !NavigationController.isControlled(dragon)) {
            Vec3 facing = target.m_20182_().m_82546_(dragon.m_20182_());
            // Overrides the movement yaw with the direction to the target plus 180, without
            // CarrierFacing. Example: a target straight along +f_82481_ gives 0 + 180 = 180
            // degrees.
            if (facing.m_165925_() > 0.001) dragon.m_146922_((float)(Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_))+180));
        }
        // Fireball needs the cooldown elapsed, CombatReach range and m_142582_. It starts 1 above
        // f_31080_ and aims at the target's m_146892_. Firing at tick 1000 sets the next shot to
        // 1080.
        if (target != null && dragon.f_19797_ >= this.hyrm$nextShot && CombatReach.inCombatRange(dragon, target) && dragon.m_142582_(target)) {
            Vec3 start = dragon.f_31080_.m_20182_().m_82520_(0,1,0); Vec3 aim = target.m_146892_().m_82546_(start);
            DragonFireball shot = new DragonFireball(dragon.m_9236_(), dragon, aim.f_82479_, aim.f_82480_, aim.f_82481_);
            shot.m_146884_(start); dragon.m_9236_().m_7967_(shot); this.hyrm$nextShot=dragon.f_19797_+80;
        }
        // Breath uses no CombatReach check, only m_20280_ of at most 256 plus m_142582_. The cloud
        // is placed at the target's coordinates with the dragon as owner, and the cooldown is 200
        // ticks.
        if (target != null && dragon.f_19797_ >= this.hyrm$nextBreath && dragon.m_20280_(target) <= 256 && dragon.m_142582_(target)) {
            AreaEffectCloud cloud = new AreaEffectCloud(dragon.m_9236_(), target.m_20185_(), target.m_20186_(), target.m_20189_());
            cloud.m_19718_(dragon); cloud.m_19712_(5); cloud.m_19734_(200); cloud.m_19724_(ParticleTypes.f_123799_); cloud.m_19716_(new MobEffectInstance(MobEffects.f_19602_));
            dragon.m_9236_().m_7967_(cloud); this.hyrm$nextBreath=dragon.f_19797_+200;
        }
    }

    /**
     * For managed dragons m_6989_ is never called, so the arena phase does not tick on the server.
     */
    @Redirect(method="aiStep", at=@At(value="INVOKE", target="Lnet/minecraft/world/entity/boss/enderdragon/phases/DragonPhaseInstance;doServerTick()V"))
    private void hyrm$skipArenaPhase(DragonPhaseInstance phase) { if (!UnitBehaviorRules.managed((EnderDragon)(Object)this)) phase.m_6989_(); }

    /**
     * Managed dragons hand aiStep a null phase fly target, leaving movement to hyrm$armyAi.
     */
    @Redirect(method="aiStep", at=@At(value="INVOKE", target="Lnet/minecraft/world/entity/boss/enderdragon/phases/DragonPhaseInstance;getFlyTargetLocation()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 hyrm$armyDestination(DragonPhaseInstance phase) { return UnitBehaviorRules.managed((EnderDragon)(Object)this) ? null : phase.m_5535_(); }

    /**
     * Replaces the entity list argument at the head of knockBack and hurt(List). For managed
     * dragons it keeps only LivingEntity members that CombatRules allows and CombatService does
     * not suppress, so non-living entries are dropped.
     */
    @ModifyVariable(method={"knockBack","hurt(Ljava/util/List;)V"}, at=@At("HEAD"), argsOnly=true)
    private List<Entity> hyrm$armyContact(List<Entity> entities) {
        EnderDragon dragon=(EnderDragon)(Object)this; if (!UnitBehaviorRules.managed(dragon)) return entities;
        return entities.stream().filter(e->e instanceof LivingEntity living && CombatRules.allowed(dragon,living) && !CombatService.suppressDamage(dragon,living)).toList();
    }

    /**
     * For managed dragons the base part-damage result is replaced. Hits on f_31080_ pass at full
     * amount. Other parts give amount/4 + min(amount, 1), so 8 becomes 3 and 0.5 becomes 0.625.
     */
    @Inject(method="hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z", at=@At("HEAD"), cancellable=true)
    private void hyrm$armyDamage(EnderDragonPart part,DamageSource source,float amount,CallbackInfoReturnable<Boolean> cir) {
        EnderDragon dragon=(EnderDragon)(Object)this; if (!UnitBehaviorRules.managed(dragon)) return;
        cir.setReturnValue(this.m_31161_(source, part==dragon.f_31080_ ? amount : amount/4+Math.min(amount,1)));
    }
}
