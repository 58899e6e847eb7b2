/*
 * For the pseudo-targeted AbstractMutant class, redirects each ForgeConfigSpec.ConfigValue.get()
 * call in baseTick. The call yields the option's default unless the entity's level has f_46443_
 * set, in which case the configured value is read.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.alexander.mutantmore.entities.AbstractMutant", remap = false)
public abstract class ManagedMutantMoreClientConfigMixin {
    /**
     * require = 0 lets the injection apply without error if neither method name or the call can be
     * found.
     */
    @Redirect(method = {"baseTick", "m_6075_"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeConfigSpec$ConfigValue;get()Ljava/lang/Object;"),
            require = 0)
    private Object hyrm$serverClientOption(ForgeConfigSpec.ConfigValue<?> option) {
        return ((Entity) (Object) this).m_9236_().f_46443_ ? option.get() : option.getDefault();
    }
}
