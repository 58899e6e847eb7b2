/*
 * Decides whether a health increase on a managed server mob should be refused because it comes
 * from the mob's own idle tick while its template forbids idle healing. Quick checks first clear
 * anything that is not a live managed mob gaining health, or a mob whose template allows it, or
 * one with a live m_5448_ or CombatService target. Otherwise it walks up to 64 stack frames. Any
 * effect, spell, potion, projectile, damage, load or spawn frame allows the heal. Else it blocks
 * only if a tick-style method of a class in the mob's hierarchy is on the stack.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Blocks healing from an idle managed mob's own tick while its template forbids idle healing. */
public final class NativeIdleHealing {
    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass on each frame.
     */
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private NativeIdleHealing() {
    }

    public static boolean blocks(LivingEntity entity, float nextHealth) {
        if (!(entity instanceof Mob mob) || mob.m_9236_().f_46443_ || !mob.m_6084_()
                || nextHealth <= mob.m_21223_()
                || !mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                || NativeTemplateSettings.behavior(mob).extensions().allowIdleHealing()
                || (mob.m_5448_() != null && mob.m_5448_().m_6084_())
                || CombatService.currentTarget(mob) != null) {
            return false;
        }
        return WALKER.walk(frames -> {
            boolean nativeTick = false;
            // Frames beyond the first 64 are ignored. An excluded frame anywhere within them
            // allows the heal even after a tick frame has been seen.
            for (StackWalker.StackFrame frame : frames.limit(64).toList()) {
                Class<?> type = frame.getDeclaringClass();
                String name = type.getName();
                String method = frame.getMethodName();
                if (name.startsWith("net.minecraft.world.effect.") || name.contains(".spells.")
                        || name.contains(".spell.") || name.contains(".potion.")
                        || name.contains(".projectile.") || name.contains(".mage.")
                        || name.contains(".combat.features.") || name.contains(".abilities.")
                        || name.endsWith("PhaseAttributeTransfer")
                        || method.equals("hurt") || method.equals("actuallyHurt")
                        || method.equals("m_6469_") || method.equals("m_6475_")
                        || method.equals("readAdditionalSaveData")
                        || method.equals("finalizeSpawn") || method.equals("m_7378_")
                        || method.equals("m_6518_")) {
                    return false;
                }
                // LivingEntity and Mob frames never count. For a class Foo extending Mob, a
                // Foo.tick frame marks a native tick, but Mob.tick alone does not.
                if (type != LivingEntity.class && type != Mob.class
                        && type.isAssignableFrom(mob.getClass())
                        && (method.equals("tick") || method.equals("aiStep")
                        || method.equals("customServerAiStep") || method.equals("serverAiStep")
                        || method.equals("m_8119_") || method.equals("m_8107_")
                        || method.equals("m_8024_") || method.equals("m_6140_"))) {
                    nativeTick = true;
                }
            }
            return nativeTick;
        });
    }
}
