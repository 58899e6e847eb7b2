/*
 * Lets a spawn point produce template-defined units. The result of chooseEntry is stored in a
 * field that the later spawn redirect reads, so within a performSpawn call the entry must be
 * chosen before the entity is added. The registry lookup is redirected to the template's entity
 * type when SpawnPointTemplates has a template for the id, and adding the entity is redirected to
 * SpawnPointTemplates.spawn for templated entries.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.spawnpoint.SpawnPointTemplates;

import java.util.Optional;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.spawn.SpawnPointBlockEntity;

@Mixin(value = SpawnPointBlockEntity.class, remap = false)
public abstract class ManagedSpawnPointMixin {
    @Unique private SpawnPointBlockEntity.SpawnEntry hyrm$entry;

    @Inject(method = "chooseEntry", at = @At("RETURN"))
    private void hyrm$rememberEntry(RandomSource random,
                                    CallbackInfoReturnable<SpawnPointBlockEntity.SpawnEntry> ci) {
        // The field is kept across calls, so it holds whichever entry was chosen last, which may
        // be null.
        hyrm$entry = ci.getReturnValue();
    }

    @Redirect(method = "performSpawn",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/core/DefaultedRegistry;getOptional(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/Optional;",
                    remap = true))
    private Optional<EntityType<?>> hyrm$templateType(
            DefaultedRegistry<EntityType<?>> registry, ResourceLocation id) {
        UnitTemplate template = SpawnPointTemplates.get((SpawnPointBlockEntity) (Object) this, id);
        // Ids without a template are looked up unchanged.
        return registry.m_6612_(template == null ? id : new ResourceLocation(template.unit().entityType()));
    }

    @Redirect(method = "performSpawn",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;tryAddFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true))
    private boolean hyrm$spawnTemplate(ServerLevel level, Entity entity) {
        SpawnPointBlockEntity point = (SpawnPointBlockEntity) (Object) this;
        // With no remembered entry, or no template for its id, the entity is added normally
        // together with its passengers.
        if (hyrm$entry == null
                || SpawnPointTemplates.get(point, hyrm$entry.entityId()) == null) {
            return level.m_8860_(entity);
        }
        Mob result = SpawnPointTemplates.spawn(point, hyrm$entry, entity);
        // A null result from the template spawn reports failure back to performSpawn.
        if (result == null) return false;
        // Give the caller's entity the UUID of the entity that was actually spawned.
        entity.m_20084_(result.m_20148_());
        return true;
    }
}
