/*
 * Generated setter for Mob's spawnType field, so outside code can overwrite the spawn type
 * recorded on a mob; remap = false uses the field name as written.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface PreviewMobSpawnTypeAccess {
    @Accessor(value = "spawnType", remap = false)
    void hyrm$previewSpawnType(MobSpawnType type);
}
