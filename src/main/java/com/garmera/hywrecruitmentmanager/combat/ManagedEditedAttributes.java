/*
 * Links attribute instances of managed mobs to their owning mob, so that configured template
 * values replace base writes, and scales attack damage against the native base. bind records the
 * mob for each attribute that has a configured value. protectBase and recordValueRead later look
 * the owner up by instance. OWNERS is a synchronized WeakHashMap keyed by instance, with the mob
 * held through a WeakReference, so the map alone keeps neither alive.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.PhaseAttributeTransfer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class ManagedEditedAttributes {
    private static final Map<AttributeInstance, WeakReference<Mob>> OWNERS = Collections.synchronizedMap(new WeakHashMap<>());

    private ManagedEditedAttributes() {
    }

    public static void captureNativeBaseline(Mob entity, EntitySpec spec) {
        PhaseAttributeTransfer.capture(entity, spec);
    }

    public static void bind(Mob mob) {
        if (mob.m_9236_().f_46443_ || !NativeTemplateSettings.managed(mob)) {
            return;
        }
        // Scans every registered attribute but binds only the configured ones; the overload below
        // re-checks and ignores a null instance.
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES.getValues()) {
            if (NativeTemplateSettings.attribute(mob, attribute) != null) {
                bind(mob, mob.m_21051_(attribute));
            }
        }
    }

    public static void bind(Mob mob, AttributeInstance instance) {
        if (instance == null || mob.m_9236_().f_46443_
            || !NativeTemplateSettings.managed(mob)
            || NativeTemplateSettings.attribute(mob, instance.m_22099_()) == null) {
            return;
        }
        WeakReference<Mob> current = OWNERS.get(instance);
        // Rewrites the entry only when it is unbound, when the old mob was collected, or when a
        // different mob owns it.
        if (current == null || current.get() != mob) {
            OWNERS.put(instance, new WeakReference<>(mob));
        }
    }

    /**
     * Returns the configured value in place of the requested base while the owner is alive and a
     * configuration exists; otherwise passes requested through.
     */
    public static double protectBase(AttributeInstance instance, double requested) {
        WeakReference<Mob> reference = OWNERS.get(instance);
        Mob mob = reference == null ? null : reference.get();
        if (mob == null || mob.m_9236_().f_46443_) {
            return requested;
        }
        Double configured = NativeTemplateSettings.attribute(mob, instance.m_22099_());
        return configured == null ? requested : configured;
    }

    public static void recordValueRead(AttributeInstance instance) {
        // Only reads of Attributes.f_22281_ on a bound instance are reported to
        // NativeDamageCallScope.
        if (instance.m_22099_() != Attributes.f_22281_) {
            return;
        }
        WeakReference<Mob> reference = OWNERS.get(instance);
        Mob mob = reference == null ? null : reference.get();
        if (mob != null) {
            NativeDamageCallScope.attributeRead(mob);
        }
    }

    /**
     * Divides the configured value by the base stored in phase_attribute_bases, falling back to
     * the type's default supplier. Example: configured 9 over a stored base of 3 gives 3.0. A
     * missing configuration, a missing base, or a base that is not positive and finite gives 1.0.
     * A negative configured value gives 0.
     */
    public static double attackDamageRatio(Mob mob) {
        Double configured = NativeTemplateSettings.attribute(mob, Attributes.f_22281_);
        if (configured == null) {
            return 1.0D;
        }
        String id = "minecraft:generic.attack_damage";
        CompoundTag nativeBases = mob.getPersistentData()
            .m_128469_("hyw_recruitment_manager:phase_attribute_bases");
        double base;
        // 6 is the NBT type id of a double tag
        if (nativeBases.m_128425_(id, 6)) {
            base = nativeBases.m_128459_(id);
        } else {
            AttributeSupplier defaults = DefaultAttributes.m_22297_(mob.m_6095_());
            if (defaults == null || !defaults.m_22258_(Attributes.f_22281_)) {
                return 1.0D;
            }
            base = defaults.m_22253_(Attributes.f_22281_);
        }
        return base > 0.0D && Double.isFinite(base) ? Math.max(0.0D, configured / base) : 1.0D;
    }
}
