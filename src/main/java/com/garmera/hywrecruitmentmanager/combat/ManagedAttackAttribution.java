/*
 * Gives sourceless damage a causing mob when that damage comes from code in the ticking managed
 * mob's own mod. The actor comes from ManagedSpawnContext.currentTickSource, a stack walk finds
 * the class that called hurt, and the mod's package root is cut from the actor's class name. Each
 * failed check returns the original source unchanged.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.util.Iterator;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class ManagedAttackAttribution {
    private static final StackWalker WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ManagedAttackAttribution() {}

    /**
     * Credits sourceless damage to the managed mob currently ticking when the code that called
     * hurt belongs to the same mod as that mob.
     */
    public static DamageSource attribute(DamageSource source, LivingEntity victim) {
        if (source.m_7639_() != null || source.m_7640_() != null || victim.m_9236_().f_46443_) {
            return source;
        }
        Mob actor = ManagedSpawnContext.currentTickSource();
        if (actor == null || actor == victim || actor.m_9236_() != victim.m_9236_()
                || !ManagedDiplomacy.managed(actor)) return source;
        String caller = WALKER.walk(frames -> {
            // Looks at 40 frames at most; a hurt call deeper than that leaves caller empty and the
            // source unchanged.
            Iterator<StackWalker.StackFrame> iterator = frames.limit(40).iterator();
            boolean insideHurt = false;
            while (iterator.hasNext()) {
                StackWalker.StackFrame frame = iterator.next();
                String method = frame.getMethodName();
                // Both prefixes are stripped in turn, so a frame named
                // hyrm$nativeCallback$hyrm$nativeDamage$hurt still counts as hurt.
                if (method.startsWith("hyrm$nativeCallback$")) {
                    method = method.substring("hyrm$nativeCallback$".length());
                }
                if (method.startsWith("hyrm$nativeDamage$")) {
                    method = method.substring("hyrm$nativeDamage$".length());
                }
                // The first frame after a hurt frame whose method is not hurt is taken as the
                // caller; e.g. frames hurt, hurt, attackTick give attackTick's class.
                if ((method.equals("hurt") || method.equals("m_6469_"))
                        && LivingEntity.class.isAssignableFrom(frame.getDeclaringClass())) {
                    insideHurt = true;
                } else if (insideHurt) {
                    return frame.getClassName();
                }
            }
            return "";
        });
        // Callers in Minecraft, Forge or this mod are not attributed.
        if (caller.isEmpty() || caller.startsWith("net.minecraft.")
                || caller.startsWith("net.minecraftforge.")
                || caller.startsWith("com.garmera.hywrecruitmentmanager.")) return source;
        String entityPackage = actor.getClass().getName();
        int boundary = entityPackage.indexOf(".entity.");
        if (boundary < 0) return source;
        // Keeps everything up to and including the dot before entity; e.g. a.b.entity.Knight gives
        // a.b., so any caller class under a.b. matches.
        String modPackage = entityPackage.substring(0, boundary + 1);
        return caller.startsWith(modPackage) ? new DamageSource(source.m_269150_(), actor) : source;
    }
}
