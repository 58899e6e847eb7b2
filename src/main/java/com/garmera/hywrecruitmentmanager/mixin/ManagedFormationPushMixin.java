/*
 * Two head injections on push(Entity), applied to LivingEntity and to HYW's combat entity, can
 * each cancel a push. One stops members of the same formation group from shoving each other while
 * both are in formation motion. The other honours CollisionPolicy refusals in either direction. A
 * cancel skips push entirely, so the push moves neither entity.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CollisionPolicy;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Cancels pushing between two units of the same formation group while both are
 * in active formation motion.
 */
@Mixin({LivingEntity.class, BaseCombatEntity.class})
public abstract class ManagedFormationPushMixin {
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void hyrm$regroupWithoutDeadlock(final Entity entity, final CallbackInfo ci) {
        // Only mob-on-mob pushes on the server are considered. Client-side pushes and pushes
        // involving non-mobs fall through to the other hook and vanilla.
        if (!((Object) this instanceof Mob self) || !(entity instanceof Mob other)) return;
        if (!(self.m_9236_() instanceof ServerLevel)) return;
        // Both sides are mapped through MountService.commandUnit before the lookups, so the group
        // and motion checks use the command unit rather than the pushing body itself.
        final Mob selfUnit = MountService.commandUnit(self);
        final UUID group = FormationNetwork.group(selfUnit);
        // Without a group there is no formation to protect, and the other side is never looked up.
        if (group == null) return;
        final Mob otherUnit = MountService.commandUnit(other);
        // group is non-null here, so equals stays valid when the other unit has no group. The push
        // is cancelled only when both units share the group and both are in active formation
        // motion.
        if (group.equals(FormationNetwork.group(otherUnit))
                && MovementService.activeFormationMotion(selfUnit)
                && MovementService.activeFormationMotion(otherUnit)) ci.cancel();
    }

    /** A unit that refuses to be pushed by the other entity neither moves it nor is moved by it. */
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void hyrm$pushProtection(final Entity entity, final CallbackInfo ci) {
        final Entity self = (Entity) (Object) this;
        // Checked both ways, so a refusal by either side blocks the push.
        if (CollisionPolicy.blocksPush(self, entity) || CollisionPolicy.blocksPush(entity, self)) ci.cancel();
    }
}
