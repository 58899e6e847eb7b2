/*
 * Gives every Mob a synced integer volley mode and exposes it through ManagedVolleyModeData. The
 * entry is registered with a default of 0 when synched data is defined. Values passed to the
 * setter are normalized through ArrowVolley.ArrowFireMode. After save data loads, the mode is
 * restored from the entity's persistent data rather than from the tag being read.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedVolleyModeData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class ManagedVolleyModeDataMixin implements ManagedVolleyModeData {
    /**
     * Static, so the accessor is created once for the Mob class and every instance shares the same
     * id.
     */
    @Unique private static final EntityDataAccessor<Integer> HYRM_VOLLEY_MODE =
        SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135028_);

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void hyrm$defineVolleyMode(CallbackInfo ci) {
        ((Mob) (Object) this).m_20088_().m_135372_(HYRM_VOLLEY_MODE, 0);
    }

    @Override public int hyrm$getVolleyMode() {
        return ((Mob) (Object) this).m_20088_().m_135370_(HYRM_VOLLEY_MODE);
    }

    /**
     * Stores fromId(mode).id() rather than mode itself, so the synced value is whatever id
     * ArrowFireMode maps the input to.
     */
    @Override public void hyrm$setVolleyMode(int mode) {
        ((Mob) (Object) this).m_20088_().m_135381_(HYRM_VOLLEY_MODE, ArrowVolley.ArrowFireMode.fromId(mode).id());
    }

    /**
     * Runs at TAIL of loading, after construction has already defined the entry, so the setter
     * writes to a registered accessor.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void hyrm$readVolleyMode(CompoundTag nbt, CallbackInfo ci) {
        CompoundTag data = ((Mob) (Object) this).getPersistentData();
        // The int comes from the arrow_fire_mode key in persistent data and goes through the same
        // normalization as any other set.
        hyrm$setVolleyMode(data.m_128451_("hyw_recruitment_manager:arrow_fire_mode"));
    }
}
