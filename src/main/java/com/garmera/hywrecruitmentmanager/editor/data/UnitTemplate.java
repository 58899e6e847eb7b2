/*
 * Defines the saved unit loadout record and validates it in the compact constructor, normalizing
 * ids, text, purposes and nulls before the range checks. Each shorter constructor fills defaults
 * and chains into the canonical one, so every instance passes the same checks, and withPurposes
 * rebuilds through it too. The static factionId and text helpers are shared validators that the
 * recycle-bin entry also calls.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A saved unit loadout. */
public record UnitTemplate(String id, String name, UnitCategory category, String faction,
                           EntitySpec unit, EntitySpec mount, SeatSpec seat,
                           List<CostOption> costs, int xpCost, int timeSeconds,
                           UnitRank rank, NativeSource source, boolean rideable,
                           boolean siegeOperator, String familyId, int level,
                           Set<TemplatePurpose> purposes,
                           /** Optional scroll appearance resource; empty when unset. */
                           String scrollAppearance,
                           /** Starting health ratios for newly spawned units. */
                           BirthHealth birthHealth) {
  /**
   * Both ratios must lie in (0, 1] and both levels in 0 to 512; for example 0.5 is accepted, while
   * 0 or 1.2 is rejected.
   */
  public record BirthHealth(double unit, double mount, int nativeLevel, int mountLevel) {
    /**
     * Sets both levels to 0.
     */
    public BirthHealth(double unit,double mount){ this(unit,mount,0,0); }
    /**
     * Full health for unit and mount, with levels 0; the canonical constructor uses it when
     * birthHealth is null.
     */
    public static final BirthHealth FULL=new BirthHealth(1D,1D);
    public BirthHealth {
      if(!Double.isFinite(unit)||!Double.isFinite(mount)||unit<=0||unit>1||mount<=0||mount>1)
        throw new IllegalArgumentException("Invalid starting health ratio");
      // The level bounds reuse the ratio error message.
      if(nativeLevel<0||nativeLevel>512||mountLevel<0||mountLevel>512)
        throw new IllegalArgumentException("Invalid starting health ratio");
    }
  }
  /**
   * Leaves out birth health and defaults it to FULL.
   */
  public UnitTemplate(String id,String name,UnitCategory category,String faction,EntitySpec unit,
                      EntitySpec mount,SeatSpec seat,List<CostOption> costs,int xpCost,int timeSeconds,
                      UnitRank rank,NativeSource source,boolean rideable,boolean siegeOperator,
                      String familyId,int level,Set<TemplatePurpose> purposes,String scrollAppearance){
    this(id,name,category,faction,unit,mount,seat,costs,xpCost,timeSeconds,rank,source,rideable,
        siegeOperator,familyId,level,purposes,scrollAppearance,BirthHealth.FULL);
  }
  public UnitTemplate {
    // Normalization comes first so every later check sees non-null values.
    birthHealth=birthHealth==null?BirthHealth.FULL:birthHealth;
    scrollAppearance=scrollAppearance==null?"":scrollAppearance;
    // A null appearance becomes the empty "unset" value, and only a non-empty one is checked as a
    // resource.
    if(!scrollAppearance.isEmpty()) scrollAppearance=EntitySpec.resource(scrollAppearance);
    // The 12-argument constructor passes id as familyId, so both go through the same resource
    // check.
    id=EntitySpec.resource(id); name=text(name,96); faction=factionId(faction); familyId=EntitySpec.resource(familyId);
    // Null means every TemplatePurpose. Set.copyOf gives an immutable copy and rejects null
    // elements.
    purposes=purposes==null ? Set.of(TemplatePurpose.values()) : Set.copyOf(purposes);
    if(purposes.isEmpty()) throw new IllegalArgumentException("Select at least one save purpose");
    // A non-null source marks an HYW level override.
    if(source!=null && !purposes.contains(TemplatePurpose.FACTION)) throw new IllegalArgumentException("An HYW level override must retain the Faction purpose; duplicate it for a separate library entry");
    // HYW level overrides may not carry custom skins or random skin/sound pools.
    if(source!=null && (unit.skin().custom() || !unit.randomSpawn().skins().isEmpty() ||
        !unit.randomSpawn().soundPools().isEmpty() || mount!=null && (mount.skin().custom() ||
        !mount.randomSpawn().skins().isEmpty() || !mount.randomSpawn().soundPools().isEmpty())))
      throw new IllegalArgumentException("Custom skins are unavailable for HYW levels");
    // unit must be checked before the siege step below reads its behavior.
    Objects.requireNonNull(category); Objects.requireNonNull(unit); Objects.requireNonNull(seat);
    Objects.requireNonNull(rank);
    // Siege units that are not operators and use default behavior get the default transport.
    if(category==UnitCategory.SIEGE && !siegeOperator && EntityBehavior.DEFAULT.equals(unit.behavior()))
      unit=new EntitySpec(unit.entityType(),unit.defaultEquipment(),unit.equipment(),unit.attributes(),
          unit.scale(),unit.equipmentTier(),unit.aiOverride(),unit.projectileDamage(),
          unit.behavior().withTransport(TransportSpec.DEFAULT),unit.enchantments(),
          unit.unbreakableEquipment(),unit.effects(),unit.projectileAmmo(),unit.mage(),
          unit.abilities(),unit.skills(),unit.features(),unit.randomSpawn(),unit.loadouts(),
          unit.skin(),unit.progression(),unit.sounds());
    // The immutable copy also rejects null elements; between 1 and 8 options are allowed.
    costs=List.copyOf(costs);
    if(costs.isEmpty()||costs.size()>8) throw new IllegalArgumentException("Invalid recruitment settings");
    if(xpCost<0||xpCost>1_000_000) throw new IllegalArgumentException("Invalid recruitment settings");
    // The upper limit of 86,400 seconds is one day.
    if(timeSeconds<0||timeSeconds>86_400) throw new IllegalArgumentException("Invalid recruitment settings");
    // An automatic seat is allowed without a mount.
    if((mount==null)&&!seat.automatic()) throw new IllegalArgumentException("Manual seat requires a mount");
    if(level<1||level>512) throw new IllegalArgumentException("Unit level must be between 1 and 512");
    if(rideable&&category!=UnitCategory.SPECIAL) throw new IllegalArgumentException("Only Special units may be enabled as mounts");
    if(siegeOperator&&category!=UnitCategory.SIEGE) throw new IllegalArgumentException("Siege operator requires the Siege category");
  }
  /**
   * Passes null purposes, which becomes every purpose.
   */
  public UnitTemplate(String id,String name,UnitCategory category,String faction,EntitySpec unit,EntitySpec mount,SeatSpec seat,List<CostOption> costs,int xpCost,int timeSeconds,UnitRank rank,NativeSource source,boolean rideable,boolean siegeOperator,String familyId,int level){
    this(id,name,category,faction,unit,mount,seat,costs,xpCost,timeSeconds,rank,source,rideable,siegeOperator,familyId,level,null);
  }
  /**
   * Passes an empty scroll appearance, meaning unset.
   */
  public UnitTemplate(String id,String name,UnitCategory category,String faction,EntitySpec unit,EntitySpec mount,SeatSpec seat,List<CostOption> costs,int xpCost,int timeSeconds,UnitRank rank,NativeSource source,boolean rideable,boolean siegeOperator,String familyId,int level,Set<TemplatePurpose> purposes){
    this(id,name,category,faction,unit,mount,seat,costs,xpCost,timeSeconds,rank,source,rideable,siegeOperator,familyId,level,purposes,"");
    }
  public UnitTemplate(String id, String name, UnitCategory category, String faction,
                      EntitySpec unit, EntitySpec mount, SeatSpec seat, List<CostOption> costs,
                      int xpCost, int timeSeconds, UnitRank rank, NativeSource source) {
    // Defaults to not rideable, not a siege operator, family equal to id, and level 1.
    this(id,name,category,faction,unit,mount,seat,costs,xpCost,timeSeconds,rank,source,false,false,id,1);
  }
  public boolean usedFor(TemplatePurpose purpose){ return purposes.contains(purpose); }
  /**
   * Keeps every other field. Because the canonical checks run again, null gives all purposes, and
   * dropping FACTION from an override throws.
   */
  public UnitTemplate withPurposes(Set<TemplatePurpose> value){ return new UnitTemplate(id,name,category,faction,unit,mount,seat,costs,xpCost,timeSeconds,rank,source,rideable,siegeOperator,familyId,level,value,scrollAppearance,birthHealth); }
  /**
   * Accepts 1 to 64 characters from lowercase letters, digits, underscore, dot and hyphen, and
   * returns the input unchanged; "north_kingdom" passes, while "North" fails.
   */
  public static String factionId(String id) {
    if (id == null || id.length() > 64 || !id.matches("[a-z0-9_.-]+"))
      throw new IllegalArgumentException("Invalid faction ID");
    return id;
  }
  /**
   * Rejects null, blank, over-length values and any ISO control character, and returns the value
   * untrimmed; names use a max of 96.
   */
  public static String text(String value, int max) {
    if (value == null || value.isBlank() || value.length() > max
        || value.chars().anyMatch(Character::isISOControl))
      throw new IllegalArgumentException("Invalid text");
    return value;
  }
}
