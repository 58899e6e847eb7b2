/*
 * Records attribute base values on a mob and, when another mob replaces it in a new phase, applies
 * the same scaling to the replacement. capture stores per-attribute bases under KEY, keeping
 * entries that already exist. transfer computes, for each recorded attribute, the ratio of the
 * source's current base to its recorded original and multiplies the replacement's base by it, then
 * stores the replacement's unscaled bases as its own originals so a later phase can repeat the
 * step. It also tags the replacement with the source UUID, passes the overrides to the template
 * settings, reapplies taming and scale, and keeps the replacement's health fraction.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedTaming;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.registries.ForgeRegistries;

/** Carries a mob's attribute scaling over to the mob that replaces it in a new phase. */
public final class PhaseAttributeTransfer {
    public static final String KEY = "hyw_recruitment_manager:phase_attribute_bases";
    /**
     * Holds the UUID of the mob a replacement was scaled from, so a second transfer from the same
     * source does nothing instead of scaling twice.
     */
    private static final String SOURCE_KEY = "hyw_recruitment_manager:phase_attribute_source";

    private PhaseAttributeTransfer() {}

    /** Records the current base values of the spec's attributes, keeping any already recorded. */
    public static void capture(Mob mob, EntitySpec spec) {
        var bases = mob.getPersistentData().m_128469_(KEY).m_6426_();
        spec.attributes().forEach((id, ignored) -> {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
            var instance = attribute == null ? null : mob.m_21051_(attribute);
            // An attribute id that is missing from the registry or absent on the mob is skipped,
            // and an existing double entry is never overwritten, so the first captured base stays.
            if (instance != null && !bases.m_128425_(id, Tag.TAG_DOUBLE)) {
                bases.m_128347_(id, instance.m_22115_());
            }
        });
        mob.getPersistentData().m_128365_(KEY, bases);
    }

    public static void transfer(Mob source, Mob replacement) {
        if (source == replacement) return;
        // Guards against applying the same ratio again when the same pair is transferred a second
        // time.
        if (replacement.getPersistentData().m_128403_(SOURCE_KEY)
                && replacement.getPersistentData().m_128342_(SOURCE_KEY).equals(source.m_20148_())) {
            return;
        }
        var originals = source.getPersistentData().m_128469_(KEY).m_6426_();
        AttributeSupplier defaults = DefaultAttributes.m_22297_(source.m_6095_());
        if (defaults != null) {
            // Attributes that the template settings define for the source but that were never
            // captured get their entity-type default as the original base.
            for (Attribute attribute : ForgeRegistries.ATTRIBUTES.getValues()) {
                String id = ForgeRegistries.ATTRIBUTES.getKey(attribute).toString();
                if (!originals.m_128441_(id) && defaults.m_22258_(attribute)
                        && NativeTemplateSettings.attribute(source, attribute) != null) {
                    originals.m_128347_(id, defaults.m_22253_(attribute));
                }
            }
        }
        var nextBases = new CompoundTag();
        var overrides = new LinkedHashMap<String, Double>();
        // The fraction is read before any attribute changes, and it is 1 when max health is not
        // positive. For example, 30 of 40 gives 0.75, so after max health rises to 80 the
        // replacement is set to 60.
        double healthFraction = replacement.m_21233_() <= 0 ? 1
                : replacement.m_21223_() / replacement.m_21233_();
        for (String id : originals.m_128431_()) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
            var from = attribute == null ? null : source.m_21051_(attribute);
            var to = attribute == null ? null : replacement.m_21051_(attribute);
            double base = originals.m_128459_(id);
            // For example, original 20 with the source base now 40 gives a ratio of 2, so a
            // replacement base of 30 becomes 60 after the attribute's m_6740_, while 30 is kept as
            // the new original.
            if (from != null && to != null && base != 0 && Double.isFinite(base)) {
                double ratio = from.m_22115_() / base;
                double next = attribute.m_6740_(to.m_22115_() * ratio);
                // A negative or non-finite ratio or result leaves that attribute unchanged and
                // drops it from the new bases.
                if (Double.isFinite(ratio) && ratio >= 0 && Double.isFinite(next)) {
                    nextBases.m_128347_(id, to.m_22115_());
                    to.m_22100_(next);
                    overrides.put(id, next);
                }
            }
        }
        // KEY is replaced outright, so only attributes that were actually scaled remain recorded
        // for the next phase.
        replacement.getPersistentData().m_128365_(KEY, nextBases);
        replacement.getPersistentData().m_128362_(SOURCE_KEY, source.m_20148_());
        NativeTemplateSettings.inheritPhase(source, replacement, overrides);
        UnitService.readIdentity(replacement).ifPresent(identity -> {
            UUID owner = identity.ownerId();
            Entity passenger = replacement.m_146895_();
            ManagedTaming.apply(replacement, owner,
                    passenger instanceof LivingEntity rider ? rider : null);
        });
        // Keep the source's scale on the replacement.
        ScaleRuntime.set(replacement, ScaleRuntime.get(source));
        // Health is restored from the saved fraction only after attributes and scale have changed
        // max health.
        replacement.m_21153_((float) (replacement.m_21233_() * healthFraction));
        // Combat management starts only when the level resolves the replacement's UUID to this
        // same instance.
        if (replacement.m_9236_() instanceof ServerLevel level
                && level.m_8791_(replacement.m_20148_()) == replacement) CombatService.manage(replacement);
    }
}
