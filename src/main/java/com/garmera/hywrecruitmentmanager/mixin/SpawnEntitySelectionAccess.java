/*
 * Generated getters that return an EntitySelectionScreen's parent SpawnPointScreen and its
 * entryIndex; remap = false keeps both field names unmapped.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import ydmsama.hundred_years_war.client.screen.EntitySelectionScreen;
import ydmsama.hundred_years_war.client.screen.SpawnPointScreen;

/** Reads the otherwise private state of HYW's entity selection screen. */
@Mixin(value = EntitySelectionScreen.class, remap = false)
public interface SpawnEntitySelectionAccess {
    @Accessor("parent")
    SpawnPointScreen hyrm$parent();

    @Accessor("entryIndex")
    int hyrm$index();
}
