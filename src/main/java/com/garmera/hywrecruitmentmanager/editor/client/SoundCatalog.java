/*
 * Builds a sorted list of unique sound event ids for a mob in two ways. One calls the mob's sound
 * getter methods through reflection. The other scans the sound registry for ids in the entity
 * type's namespace whose path starts with the type's name. A reflection failure abandons only the
 * getter it happened on.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** Collects the sound event ids a mob instance plays or that are named after its entity type. */
public final class SoundCatalog {
    private SoundCatalog() {}

    public static List<String> mob(Mob mob) {
        TreeSet<String> ids = new TreeSet<>();
        // Each getter is searched under both of its listed names, so whichever one the runtime
        // class declares is found.
        for (String name : List.of("getAmbientSound", "m_7515_", "getHurtSound", "m_7975_",
                "getDeathSound", "m_5592_", "getSwimSound", "m_5501_", "getSwimSplashSound", "m_5508_")) {
            // Walks up from the runtime class, so the most specific declaration is called; the
            // first class that declares a match ends the walk.
            for (Class<?> type = mob.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method method = Arrays.stream(type.getDeclaredMethods())
                            .filter(m -> m.getName().equals(name) && m.getReturnType() == SoundEvent.class &&
                                    (m.getParameterCount() == 0 || m.getParameterCount() == 1 &&
                                            m.getParameterTypes()[0] == DamageSource.class))
                            .findFirst()
                            .orElse(null);
                    if (method == null) continue;
                    method.setAccessible(true);
                    SoundEvent sound = (SoundEvent) (method.getParameterCount() == 0
                            ? method.invoke(mob)
                            : method.invoke(mob, mob.m_269291_().m_269264_()));
                    ResourceLocation id = sound == null ? null : ForgeRegistries.SOUND_EVENTS.getKey(sound);
                    if (id != null) ids.add(id.toString());
                    break;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    break;
                }
            }
        }
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (type != null) {
            for (ResourceLocation id : ForgeRegistries.SOUND_EVENTS.getKeys()) {
                String path = id.m_135815_();
                // For example, entity type minecraft:zombie matches
                // minecraft:entity.zombie.ambient, but not ids in any other namespace.
                if (id.m_135827_().equals(type.m_135827_()) && (
                        path.startsWith("entity." + type.m_135815_() + ".") ||
                                path.startsWith(type.m_135815_() + "_") ||
                                path.startsWith(type.m_135815_() + ".")))
                    ids.add(id.toString());
            }
        }
        // The TreeSet already keeps the ids sorted and unique; the returned list is unmodifiable.
        return List.copyOf(ids);
    }
}
