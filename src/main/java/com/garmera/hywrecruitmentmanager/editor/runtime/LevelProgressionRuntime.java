/*
 * Grows managed mobs through kills. On a counted kill, the spec turns the attacker's level, stored
 * experience and a reward from the victim into a new level and experience. The restore method then
 * swaps the attacker's attribute modifiers for ones sized by the levels gained since a recorded
 * start level. Modifier ids are name-based per attribute, and the attributes they cover are listed
 * in persistent data, so later calls can remove them. A weak per-mob cache skips restore when
 * spec, level and start have not changed.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.abilities.AbilitySafety;
import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.editor.data.LevelProgressionSpec;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class LevelProgressionRuntime {
    /**
     * Set on the victim so one death is credited at most once, even if the event is handled again.
     */
    private static final String COUNTED = "hyw_recruitment_manager:progression_death_counted";
    /**
     * Records the spec, level and start last applied to each mob; weak keys let removed mobs drop
     * out.
     */
    private static final Map<Mob, Applied> APPLIED = Collections.synchronizedMap(new WeakHashMap<>());

    private record Applied(LevelProgressionSpec spec, int level, int start) {
    }

    private LevelProgressionRuntime() {
    }

    private static boolean supported(Mob mob) {
        return mob.m_9236_() instanceof ServerLevel
                && NativeTemplateSettings.managed(mob)
                && !NativeHywEntities.contains(mob)
                && !MagePreviewService.preview(mob);
    }

    public static boolean death(LivingDeathEvent event) {
        // The attacker must be a live, registered, supported mob and the same instance the level
        // returns for its id, so a stale copy earns nothing.
        if (event.isCanceled() || !(event.getSource().m_7639_() instanceof Mob attacker)
                || !supported(attacker) || !attacker.m_6084_() || attacker.m_213877_()
                || !(attacker.m_9236_() instanceof ServerLevel level)
                || level.m_8791_(attacker.m_20148_()) != attacker || !registered(attacker)
                || attacker.getPersistentData()
                .m_128471_("hyw_recruitment_manager:feature_decoy")) return false;
        LivingEntity victim = event.getEntity();
        if (victim == attacker || victim.m_9236_() != attacker.m_9236_()
                || MagePreviewService.preview(victim)
                || victim.getPersistentData().m_128471_(COUNTED)
                || victim.getPersistentData().m_128471_("hyw_recruitment_manager:feature_decoy")
                || AbilitySafety.friendly(attacker, victim)) return false;

        // Marked before the spec check, so the kill is counted and recorded even when progression
        // is disabled.
        victim.getPersistentData().m_128379_(COUNTED, true);
        // Brings modifiers in line with the stored level first, so the previous value below
        // reflects the old level.
        restore(attacker);
        NativeTemplateSettings.recordKill(attacker);
        LevelProgressionSpec spec = NativeTemplateSettings.progression(attacker);
        if (!spec.enabled()) return true;

        float previousMax = attacker.m_21233_();
        CompoundTag settings = attacker.getPersistentData()
                .m_128469_("hyw_recruitment_manager:native_settings");
        // An infinite or NaN value gives 0; others are capped at 1,000,000 and floored at 0, so
        // 2,500,000 gives 1,000,000 and -3 gives 0.
        int reward = Float.isFinite(victim.m_21233_())
                ? Math.max(0, (int) Math.min(1_000_000F, victim.m_21233_())) : 0;
        LevelProgressionSpec.Advance next = spec.advance(
                NativeTemplateSettings.level(attacker),
                settings.m_128454_("progressionExperience"), reward);
        settings.m_128356_("progressionExperience", next.experience());
        settings.m_128405_("level", next.level());
        restore(attacker);
        // The rise from the new modifiers is passed to m_5634_; going from 20 to 24 passes 4, and
        // a drop passes nothing.
        float gained = attacker.m_21233_() - previousMax;
        if (gained > 0.0F) attacker.m_5634_(gained);
        return true;
    }

    private static boolean registered(Mob mob) {
        try {
            return UnitService.validatedIdentity(mob).isPresent();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    /** Removes previously recorded level-growth modifiers and applies the ones for the current level. */
    public static void restore(Mob mob) {
        if (!supported(mob)) return;
        LevelProgressionSpec spec = NativeTemplateSettings.progression(mob);
        CompoundTag settings = mob.getPersistentData()
                .m_128469_("hyw_recruitment_manager:native_settings");
        // Runs only when progression is enabled or modifiers from an earlier run are still
        // recorded and may need removing.
        if (!spec.enabled() && !settings.m_128441_("progressionAttributes")) return;

        int level = NativeTemplateSettings.level(mob);
        // The start is written only once, so growth is measured from the level the mob had when
        // restore first ran; it is clamped to 1 to 512 when read.
        if (!settings.m_128425_("progressionStartLevel", Tag.TAG_INT)) {
            settings.m_128405_("progressionStartLevel", level);
        }
        int start = Math.max(1, Math.min(512, settings.m_128451_("progressionStartLevel")));
        Applied cached = APPLIED.get(mob);
        if (cached != null && cached.level() == level && cached.start() == start
                && cached.spec().equals(spec)) return;

        ListTag previous = settings.m_128437_("progressionAttributes", Tag.TAG_STRING);
        // Removes every recorded modifier, including ones for attributes the current spec no
        // longer lists.
        for (Tag raw : previous) {
            ResourceLocation key = ResourceLocation.m_135820_(raw.m_7916_());
            Attribute attribute = key == null ? null : ForgeRegistries.ATTRIBUTES.getValue(key);
            AttributeInstance instance = attribute == null ? null : mob.m_21051_(attribute);
            if (instance != null) instance.m_22120_(modifierId(raw.m_7916_()));
        }

        ListTag changed = new ListTag();
        if (spec.enabled()) {
            for (LevelProgressionSpec.Growth growth : spec.attributes()) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(
                        new ResourceLocation(growth.attribute()));
                AttributeInstance instance = attribute == null ? null : mob.m_21051_(attribute);
                if (instance == null) continue;
                // The same attribute always yields the same id, so removal works after a reload
                // without keeping the UUIDs.
                UUID id = modifierId(growth.attribute());
                instance.m_22120_(id);
                // Levels gained since the start drive the amount: start 3 and level 7 give
                // growth.modifier(4).
                double amount = growth.modifier(level - start);
                // A zero amount adds no modifier, but the attribute is still recorded below.
                if (amount != 0.0D) instance.m_22125_(new AttributeModifier(id,
                        "Army level growth", amount,
                        growth.operation() == LevelProgressionSpec.Operation.ADD
                                ? AttributeModifier.Operation.ADDITION
                                : AttributeModifier.Operation.MULTIPLY_TOTAL));
                changed.add(StringTag.m_129297_(growth.attribute()));
            }
        }
        // Replaced with the attributes touched this time; a disabled spec leaves an empty list.
        settings.m_128365_("progressionAttributes", changed);
        APPLIED.put(mob, new Applied(spec, level, start));
        // If m_21223_ now exceeds the lowered m_21233_, it is reduced to that value.
        if (mob.m_21223_() > mob.m_21233_()) mob.m_21153_(mob.m_21233_());
    }

    private static UUID modifierId(String attribute) {
        // Derives a name-based UUID from a fixed prefix plus the attribute id.
        return UUID.nameUUIDFromBytes(("HYRM earned levels:" + attribute)
                .getBytes(StandardCharsets.UTF_8));
    }
}
