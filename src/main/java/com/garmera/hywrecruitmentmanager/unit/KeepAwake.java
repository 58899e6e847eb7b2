/*
 * Keeps managed server mobs whose template behavior enables keepAwake out of sleep-like states. It
 * runs on every living tick and whenever a mob joins a level. For each mob class it finds, once,
 * the public boolean getter and setter pairs from a fixed name list. apply then reads each getter
 * and writes the awake value only where it differs, and also clears the NativeSleepAccess flag and
 * calls m_5796_ when m_21257_ is present. rejects reports whether a value differs from the awake
 * value for an enabled entity.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps managed mobs awake when their template enables the keep-awake extension. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class KeepAwake {
    /**
     * awakeValue is true for awake-style names and false for sleep-style names, because for those
     * a true value means asleep.
     */
    private record Flag(Method getter, Method setter, boolean awakeValue) {}

    /**
     * ClassValue computes the flag list lazily and caches it per mob class, so the reflective
     * lookups run once per class.
     */
    private static final ClassValue<List<Flag>> FLAGS = new ClassValue<>() {
        @Override protected List<Flag> computeValue(Class<?> type) {
            ArrayList<Flag> flags = new ArrayList<>();
            for (String[] pair : List.of(
                    new String[]{"getAwaken", "setAwaken", "true"},
                    new String[]{"isAwake", "setAwake", "true"},
                    new String[]{"getIsAwaken", "setIsAwaken", "true"},
                    new String[]{"getIsAwake", "setIsAwake", "true"},
                    new String[]{"isAwaken", "setAwaken", "true"},
                    new String[]{"getAwake", "setAwake", "true"},
                    new String[]{"isSleeping", "setSleeping", "false"},
                    new String[]{"getSleeping", "setSleeping", "false"},
                    new String[]{"isSleep", "setSleep", "false"},
                    new String[]{"isAsleep", "setAsleep", "false"},
                    new String[]{"isDormant", "setDormant", "false"})) {
                try {
                    // getMethod sees only public methods, inherited ones included. A missing
                    // getter or setter throws, and that pair is skipped.
                    Method getter = type.getMethod(pair[0]);
                    Method setter = type.getMethod(pair[1], boolean.class);
                    // Only a boolean getter with a void boolean setter is kept, which lets apply
                    // cast the getter result to boolean.
                    if (getter.getReturnType() == boolean.class && setter.getReturnType() == void.class) {
                        flags.add(new Flag(getter, setter, Boolean.parseBoolean(pair[2])));
                    }
                } catch (ReflectiveOperationException | LinkageError ignored) {
                }
            }
            return List.copyOf(flags);
        }
    };

    private KeepAwake() {}

    public static boolean enabled(Entity entity) {
        return entity instanceof Mob mob && !mob.m_9236_().f_46443_ && mob.m_6084_()
                && NativeTemplateSettings.managed(mob)
                && NativeTemplateSettings.behavior(mob).extensions().keepAwake();
    }

    public static boolean rejects(Entity entity, boolean value, boolean awakeValue) {
        return value != awakeValue && enabled(entity);
    }

    public static void apply(Mob mob) {
        if (!enabled(mob)) return;
        boolean nativeSleeping = mob instanceof NativeSleepAccess sleep && sleep.hyrm$nativeSleeping();
        List<Flag> changes = null;
        // A first pass only collects the flags that need changing. A mob that is already awake is
        // never written to, and its health is never sampled.
        for (Flag flag : FLAGS.get(mob.getClass())) {
            try {
                if ((boolean) flag.getter.invoke(mob) != flag.awakeValue) {
                    if (changes == null) changes = new ArrayList<>();
                    changes.add(flag);
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // This runs for every enabled mob on each call, whether or not any flag needs changing.
        if (mob.m_21257_().isPresent()) mob.m_5796_();
        if (changes == null && !nativeSleeping) return;
        // Health is read before any setter runs. For example, at 12 health, a setter that raises
        // it to 20 is cut back to 12, while a drop is kept.
        float health = mob.m_21223_();
        try {
            if (changes != null) {
                for (Flag flag : changes) {
                    // A setter failure is ignored per flag, so the remaining flags are still
                    // applied.
                    try { flag.setter.invoke(mob, flag.awakeValue); }
                    catch (ReflectiveOperationException | LinkageError ignored) { }
                }
            }
            if (nativeSleeping && mob instanceof NativeSleepAccess sleep) {
                sleep.hyrm$nativeSleeping(false);
            }
        } finally {
            if (mob.m_21223_() > health) {
                // Waking the mob must not heal it.
                mob.m_21153_(health);
            }
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob) apply(mob);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Mob mob) apply(mob);
    }
}
