/*
 * Wraps Entity.playSound so SoundOverridesRuntime.actor receives the entity and a callback that
 * runs the original call with the same sound, volume and pitch. Whether and when the original runs
 * is decided by actor.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garmera.hywrecruitmentmanager.audio.SoundOverridesRuntime;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class ManagedEntitySoundMixin {
    @WrapMethod(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V")
    private void hyrm$actorSound(SoundEvent sound, float volume, float pitch, Operation<Void> original) {
        SoundOverridesRuntime.actor((Entity)(Object)this, () -> original.call(sound,volume,pitch));
    }
}
