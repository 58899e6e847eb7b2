/*
 * Adds a synced integer to every Mob and exposes it through the getter and setter of
 * LoadoutModeData's hyrm$combatForm, so callers read and write it through the entity's
 * SynchedEntityData rather than a plain field.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.loadout.LoadoutModeData;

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
public abstract class ManagedLoadoutModeDataMixin implements LoadoutModeData {

    /**
     * One accessor created against Mob.class serves every Mob subclass, because the mixin applies
     * at the Mob level.
     */
    @Unique private static final EntityDataAccessor<Integer> hyrm$combatForm =
            SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135028_);

    /**
     * Defined at the TAIL of defineSynchedData with default -1, so the value exists from
     * construction and reads -1 until a form is set. Reading it before it is defined would fail.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void hyrm$defineCombatForm(CallbackInfo ci) {
        ((Mob) (Object) this).m_20088_().m_135372_(hyrm$combatForm, -1);
    }

    @Override
    public int hyrm$combatForm() {
        return ((Mob) (Object) this).m_20088_().m_135370_(hyrm$combatForm);
    }

    @Override
    public void hyrm$combatForm(int form) {
        ((Mob) (Object) this).m_20088_().m_135381_(hyrm$combatForm, form);
    }
}
