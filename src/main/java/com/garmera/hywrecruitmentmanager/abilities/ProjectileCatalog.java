/*
 * Lists, sorted, the id of every registered entity type whose fresh instance in the given level is
 * a projectile, leaving out the held-item projectile type.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ProjectileCatalog {
    private ProjectileCatalog() {
    }

    public static List<String> ids(Level level) {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry : ForgeRegistries.ENTITY_TYPES.getEntries()) {
            try {
                if (entry.getValue() == HeldItemProjectiles.TYPE.get()) {
                    continue;
                }
                // The instance created here is never added to the level; only its class is tested.
                if (entry.getValue().m_20615_(level) instanceof Projectile) {
                    result.add(entry.getKey().m_135782_().toString());
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Entity types that fail to construct are skipped.
            }
        }
        return result.stream().sorted().toList();
    }
}
