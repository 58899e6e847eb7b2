/*
 * Tracks which spawn origin stands behind each effect on a living entity, storing source, unit
 * identity and policy under KEY in its persistent data, keyed by effect registry id. record runs
 * when an effect is added. It uses the explicit effect source, or failing that the entity being
 * ticked in ManagedSpawnContext. tick runs the effect's m_19552_ inside an effect callback context
 * that carries the stored origin, and the entry is deleted when the effect is removed or expires.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Remembers the spawn origin behind each effect so spawns made while it ticks keep that origin. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class EffectSpawnProvenance {
    private static final String KEY = "hyw_recruitment_manager:effect_spawn_origins";

    private EffectSpawnProvenance() {
    }

    public static void record(LivingEntity victim, MobEffectInstance effect, Entity source) {
        if (!(victim.m_9236_() instanceof ServerLevel)) {
            return;
        }
        if (source == null) {
            // An effect applied with no source entity falls back to whatever entity
            // ManagedSpawnContext is ticking right now.
            source = ManagedSpawnContext.currentTickEntity();
        }
        SpawnDescendants.Origin origin = SpawnDescendants.origin(source);
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
        // Nothing is written when there is no origin or the effect is unregistered. In that case
        // an earlier entry for the same effect id is left as it was.
        if (origin == null || id == null) {
            return;
        }
        CompoundTag map = victim.getPersistentData().m_128469_(KEY);
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("source", origin.source());
        tag.m_128365_("identity", UnitIdentityCodec.encode(origin.identity()));
        tag.m_128365_("policy", origin.policy().m_6426_());
        // Entries are keyed by the effect's registry id string, so re-adding the same effect
        // overwrites its previous origin.
        map.m_128365_(id.toString(), tag);
        victim.getPersistentData().m_128365_(KEY, map);
    }

    public static boolean tick(MobEffectInstance effect, LivingEntity victim, Runnable changed) {
        // 10 is the compound tag type
        if (!victim.getPersistentData().m_128425_(KEY, 10)) {
            // Entities without any stored origins tick the effect directly, outside any spawn
            // context.
            return effect.m_19552_(victim, changed);
        }
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
        // An effect with no registry id is read under an empty key. Without a stored source,
        // origin stays null.
        CompoundTag saved = victim.getPersistentData().m_128469_(KEY).m_128469_(id == null ? "" : id.toString());
        SpawnDescendants.Origin origin = null;
        if (saved.m_128403_("source")) {
            // A corrupt or undecodable entry leaves origin null instead of breaking the effect
            // tick.
            try {
                origin = new SpawnDescendants.Origin(
                        saved.m_128342_("source"),
                        UnitIdentityCodec.decode(saved.m_128469_("identity")),
                        saved.m_128469_("policy").m_6426_());
            } catch (RuntimeException ignored) {
            }
        }
        // The context is entered even with a null origin. The finally block always exits it with
        // the returned token, so a throwing effect tick cannot leave the context set.
        Object token = ManagedSpawnContext.enterEffectCallback(victim, origin);
        try {
            return effect.m_19552_(victim, changed);
        } finally {
            ManagedSpawnContext.exitNativeCallback(token);
        }
    }

    public static void remove(LivingEntity victim, MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (id != null) {
            victim.getPersistentData().m_128469_(KEY).m_128473_(id.toString());
        }
    }

    @SubscribeEvent
    public static void added(MobEffectEvent.Added event) {
        record(event.getEntity(), event.getEffectInstance(), event.getEffectSource());
    }

    @SubscribeEvent
    public static void removed(MobEffectEvent.Remove event) {
        remove(event.getEntity(), event.getEffect());
    }

    @SubscribeEvent
    public static void expired(MobEffectEvent.Expired event) {
        remove(event.getEntity(), event.getEffectInstance().m_19544_());
    }
}
