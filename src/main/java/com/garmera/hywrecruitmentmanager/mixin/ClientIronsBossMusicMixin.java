/*
 * Lets ManagedBossMusic veto boss music events from Iron's Spells. @Pseudo with a string target
 * lets the mixin name a class that may not be present.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.client.ManagedBossMusic;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.api.util.MusicManager", remap = false)
public abstract class ClientIronsBossMusicMixin {
    @Inject(method = "createEvent(Lnet/minecraft/world/entity/Entity;Lio/redspace/ironsspellbooks/api/util/IMusicHandler;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hyrm$music(final Entity entity, @Coerce final Object handler, final CallbackInfo cir) {
        // @Coerce lets the handler be typed as Object. When request returns false, the event is
        // never created.
        if (!ManagedBossMusic.request(entity, handler, true)) cir.cancel();
    }
}
