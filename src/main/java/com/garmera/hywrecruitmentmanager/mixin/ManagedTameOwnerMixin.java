package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;

// Managed tames look their owner UUID up among all server-level entities, so the owner need not be a player.
@Mixin(TamableAnimal.class)
public abstract class ManagedTameOwnerMixin implements OwnableEntity {
    /**
     * This replaces the interface method outright, so every caller gets the wider lookup.
     */
    @Override
    public LivingEntity m_269323_() {
        TamableAnimal mob = (TamableAnimal) (Object) this;
        // If the managed lookup finds no living entity, or the level is not a ServerLevel, this
        // falls through to the original lookup. A null id gives null on both paths.
        if (NativeTemplateSettings.managed(mob) && mob.m_21805_() != null
            && mob.m_9236_() instanceof ServerLevel level
            && level.m_8791_(mob.m_21805_()) instanceof LivingEntity owner) return owner;
        return mob.m_21805_() == null ? null : mob.m_9236_().m_46003_(mob.m_21805_());
    }
}
