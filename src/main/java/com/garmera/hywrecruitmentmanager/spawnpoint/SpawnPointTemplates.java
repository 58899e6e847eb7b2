/*
 * Stores copies of chosen unit templates as JSON inside a spawn point's persistent data and points
 * spawn entries at them, then spawns units from those stored copies. Entries use ids of the form
 * "hyw_recruitment_manager:saved/<uuid>", where the uuid is derived from the JSON. choose writes
 * both the copy and the entry; get and spawn read the copy back by that id. Stored definitions
 * therefore no longer follow later changes to the template store.
 */
package com.garmera.hywrecruitmentmanager.spawnpoint;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.spawn.SpawnPointBlockEntity;

/** One-off saved definitions make spawn-point entries independent of later Unit Editor edits. */
public final class SpawnPointTemplates {
    public static final String KEY = "hyw_recruitment_manager:spawn_templates";
    public static final String OWNER = "hyw_recruitment_manager:spawn_owner";
    public static final String HOLD = "hyw_recruitment_manager:spawn_hold";

    private SpawnPointTemplates() {
    }

    /**
     * Returns null for any id outside the "saved/" path of this namespace, for an id with no
     * stored definition, and for stored JSON that no longer parses.
     */
    public static UnitTemplate get(SpawnPointBlockEntity point, ResourceLocation id) {
        if (!id.m_135827_().equals("hyw_recruitment_manager")
                || !id.m_135815_().startsWith("saved/")) return null;
        CompoundTag data = point.getPersistentData().m_128469_(KEY);
        if (!data.m_128441_(id.toString())) return null;
        try { return TemplateCodec.parse(data.m_128461_(id.toString())); }
        catch (RuntimeException invalid) { return null; }
    }

    /** Stores a snapshot of the chosen template on the spawn point and points the entry at it. */
    public static ResourceLocation choose(ServerPlayer player, SpawnPointBlockEntity point,
                                          int index, long revision, String key, boolean trash) {
        TemplateStore store = TemplateStore.get(player.f_8924_);
        // The player must pass the m_7500_, m_20310_(2) and m_6084_ checks, be in the spawn
        // point's level and be within 64 by the squared distance (8 blocks). The store revision
        // must equal the one the client saw, so a list that changed after the screen opened is
        // rejected.
        if (!player.m_7500_() || !player.m_20310_(2) || !player.m_6084_()
                || player.m_9236_() != point.m_58904_()
                || player.m_20238_(Vec3.m_82512_(point.m_58899_())) > 64.0
                || store.revision() != revision) throw new IllegalArgumentException(
                "The spawn point or unit list changed. Reopen Saved units.");
        ArrayList<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(point.getSpawnEntries());
        // An index of -1 appends a new entry and is only allowed below 64 entries; 0 to size-1
        // replaces an existing entry.
        if (index < -1 || index >= entries.size() || (index == -1 && entries.size() >= 64))
            throw new IllegalArgumentException("Invalid spawn entry.");
        UnitTemplate template;
        if (trash) {
            // A trashed row is matched by its key. When it has no template of its own, the native
            // import whose source matches is used. A missing match throws from orElseThrow, which
            // the network handler turns into a failed reply.
            TrashedUnit row = store.trash().stream().filter(v -> v.key().equals(key))
                    .findFirst().orElseThrow();
            template = row.template();
            if (template == null) template = NativeTemplateCatalog.imports(player.f_8924_, true).stream()
                    .filter(v -> Objects.equals(v.source(), row.source())).findFirst().orElseThrow();
        } else {
            // Store templates take priority over native imports that share the same id.
            template = store.templates().stream().filter(v -> v.id().equals(key)).findFirst().orElse(null);
            if (template == null) template = NativeTemplateCatalog.imports(player.f_8924_).stream()
                    .filter(v -> v.id().equals(key)).findFirst().orElseThrow();
        }
        if (!template.usedFor(TemplatePurpose.FACTION))
            throw new IllegalArgumentException("This unit is not saved for Faction use.");
        TemplateSpawner.validate(player.m_284548_(), template);
        String json = TemplateCodec.json(template);
        // The alias uses a name-based UUID of the JSON bytes, so the same definition always maps
        // to the same alias and key, and choosing it twice reuses one stored copy.
        ResourceLocation alias = new ResourceLocation("hyw_recruitment_manager",
                "saved/" + UUID.nameUUIDFromBytes(json.getBytes(StandardCharsets.UTF_8)));
        CompoundTag data = point.getPersistentData().m_128469_(KEY).m_6426_();
        data.m_128359_(alias.toString(), json);
        // The limits are checked after the new definition is added and before the data is written
        // back: at most 64 definitions and 262144 characters of JSON in total.
        if (data.m_128431_().size() > 64 || data.m_128431_().stream()
                .mapToInt(k -> data.m_128461_(k).length()).sum() > 256 * 1024)
            throw new IllegalArgumentException("This spawn point contains too many saved definitions.");
        point.getPersistentData().m_128365_(KEY, data);
        // The owner UUID is generated once per spawn point and then kept, so every unit spawned
        // from this point shares the same owner.
        if (!point.getPersistentData().m_128403_(OWNER))
            point.getPersistentData().m_128362_(OWNER, UUID.randomUUID());
        var old = index < 0 ? null : entries.get(index);
        // A replaced entry keeps its weight, hold flag and attack strategy and takes the new
        // template's level. A new entry starts with weight 1, no hold and FREE_FIGHT.
        var entry = new SpawnPointBlockEntity.SpawnEntry(alias, old == null ? 1 : old.weight(),
                template.level(), 0, old != null && old.hold(),
                old == null ? AttackStrategy.FREE_FIGHT : old.attackStrategy());
        if (index < 0) entries.add(entry); else entries.set(index, entry);
        point.setSpawnEntries(entries);
        return alias;
    }

