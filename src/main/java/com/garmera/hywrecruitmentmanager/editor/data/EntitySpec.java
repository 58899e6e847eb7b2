/*
 * Holds one entity's full editor configuration as an immutable record and checks it on
 * construction. The canonical constructor replaces null sub-specs with their DEFAULT values. It
 * rejects custom or random skins and sounds for types where SkinSpec.blockedType is true, copies
 * every collection, and range-checks the numbers. Each shorter constructor fills its missing
 * trailing components with defaults and delegates down the chain, so every instance passes the
 * same checks. The with* methods rebuild through that constructor as well, so any changed
 * component is validated again.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record EntitySpec(String entityType,boolean defaultEquipment,Map<String,String> equipment,
        Map<String,Double> attributes,double scale,int equipmentTier,boolean aiOverride,
        double projectileDamage,EntityBehavior behavior,Map<String,Map<String,Integer>> enchantments,
        Map<String,Boolean> unbreakableEquipment,List<SpawnEffect> effects,String projectileAmmo,
        MageSpec mage,AbilitySpec abilities,SkillSpec skills,CombatFeaturesSpec features,
        RandomSpawnSpec randomSpawn,LoadoutSpec loadouts,SkinSpec skin,
        LevelProgressionSpec progression,SoundOverridesSpec sounds){
    /**
     * Allowed keys for the equipment, enchantments and unbreakableEquipment maps; the constructor
     * rejects any other key.
     */
    public static final Set<String> SLOTS=Set.of("mainhand","offhand","head","chest","legs","feet","saddle","body");
    /**
     * Leaves sounds out and passes SoundOverridesSpec.DEFAULT to the canonical constructor.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo,MageSpec mage,AbilitySpec abilities,SkillSpec skills,
            CombatFeaturesSpec features,RandomSpawnSpec randomSpawn,LoadoutSpec loadouts,SkinSpec skin,
            LevelProgressionSpec progression){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,skills,features,
                randomSpawn,loadouts,skin,progression,SoundOverridesSpec.DEFAULT);
    }
    /**
     * Rebinds its parameters to normalised values, runs every check, and assigns the fields only
     * at the end. Any failed check throws before a field is set.
     */
    public EntitySpec(String entityType,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int equipmentTier,boolean aiOverride,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo,MageSpec mage,AbilitySpec abilities,SkillSpec skills,
            CombatFeaturesSpec features,RandomSpawnSpec randomSpawn,LoadoutSpec loadouts,SkinSpec skin,
            LevelProgressionSpec progression,SoundOverridesSpec sounds){
        // The null replacement must come before the custom() call on the next line, which would
        // otherwise throw a NullPointerException.
        sounds=sounds==null?SoundOverridesSpec.DEFAULT:sounds;
        if(sounds.custom()&&SkinSpec.blockedType(entityType))throw new IllegalArgumentException("Custom sounds are unavailable for HYW units");
        progression=progression==null?LevelProgressionSpec.DEFAULT:progression;
        skin=skin==null?SkinSpec.DEFAULT:skin;
        if(skin.custom()&&SkinSpec.blockedType(entityType))throw new IllegalArgumentException("Custom skins are unavailable for HYW units");
        mage=mage==null?MageSpec.DEFAULT:mage;
        abilities=abilities==null?AbilitySpec.DEFAULT:abilities;
        skills=skills==null?SkillSpec.DEFAULT:skills;
        features=features==null?CombatFeaturesSpec.DEFAULT:features;
        randomSpawn=randomSpawn==null?RandomSpawnSpec.DEFAULT:randomSpawn;
        // For a blocked type, a non-empty skin or sound pool is rejected even when the matching
        // enabled flag is off, and an enabled flag is rejected even with empty pools.
        if(SkinSpec.blockedType(entityType)&&(!randomSpawn.skins().isEmpty()||!randomSpawn.soundPools().isEmpty()||randomSpawn.skinsEnabled()||randomSpawn.soundsEnabled()))
            throw new IllegalArgumentException("Random skins and sounds are unavailable for HYW units");
        loadouts=loadouts==null?LoadoutSpec.DEFAULT:loadouts;
        // The stored type is the input unchanged once it passes. An id without a colon, such as
        // "zombie", is rejected whatever ResourceLocation.m_135820_ returns.
        entityType=resource(entityType);
        // A null ammo becomes "", and an empty ammo value skips item validation.
        projectileAmmo=projectileAmmo==null?"":projectileAmmo;
        if(!projectileAmmo.isEmpty())ItemStackSelection.validate(projectileAmmo);
        // The list is limited to 64 entries, each with a different effect(). For example, two
        // entries sharing one effect give a distinct count of 1 against a size of 2, so the
        // constructor throws.
        effects=effects==null?List.of():List.copyOf(effects);
        if(effects.size()>64||effects.stream().map(SpawnEffect::effect).distinct().count()!=effects.size())
            throw new IllegalArgumentException("Select at most 64 different spawn effects");
        // Unlike the other sub-specs, behavior has no default here, so a null value throws a
        // NullPointerException.
        Objects.requireNonNull(behavior);
        // Equipment is not null-defaulted, and Map.copyOf throws on a null map, key or value.
        equipment=Map.copyOf(equipment);
        // A value of -1 on a natively defaulted attribute means "use the default", so it is not stored
        var nativeAttributes=new java.util.LinkedHashMap<>(attributes);
        // For example, {"minecraft:generic.attack_speed": -1.0, "minecraft:generic.armor": -1.0}
        // keeps only the armor entry, because only the three ids in nativeDefaultAttribute are
        // filtered.
        nativeAttributes.entrySet().removeIf(entry->nativeDefaultAttribute(entry.getKey())&&Double.valueOf(-1).equals(entry.getValue()));
        attributes=Map.copyOf(nativeAttributes);
        // Filled in the loop below. Inner maps are validated and copied, and empty ones are left
        // out, so {"head": {}} stores nothing for head.
        var copiedEnchantments=new java.util.LinkedHashMap<String,Map<String,Integer>>();
        if(enchantments!=null)enchantments.forEach((slot,values)->{
            // Each slot must be in SLOTS and carry at most 64 enchantment ids.
            if(!SLOTS.contains(slot)||values.size()>64) throw new IllegalArgumentException("Invalid equipment enchantments");
            values.forEach((id,level)->{
                // The return value is discarded; the call exists only to throw on an invalid
                // enchantment id.
                resource(id);
                if(level==null||level<1||level>255) throw new IllegalArgumentException("Enchantment level must be 1–255");
            });
            if(!values.isEmpty()) copiedEnchantments.put(slot,Map.copyOf(values));
        });
        enchantments=Map.copyOf(copiedEnchantments);
        // A null map becomes empty, which unbreakable() then reads as "every slot unbreakable".
        unbreakableEquipment=unbreakableEquipment==null?Map.of():Map.copyOf(unbreakableEquipment);
        if(!SLOTS.containsAll(unbreakableEquipment.keySet()))throw new IllegalArgumentException("Invalid equipment durability slot");
        // The bounds are scale 0.1–8, equipmentTier 0–64 and projectileDamage from -1 to
        // 1,000,000, where -1 is what the short constructor passes. NaN and infinities fail the
        // isFinite checks. The 256-attribute limit is counted after the -1 entries are removed.
        if(!SLOTS.containsAll(equipment.keySet())||attributes.size()>256||!Double.isFinite(scale)||scale<.1||scale>8
                ||equipmentTier<0||equipmentTier>64||!Double.isFinite(projectileDamage)||projectileDamage<-1||projectileDamage>1_000_000)
            throw new IllegalArgumentException("Invalid entity settings");
        // Item strings are validated only after every key has been confirmed as a known slot.
        equipment.values().forEach(ItemStackSelection::validate);
        // Runs on the filtered map, so dropped -1 defaults are not checked. Every remaining id
        // must be a namespaced identifier and every value finite.
        attributes.forEach((id,value)->{resource(id);if(!Double.isFinite(value))throw new IllegalArgumentException("Invalid attribute value");});
        // An explicit canonical constructor must assign every component field itself; these
        // assignments store the normalised locals, not the raw arguments.
        this.entityType=entityType;this.defaultEquipment=defaultEquipment;this.equipment=equipment;this.attributes=attributes;
        this.scale=scale;this.equipmentTier=equipmentTier;this.aiOverride=aiOverride;this.projectileDamage=projectileDamage;
        this.behavior=behavior;this.enchantments=enchantments;this.unbreakableEquipment=unbreakableEquipment;
        this.effects=effects;this.projectileAmmo=projectileAmmo;this.mage=mage;this.abilities=abilities;this.skills=skills;this.features=features;this.randomSpawn=randomSpawn;this.loadouts=loadouts;this.skin=skin;this.progression=progression;this.sounds=sounds;
    }
    /**
     * Adds LevelProgressionSpec.DEFAULT and continues down the delegation chain.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo,MageSpec mage,AbilitySpec abilities,SkillSpec skills,
            CombatFeaturesSpec features,RandomSpawnSpec randomSpawn,LoadoutSpec loadouts,SkinSpec skin){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,skills,features,
                randomSpawn,loadouts,skin,LevelProgressionSpec.DEFAULT);
    }
    /**
     * Adds SkinSpec.DEFAULT and continues down the delegation chain.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo,MageSpec mage,AbilitySpec abilities,SkillSpec skills,
            CombatFeaturesSpec features,RandomSpawnSpec randomSpawn,LoadoutSpec loadouts){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,skills,features,
                randomSpawn,loadouts,SkinSpec.DEFAULT);
    }
    /**
     * Supplies three defaults at once: combat features, random spawn and loadouts.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo,MageSpec mage,AbilitySpec abilities,SkillSpec skills){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,skills,
                CombatFeaturesSpec.DEFAULT,RandomSpawnSpec.DEFAULT,LoadoutSpec.DEFAULT);
    }
    /**
     * Defaults both abilities and skills.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo,MageSpec mage){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,projectileAmmo,mage,AbilitySpec.DEFAULT,SkillSpec.DEFAULT);
    }
    /**
     * Defaults the mage component.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,
            List<SpawnEffect> effects,String projectileAmmo){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,projectileAmmo,MageSpec.DEFAULT);
    }
    /**
     * Uses no projectile ammo, which the canonical constructor stores as "".
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment,List<SpawnEffect> effects){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,
                enchantments,unbreakableEquipment,effects,"");
    }
    /**
     * Uses no spawn effects.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,
            Map<String,Map<String,Integer>> enchantments,Map<String,Boolean> unbreakableEquipment){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,enchantments,unbreakableEquipment,List.of());
    }
    /**
     * Uses an empty unbreakable map, which makes every slot report unbreakable.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior,Map<String,Map<String,Integer>> enchantments){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,enchantments,Map.of());
    }
    /**
     * Uses no enchantments.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage,EntityBehavior behavior){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,behavior,Map.of());
    }
    /**
     * Uses EntityBehavior.DEFAULT, the one default for behavior, since the canonical constructor
     * accepts no null there.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier,boolean overrideAi,double projectileDamage){
        this(type,defaultEquipment,equipment,attributes,scale,tier,overrideAi,projectileDamage,EntityBehavior.DEFAULT);
    }
    /**
     * Turns aiOverride off and sets projectileDamage to -1, the lower bound accepted by the range
     * check.
     */
    public EntitySpec(String type,boolean defaultEquipment,Map<String,String> equipment,Map<String,Double> attributes,
            double scale,int tier){
        this(type,defaultEquipment,equipment,attributes,scale,tier,false,-1);
    }
    /**
     * Copies every component except sounds. Going through the canonical constructor means a custom
     * sound set on a blocked type throws here.
     */
    public EntitySpec withSounds(SoundOverridesSpec updated){
        return new EntitySpec(entityType,defaultEquipment,equipment,attributes,scale,equipmentTier,aiOverride,
                projectileDamage,behavior,enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,
                skills,features,randomSpawn,loadouts,skin,progression,updated);
    }
    /**
     * Replaces only progression; a null argument becomes LevelProgressionSpec.DEFAULT.
     */
    public EntitySpec withProgression(LevelProgressionSpec updated){
        return new EntitySpec(entityType,defaultEquipment,equipment,attributes,scale,equipmentTier,aiOverride,
                projectileDamage,behavior,enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,
                skills,features,randomSpawn,loadouts,skin,updated,sounds);
    }
    /**
     * Replaces only the skin; a custom skin on a blocked type is rejected by the rebuilt instance.
     */
    public EntitySpec withSkin(SkinSpec updated){
        return new EntitySpec(entityType,defaultEquipment,equipment,attributes,scale,equipmentTier,aiOverride,
                projectileDamage,behavior,enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,
                skills,features,randomSpawn,loadouts,updated,progression,sounds);
    }
    /**
     * Replaces only the combat features; a null argument becomes CombatFeaturesSpec.DEFAULT.
     */
    public EntitySpec withFeatures(CombatFeaturesSpec updated){
        return new EntitySpec(entityType,defaultEquipment,equipment,attributes,scale,equipmentTier,aiOverride,
                projectileDamage,behavior,enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,
                skills,updated,randomSpawn,loadouts,skin,progression,sounds);
    }
    /**
     * Replaces only the random-spawn settings, which are checked again against the blocked-type
     * rule.
     */
    public EntitySpec withRandomSpawn(RandomSpawnSpec updated){
        return new EntitySpec(entityType,defaultEquipment,equipment,attributes,scale,equipmentTier,aiOverride,
                projectileDamage,behavior,enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,
                skills,features,updated,loadouts,skin,progression,sounds);
    }
    /**
     * Replaces only the loadouts; a null argument becomes LoadoutSpec.DEFAULT.
     */
    public EntitySpec withLoadouts(LoadoutSpec updated){
        return new EntitySpec(entityType,defaultEquipment,equipment,attributes,scale,equipmentTier,aiOverride,
                projectileDamage,behavior,enchantments,unbreakableEquipment,effects,projectileAmmo,mage,abilities,
                skills,features,randomSpawn,updated,skin,progression,sounds);
    }
    /**
     * A slot without an entry counts as unbreakable. Only an explicit false makes it breakable, so
     * {"head": false} affects head alone.
     */
    public boolean unbreakable(String slot){return unbreakableEquipment.getOrDefault(slot,true);}
    /**
     * Produces default equipment, no overrides, scale 1 and tier 0. Through the constructor chain
     * it also gets aiOverride false, projectileDamage -1 and DEFAULT for every sub-spec; type must
     * still pass resource().
     */
    public static EntitySpec defaults(String type){return new EntitySpec(type,true,Map.of(),Map.of(),1,0);}
    /**
     * The only attribute ids whose -1 value the constructor drops instead of storing.
     */
    public static boolean nativeDefaultAttribute(String id){return id.equals("minecraft:generic.attack_speed")
            ||id.equals("hyw_recruitment_manager:attack_reach")||id.equals("hyw_recruitment_manager:draw_speed");}
    /**
     * Returns the id unchanged when it passes, so callers can validate and assign in one step. It
     * throws for null, for more than 160 characters, for a null result from
     * ResourceLocation.m_135820_, or for no colon.
     */
    public static String resource(String id){
        if(id==null||id.length()>160||ResourceLocation.m_135820_(id)==null||!id.contains(":"))
            throw new IllegalArgumentException("Invalid registry identifier");return id;
    }
}
