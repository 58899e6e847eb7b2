/*
 * Records in a mob's persistent data whether its custom name was set explicitly or applied
 * automatically from a template, together with the last automatic name. automatic and renamed
 * update the marker when a name is applied or changed. state classifies an unmarked mob once, by
 * comparing its name against templates, trashed templates and natural spawn rules, and then stores
 * the result. visible derives from the marker whether the name should be shown, and accept and
 * copy move a State between mobs.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnRule;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnStore;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** Stores whether a level-configurable unit's current name is explicit or only synchronized with its template. */
public final class ManagedUnitNames {
    /** Whether the current custom name was set explicitly rather than applied automatically. */
    private static final String EXPLICIT = "hyw_recruitment_manager:explicit_name";
    /** The last name applied automatically. */
    private static final String AUTOMATIC = "hyw_recruitment_manager:automatic_name";

    private ManagedUnitNames() {
    }

    /**
     * The compact constructor bounds automatic, so a State never carries null and accept never
     * writes null into the tag.
     */
    public record State(boolean explicit, String automatic) {
        public State {
            automatic = bounded(automatic);
        }
    }

    /** Null becomes empty; longer values are cut to 256 characters. */
    private static String bounded(String name) {
        // For example, a 300-character name keeps only its first 256 characters.
        return name == null ? "" : name.substring(0, Math.min(256, name.length()));
    }

    public static boolean known(Mob mob) {
        // Type id 1 is the NBT byte tag that booleans are stored as, so a marker of any other type
        // counts as missing.
        return mob.getPersistentData().m_128425_(EXPLICIT, 1);
    }

    public static void automatic(Mob mob) {
        // Marks the name as automatic and remembers the current name, or an empty string when
        // there is none, for later comparison by visible.
        mob.getPersistentData().m_128379_(EXPLICIT, false);
        mob.getPersistentData().m_128359_(AUTOMATIC, mob.m_8077_() ? bounded(mob.m_7770_().getString()) : "");
        mob.m_20340_(false);
    }

    public static void renamed(Mob mob) {
        // The explicit flag follows whether a name is present, so clearing the name records the
        // mob as non-explicit.
        mob.getPersistentData().m_128379_(EXPLICIT, mob.m_8077_());
        mob.m_20340_(mob.m_8077_());
    }

    /** Units without a stored marker are classified once, treating names that match a template as automatic. */
    public static State state(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128425_(EXPLICIT, 1)) {
            // Explicit only if the mob has a name, m_20151_ holds, and the name does not match a
            // template; the stored marker makes later calls skip this lookup.
            boolean explicit = mob.m_8077_() && mob.m_20151_() && !legacyAutomatic(mob);
            data.m_128379_(EXPLICIT, explicit);
            data.m_128359_(AUTOMATIC, mob.m_8077_() && !explicit ? bounded(mob.m_7770_().getString()) : "");
        }
        return new State(data.m_128471_(EXPLICIT), data.m_128461_(AUTOMATIC));
    }

    public static void accept(Mob mob, State state) {
        mob.getPersistentData().m_128379_(EXPLICIT, state.explicit());
        mob.getPersistentData().m_128359_(AUTOMATIC, state.automatic());
    }

    public static boolean visible(Mob mob) {
        if (!mob.m_8077_() || !mob.m_20151_()) return false;
        var data = mob.getPersistentData();
        if (!data.m_128425_(EXPLICIT, 1)) return true;
        // An unmarked named mob is visible; a marked one is visible if explicit or if its name no
        // longer equals the stored automatic name, for example an automatic "Archer" later changed
        // to another name.
        return data.m_128471_(EXPLICIT) || !bounded(mob.m_7770_().getString()).equals(data.m_128461_(AUTOMATIC));
    }

    public static void copy(Mob previous, Mob replacement) {
        // state(previous) may also write the marker onto previous as a side effect.
        accept(replacement, state(previous));
    }

    private static boolean legacyAutomatic(Mob mob) {
        // Only server levels are checked, because the template and spawn stores are fetched from
        // the mob's server.
        if (!mob.m_8077_() || !(mob.m_9236_() instanceof ServerLevel)) return false;
        String family = NativeTemplateSettings.familyId(mob);
        if (family.isEmpty()) return false;
        // A template matches only on the same family, level, entity type registry id and exact
        // name text.
        Predicate<UnitTemplate> matches = unit -> unit != null
                && unit.familyId().equals(family)
                && unit.level() == NativeTemplateSettings.level(mob)
                && unit.unit().entityType().equals(EntityType.m_20613_(mob.m_6095_()).toString())
                && unit.name().equals(mob.m_7770_().getString());
        try {
            var store = TemplateStore.get(mob.m_20194_());
            // Active and trashed templates are searched first; natural spawn rules are consulted
            // only for mobs NaturalArmy reports as unclaimed.
            if (store.templates().stream().anyMatch(matches)
                    || store.trash().stream().map(TrashedUnit::template).anyMatch(matches))
                return true;
            if (!NaturalArmy.unclaimed(mob)) return false;
            NaturalSpawnRule rule = NaturalSpawnStore.get(mob.m_20194_()).find(NaturalArmy.policy(mob).rule());
            return rule != null && rule.members().stream().map(member -> member.template()).anyMatch(matches);
        } catch (RuntimeException unavailable) {
            HyrmMod.LOGGER.debug("Legacy unit name origin remains unknown: {}", unavailable.getMessage());
            return false;
        }
    }
}