    public static Mob spawn(SpawnPointBlockEntity point, SpawnPointBlockEntity.SpawnEntry entry,
                            Entity placeholder) {
        // Returns null when the entry is not a readable stored definition or the point is not in a
        // ServerLevel.
        UnitTemplate template = get(point, entry.entityId());
        if (template == null || !(point.m_58904_() instanceof ServerLevel level)) return null;
        // Points whose data predates choose may lack an owner, so one is created here and m_6596_
        // is called on the point.
        if (!point.getPersistentData().m_128403_(OWNER)) {
            point.getPersistentData().m_128362_(OWNER, UUID.randomUUID());
            point.m_6596_();
        }
        // The one-element array lets the spawn callback hand the created mob back out of the
        // lambda.
        Mob[] result = new Mob[1];
        boolean ok = TemplateSpawner.spawn(level, placeholder.m_20182_(),
                point.getPersistentData().m_128342_(OWNER), template, false, true,
                mob -> result[0] = mob);
        if (!ok) return null;
        Mob mob = result[0];
        // Each member reached from the spawned mob takes the placeholder's m_146908_ value and
        // gets the spawn point tag. Each Mob member also stores the entry's strategy id as its
        // combat stance and gets the HOLD flag when the entry holds. Native combat entities also
        // get hold and strategy through their own setters. Finally each Mob is dropped from and
        // re-added to CombatService so it is managed with these settings.
        for (Entity member : mob.m_20201_().m_20199_().toList()) {
            member.m_146922_(placeholder.m_146908_()); member.f_19859_ = member.m_146908_();
            member.m_20049_("hundred_years_war.spawn_point_spawned");
            if (member instanceof Mob unit) {
                unit.f_20883_ = unit.m_146908_(); unit.f_20885_ = unit.m_146908_();
                unit.getPersistentData().m_128359_(
                        "hyw_recruitment_manager:combat_stance", entry.attackStrategy().getId());
                if (entry.hold()) unit.getPersistentData().m_128379_(HOLD, true);
                if (unit instanceof BaseCombatEntity native_unit) {
                    native_unit.setCommandHold(entry.hold()); native_unit.setAttackStrategy(entry.attackStrategy());
                }
                CombatService.forget(unit); CombatService.manage(unit);
            }
        }
        return mob;
    }
}
