/*
 * Lifts a PEACEFUL difficulty to NORMAL for every getDifficulty call made while
 * ManagedSpawnContext reports a mob. That mob must not allow despawn and must not be affected by
 * peaceful.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.SummonedPersistence;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PrimaryLevelData.class)
public abstract class ManagedTickDifficultyMixin {
    @Inject(method = "getDifficulty", at = @At("RETURN"), cancellable = true)
    private void hyrm$armyDifficulty(CallbackInfoReturnable<Difficulty> cir) {
        Mob source = ManagedSpawnContext.current();
        // A null context mob leaves the result unchanged. Any difficulty other than PEACEFUL is
        // also left as is: for example, EASY stays EASY.
        if (cir.getReturnValue() == Difficulty.PEACEFUL && source != null
            && !SummonedPersistence.allowsDespawn(source) && !NaturalArmy.affectedByPeaceful(source))
            cir.setReturnValue(Difficulty.NORMAL);
    }
}
