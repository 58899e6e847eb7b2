// Stand-in for the Hundred Years War mod's IronsSpellbooksIntegration (not the real class): the Iron's Spellbooks bridge; that mod is absent here, so no spell can be cast.
package ydmsama.hundred_years_war.main.utils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;

public final class IronsSpellbooksIntegration {
    public enum SpellSourceType {
        MOB,
        ITEM,
        SCROLL
    }

    /** One spell a unit can cast: id, level, the hand slot it is cast from and where it comes from. */
    public record SpellPoolEntry(String spellId, int level, String slot, SpellSourceType source) {
    }

    private IronsSpellbooksIntegration() {
    }

    public static boolean isModLoaded() {
        return ModList.get() != null && ModList.get().isLoaded("irons_spellbooks");
    }

    public static boolean isNpcUsableMobSpell(SpellPoolEntry entry) {
        return isModLoaded() && entry != null && entry.spellId() != null && !entry.spellId().isBlank();
    }

    public static int getEffectiveCastTimeTicks(String spellId, int level, Mob caster) {
        return 20;
    }

    public static int getSpellCooldownTicks(String spellId) {
        return 0;
    }

    public static boolean startMobSpellCast(SpellPoolEntry entry, Mob caster, LivingEntity target, int durationTicks) {
        return isNpcUsableMobSpell(entry);
    }

    public static void tickMobSpellCast(SpellPoolEntry entry, Mob caster) {
    }

    public static boolean finishMobSpellCast(SpellPoolEntry entry, Mob caster, LivingEntity target) {
        return isNpcUsableMobSpell(entry);
    }

    public static boolean shouldMobStopCasting(SpellPoolEntry entry, Mob caster, LivingEntity target) {
        return !isNpcUsableMobSpell(entry) || target == null || !target.m_6084_();
    }

    public static void cancelMobSpellCast(SpellPoolEntry entry, Mob caster) {
    }

    public static boolean isSpellCastFinishAnimationPass(String spellId) {
        return false;
    }

    public static ResourceLocation getSpellCastStartAnimationResource(String spellId) {
        return new ResourceLocation("irons_spellbooks", "cast_start");
    }

    public static ResourceLocation getSpellCastFinishAnimationResource(String spellId) {
        return new ResourceLocation("irons_spellbooks", "cast_finish");
    }
}
