/*
 * Turns a held scroll into a snapshot of the unit it stores and then into a UnitTemplate. read
 * accepts two stack shapes: a managed scroll whose recalled_unit root names a selected UUID, found
 * in the passenger tree by find, or a plain BaseScrollItem holding EntityData. template merges
 * that Entry with an optional original template and the keepLevel and keepHealth flags, using spec
 * to build each EntitySpec and healthRatio for birth health. spec serialises a base spec to JSON,
 * overlays values read from the saved tags, and parses the result back.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import ydmsama.hundred_years_war.main.item.BaseScrollItem;

public final class ScrollUnitSnapshot {
    private ScrollUnitSnapshot() {}

    /**
     * unit is the selected entity's tag; mount is the root tag only when the selected unit rides
     * it, and is null otherwise.
     */
    public record Entry(CompoundTag unit, CompoundTag mount, UnitIdentity identity, String name) {}
    public static Entry read(ItemStack stack) {
        // Managed scrolls are rejected unless schemaVersion is exactly 1, the size is at most
        // 1,048,576 and a selected UUID is present.
        if (ManagedScrolls.isManaged(stack)) {
            var root = stack.m_41783_().m_128469_("hyw_recruitment_manager:recalled_unit");
            if (root.m_128451_("schemaVersion")!=1 || root.m_263179_()>1_048_576 || !root.m_128403_("selected")) throw new IllegalArgumentException("Invalid recalled unit.");
            var top = root.m_128469_("root"); var target = find(top, root.m_128342_("selected"), 0);
            if (target == null) throw new IllegalArgumentException("Saved unit is missing."); CompoundTag mount = null;
            // A selected passenger is accepted only as the single direct passenger of the root, so
            // a root with two riders, or a unit nested two levels down, throws. The reference
            // comparison works because find returns the list element itself.
            if (target != top) { if (top.m_128437_("Passengers",10).size()!=1 || top.m_128437_("Passengers",10).m_128728_(0) != target) throw new IllegalArgumentException("Save this passenger separately; this scroll contains multiple crew members."); mount = top; }
            // The chosen unit must carry no riders of its own, so a template never captures a
            // stack deeper than unit plus mount.
            if (!target.m_128437_("Passengers",10).isEmpty()) throw new IllegalArgumentException("Recall this unit without additional passengers before saving a template.");
            var identity = UnitIdentityCodec.decode(target.m_128469_("ForgeData").m_128469_("hyw_recruitment_manager:unit"));
            return new Entry(target.m_6426_(), mount == null ? null : mount.m_6426_(), identity, root.m_128461_("unitName"));
        }
        // Plain scrolls must be a BaseScrollItem with an EntityData compound, tag type 10.
        if (!(stack.m_41720_() instanceof BaseScrollItem<?> scroll) || !stack.m_41782_() || !stack.m_41783_().m_128425_("EntityData",10)) throw new IllegalArgumentException("Hold a scroll containing a recalled unit.");
        // This path works on a copy of EntityData, so the id rewrite below leaves the stack's own
        // tag unchanged.
        var unit = stack.m_41783_().m_128469_("EntityData").m_6426_(); if (unit.m_263179_()>1_048_576) throw new IllegalArgumentException("Saved unit is too large.");
        if (!unit.m_128437_("Passengers",10).isEmpty()) throw new IllegalArgumentException("Recall this unit without additional passengers before saving a template.");
        // The stored id is replaced with the scroll's entity type, so the spec's entityType
        // follows the scroll item and not the saved tag.
        unit.m_128359_("id", EntityType.m_20613_(scroll.getEntityType()).toString());
        var member = unit.m_128469_("ForgeData").m_128469_("hyw_recruitment_manager:unit");
        // A unit without stored identity gets two fresh random UUIDs, "mercenary", GENERIC and
        // NORMAL.
        UnitIdentity identity = member.m_128456_() ? new UnitIdentity(UUID.randomUUID(), UUID.randomUUID(), "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL) : UnitIdentityCodec.decode(member);
        // The stack's display name is the fallback; a CustomName string (tag type 8) overrides it
        // only when it parses to a non-null component.
        var name = stack.m_41786_().getString(); if (unit.m_128425_("CustomName",8)) { var c = Component.Serializer.m_130701_(unit.m_128461_("CustomName")); if (c!=null) name=c.getString(); }
        return new Entry(unit, null, identity, name);
    }
    /**
     * Depth-first search that checks a node before its passengers, in list order, and returns the
     * first UUID match. The root is depth 0, so visiting any tag at depth 17 throws even when the
     * target sits elsewhere in the tree.
     */
    private static CompoundTag find(CompoundTag tag, UUID id, int depth) { if (depth>16) throw new IllegalArgumentException("Too many nested passengers."); if (tag.m_128403_("UUID") && tag.m_128342_("UUID").equals(id)) return tag; for (var raw:tag.m_128437_("Passengers",10)) { var found=find((CompoundTag)raw,id,depth+1); if (found!=null) return found; } return null; }

    /**
     * When original is present it supplies category, seat, costs, xpCost, timeSeconds and rank,
     * and is the fallback for rideable and siegeOperator. Without it the template gets AUTO
     * seating, one free "Standard" cost, zero xp and time, and the identity's category and rank.
     */
    public static UnitTemplate template(Entry entry, UnitTemplate original, String name, String faction, Set<TemplatePurpose> purposes, boolean keepLevel, boolean keepHealth) {
        var nativeTag = entry.unit().m_128469_("ForgeData").m_128469_("hyw_recruitment_manager:native_settings");
        // A unit with a Level tag takes that value when keepLevel is set, otherwise the original's
        // level or 1. Other units read "level" or "progressionStartLevel" from native settings.
        // The result is clamped to 1..512, so Level 600 gives 512 and a missing setting (0) gives
        // 1.
        int level = Math.max(1, Math.min(512, entry.unit().m_128441_("Level")
                ? (keepLevel ? entry.unit().m_128451_("Level") : (original==null ? 1 : original.level()))
                : nativeTag.m_128451_(keepLevel ? "level" : "progressionStartLevel")));
        // This check runs after level is computed; a Level-tagged unit with no original can only
        // be saved with keepLevel on.
        if (entry.unit().m_128441_("Level") && !keepLevel && original==null) throw new IllegalArgumentException("This native unit has no registered starting definition. Keep current level enabled.");
        // Each call makes a new id from a dash-free random UUID, so saving the same scroll twice
        // yields two distinct templates.
        var id = "hyw_recruitment_manager:scroll_" + UUID.randomUUID().toString().replace("-", "");
        // Birth health ratios stay 1.0 unless keepHealth is set. The unit's birth level is
        // recorded only for Level-tagged units, otherwise 0, and the mount's is 0 when there is no
        // mount.
        return new UnitTemplate(id, name, original==null?entry.identity().category():original.category(), faction, spec(entry.unit(), original==null?null:original.unit(), keepLevel),
                entry.mount()==null?null:spec(entry.mount(), original==null?null:original.mount(), keepLevel),
                original==null?SeatSpec.AUTO:original.seat(), original==null?List.of(new CostOption("Standard", List.of())):original.costs(),
                original==null?0:original.xpCost(), original==null?0:original.timeSeconds(), original==null?entry.identity().rank():original.rank(), null,
                nativeTag.m_128441_("rideable")?nativeTag.m_128471_("rideable"):original!=null&&original.rideable(),
                nativeTag.m_128441_("siegeOperator")?nativeTag.m_128471_("siegeOperator"):original!=null&&original.siegeOperator(),
                id, level, purposes, nativeTag.m_128461_("scrollAppearance"),
                new UnitTemplate.BirthHealth(keepHealth ? healthRatio(entry.unit()) : 1.0, keepHealth&&entry.mount()!=null ? healthRatio(entry.mount()) : 1.0,
                        entry.unit().m_128441_("Level") ? level : 0,
                        entry.mount()==null ? 0 : startingLevel(entry.mount(), keepLevel)));
    }

    /**
     * Applies the same level rule to the mount but with no original, so a Level-tagged mount
     * without keepLevel always starts at 1.
     */
    private static int startingLevel(CompoundTag data, boolean keepLevel) { var native_ = data.m_128469_("ForgeData").m_128469_("hyw_recruitment_manager:native_settings"); return Math.max(1, Math.min(512, data.m_128441_("Level") ? (keepLevel ? data.m_128451_("Level") : 1) : native_.m_128451_(keepLevel ? "level" : "progressionStartLevel"))); }

    /**
     * Starts from original, or EntitySpec.defaults for the saved id, as a JSON tree so saved
     * values can overwrite single fields before it is parsed back into an EntitySpec.
     */
    public static EntitySpec spec(CompoundTag nbt, EntitySpec original, boolean keepLevel) {
        var forge = nbt.m_128469_("ForgeData"); var native_ = forge.m_128469_("hyw_recruitment_manager:native_settings");
        var source = original==null?EntitySpec.defaults(nbt.m_128461_("id")):original; var object = TemplateCodec.GSON.toJsonTree(source).getAsJsonObject();
        object.addProperty("entityType", nbt.m_128461_("id")); object.addProperty("defaultEquipment", false);
        // Each listed native key holding a non-empty string is parsed as JSON and replaces that
        // whole field; malformed JSON throws from JsonParser.
        for (var key : List.of("behavior","mage","abilities","skills","features","skin","progression","sounds","loadouts","randomSpawn")) if (native_.m_128425_(key, 8) && !native_.m_128461_(key).isEmpty()) object.add(key, JsonParser.parseString(native_.m_128461_(key)));
        // aiOverride is written whenever native settings exist at all, reading false when that key
        // is absent.
        if (!native_.m_128456_()) object.addProperty("aiOverride", native_.m_128471_("aiOverride"));
        if (native_.m_128441_("projectileDamage")) object.addProperty("projectileDamage", native_.m_128459_("projectileDamage"));
        if (native_.m_128441_("projectileAmmo")) object.addProperty("projectileAmmo", native_.m_128461_("projectileAmmo"));
        // A missing scale reads 0, so it falls back to 1.0 like any value outside 0.1–8.0.
        double scale = forge.m_128459_("hyw_recruitment_manager:scale"); object.addProperty("scale", scale>=0.1&&scale<=8.0?scale:1.0);
        // Seeding from the original keeps any extra keys, such as saddle or body, that the saved
        // entity does not overwrite.
        var equipment = new LinkedHashMap<String,String>(); if (original!=null) equipment.putAll(original.equipment());
        var saved = forge.m_128469_("hyw_recruitment_manager:appearance_state").m_128469_("equipment"); var hand = nbt.m_128437_("HandItems",10); var armor=nbt.m_128437_("ArmorItems",10);
        // For each slot a saved appearance entry wins; otherwise the slot's index into HandItems
        // or ArmorItems, chosen by slot type, supplies the item.
        for (var slot:EquipmentSlot.values()) { var tag = saved.m_128441_(slot.m_20751_())?saved.m_128469_(slot.m_20751_()):(slot.m_20743_()==EquipmentSlot.Type.HAND?hand:armor).m_128728_(slot.m_20749_()); equipment.put(slot.m_20751_(), ItemStackSelection.encode(ItemStack.m_41712_(tag))); }
        object.add("equipment", TemplateCodec.GSON.toJsonTree(equipment));
        // Enchantments are always reset to an empty object, whatever the original held.
        object.add("enchantments", new JsonObject());
        var attributes = new LinkedHashMap<String,Double>();
        // Only modifiers whose UUID is derived from "HYRM earned levels:" plus the attribute name
        // are folded in, and only with keepLevel. Operation 0 adds and anything else multiplies:
        // base 20 with amount 0.5 under operation 1 gives 30. Every other modifier is dropped.
        for (var raw:nbt.m_128437_("Attributes",10)) { var tag=(CompoundTag)raw; var name=tag.m_128461_("Name"); double base=tag.m_128459_("Base"); var levelModifierId = UUID.nameUUIDFromBytes(("HYRM earned levels:"+name).getBytes(StandardCharsets.UTF_8));
            if (keepLevel) for (var modRaw:tag.m_128437_("Modifiers",10)) { var mod=(CompoundTag)modRaw; if (mod.m_128403_("UUID") && mod.m_128342_("UUID").equals(levelModifierId)) { double amount=mod.m_128459_("Amount"); base = mod.m_128451_("Operation")==0?base+amount:base*(1+amount); } }
            attributes.put(name, base);
        }
        // A Level-tagged unit saved without keepLevel replaces the whole attribute map with the
        // original's, so its earned stats are not copied.
        if (nbt.m_128441_("Level") && !keepLevel && original!=null) attributes = new LinkedHashMap<>(original.attributes());
        object.add("attributes", TemplateCodec.GSON.toJsonTree(attributes));
        // Saddle and body armor are stored outside the hand and armor item lists.
        if (nbt.m_128425_("SaddleItem",10)) equipment.put("saddle", ItemStackSelection.encode(ItemStack.m_41712_(nbt.m_128469_("SaddleItem"))));
        else if (nbt.m_128471_("Saddle")) equipment.put("saddle","minecraft:saddle");
        // With no ArmorItem compound there is no else branch, so a body entry inherited from the
        // original stays.
        if (nbt.m_128425_("ArmorItem",10)) equipment.put("body", ItemStackSelection.encode(ItemStack.m_41712_(nbt.m_128469_("ArmorItem"))));
        // Written again so the saddle and body entries added above are included in the output.
        object.add("equipment", TemplateCodec.GSON.toJsonTree(equipment));
        // Unbreakable flags are replaced only when the native compound exists; otherwise the base
        // spec's value stays.
        if (native_.m_128425_("unbreakableEquipment",10)) {
            var unbreakable = new LinkedHashMap<String,Boolean>(); var nativeMap = native_.m_128469_("unbreakableEquipment");
            for (var key:nativeMap.m_128431_()) unbreakable.put(key, nativeMap.m_128471_(key));
            object.add("unbreakableEquipment", TemplateCodec.GSON.toJsonTree(unbreakable));
        }
        // A missing randomSpawn becomes DEFAULT; an existing one is snapshotted with its currently
        // chosen name, variant and package.
        var random = TemplateCodec.GSON.fromJson(object.get("randomSpawn"), RandomSpawnSpec.class); object.add("randomSpawn", TemplateCodec.GSON.toJsonTree(random==null?RandomSpawnSpec.DEFAULT:random.snapshot(random.chosenName(), random.chosenVariant(), random.chosenPackage())));
        return TemplateCodec.GSON.fromJson(object, EntitySpec.class);
    }

    /**
     * Returns current health divided by rebuilt maximum health. Operation 0 amounts are summed,
     * operation 1 amounts are summed into one (1 + sum) factor, and each operation 2 amount
     * multiplies separately. Base 20, +4, 0.5 and 0.1 give 24 × 1.5 × 1.1 = 39.6, and Health 19.8
     * then gives 0.5. Without a max_health entry the maximum stays 20; if several entries exist,
     * the last one wins.
     */
    public static double healthRatio(CompoundTag nbt) {
        // Rebuild the saved maximum health from its base value and all modifiers.
        double max = 20; for (var raw:nbt.m_128437_("Attributes",10)) { var tag=(CompoundTag)raw; if (!tag.m_128461_("Name").equals("minecraft:generic.max_health")) continue;
            double add=0,multiply=0,levelScale=1; for (var modRaw:tag.m_128437_("Modifiers",10)) { var mod=(CompoundTag)modRaw; switch(mod.m_128451_("Operation")) { case 0 -> add+=mod.m_128459_("Amount"); case 1 -> multiply+=mod.m_128459_("Amount"); case 2 -> levelScale*=1+mod.m_128459_("Amount"); } }
            max = (tag.m_128459_("Base")+add)*(1+multiply)*levelScale;
        }
        // Tag type 99 accepts any numeric Health; a missing, zero or negative health, or a
        // non-finite or non-positive maximum, throws.
        if (!Double.isFinite(max)||max<=0||!nbt.m_128425_("Health",99)||nbt.m_128457_("Health")<=0) throw new IllegalArgumentException("Saved health is invalid.");
        // Health above the maximum clamps to 1, and tiny ratios are floored at 0.000001 so they
        // never reach zero.
        return Math.max(0.000001, Math.min(1, nbt.m_128457_("Health")/max));
    }
}
