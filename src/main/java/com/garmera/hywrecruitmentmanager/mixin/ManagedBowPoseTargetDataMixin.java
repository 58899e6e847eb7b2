/*
 * Adds one boolean synched-data entry to every Mob and implements BowPoseTargetState's getter and
 * setter on top of it. The accessor is created once for Mob.class. defineSynchedData adds it with
 * a default of false on each mob, and the two hyrm$bowTarget methods read and write that entry.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.BowPoseTargetState;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Store the bow target flag in the entity's synched data so clients see it. */
@Mixin(Mob.class)
public abstract class ManagedBowPoseTargetDataMixin implements BowPoseTargetState {

    /**
     * Static, so a single accessor created for Mob.class is shared by every Mob subclass.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> hyrm$bowTarget =
            SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135035_);

    /**
     * The entry must be defined here on each mob before the hyrm$bowTarget methods touch it,
     * because SynchedEntityData rejects accessors that were never defined.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void hyrm$defineBowTarget(CallbackInfo callback) {
        ((Mob) (Object) this).m_20088_().m_135372_(hyrm$bowTarget, false);
    }

    @Override
    public boolean hyrm$bowTarget() {
        return ((Mob) (Object) this).m_20088_().m_135370_(hyrm$bowTarget);
    }

    @Override
    public void hyrm$bowTarget(boolean value) {
        ((Mob) (Object) this).m_20088_().m_135381_(hyrm$bowTarget, value);
    }
}
