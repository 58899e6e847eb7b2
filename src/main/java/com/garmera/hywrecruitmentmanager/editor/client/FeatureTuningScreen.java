/*
 * Builds the advanced-settings form for one combat feature type, plus sub-pages for bonus effects,
 * temporary attributes, summon entries and combat phases. The outer screen copies a FeatureTuning
 * into a string map and several lists. It shows only the rows that FeatureTuning.fields and
 * FeaturePresentation allow for the type and base result, and each row edits that working state.
 * Sub-pages get an existing entry and callbacks that add, replace or remove it in the parent's
 * list. The save consumer is called only from apply, after entityData is checked and the new
 * tuning is compacted for the type.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.FeaturePresentation;
import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.TagParser;
import net.minecraftforge.registries.ForgeRegistries;

final class FeatureTuningScreen extends EditorFormScreen {
    private final CombatFeaturesSpec.Type type;
    private final Consumer<FeatureTuning> save;
    /**
     * The LinkedHashMap keeps insertion order, so the map handed to FeatureTuning on apply lists
     * keys in the order load put them.
     */
    private final Map<String,String> values=new LinkedHashMap<>();
    /**
     * These are working copies that sub-pages change in place through callbacks such as
     * bonuses::add, and apply wraps them into a new FeatureTuning.
     */
    private ImpactSpec impact;private final List<CombatFeaturesSpec.AuraRule> bonuses=new ArrayList<>();private final List<FeatureTuning.Spawn> spawns=new ArrayList<>();private final List<FeatureTuning.AttributeChange> attributes=new ArrayList<>();
    private final List<CombatFeaturesSpec.Result> results=new ArrayList<>();
    private final List<FeatureTuning.Phase> phases=new ArrayList<>();
    /**
     * Together with presentation(), this value decides which advanced rows and which list sections
     * appear.
     */
    private final CombatFeaturesSpec.Result baseResult;
    /**
     * load runs after type is assigned because it looks up FeatureTuning.fields(type).
     */
    FeatureTuningScreen(Screen p,CombatFeaturesSpec.Type type,FeatureTuning initial,CombatFeaturesSpec.Result baseResult,Consumer<FeatureTuning>save){super(p,type.label+" · Advanced Settings");this.baseResult=baseResult;this.type=type;this.save=save;load(initial);}
    // Lifesteal defaults its attack filter to ALL when the tuning has no explicit value.
    private void load(FeatureTuning t){attributes.clear();attributes.addAll(t.attributes());values.clear();values.putAll(t.values());
        // putIfAbsent only fills keys missing from t.values(), so explicit values win and the rest
        // take t.value(key). For example, a LIFESTEAL tuning without attackFilter gets ALL instead
        // of t.value.
        for(FeatureTuning.Setting f:FeatureTuning.fields(type))values.putIfAbsent(f.key(),type==CombatFeaturesSpec.Type.LIFESTEAL&&f.key().equals("attackFilter")&&!t.values().containsKey("attackFilter")?"ALL":t.value(f.key()));
        // The lists are final and bound into sub-page callbacks, so they are cleared and refilled
        // rather than replaced.
        impact=t.impact();bonuses.clear();bonuses.addAll(t.bonuses());spawns.clear();spawns.addAll(t.spawns());results.clear();results.addAll(t.results());phases.clear();phases.addAll(t.phases());}
    @Override protected String subtitle(){return "Hover for limits. Apply returns these settings to the feature draft.";}
    /**
     * This is the snapshot FeaturePresentation inspects. It carries only deathAtPosition from the
     * string values, defaulting to false, plus the current lists. Changing that flag or any list
     * can therefore change which rows appear after a rebuild.
     */
    private FeatureTuning presentation(){return new FeatureTuning(Map.of("deathAtPosition",values.getOrDefault("deathAtPosition","false")),impact,bonuses,spawns,results,phases,attributes);}
    /**
     * A key counts as visible only if it is a field of this type and advancedField accepts it.
     * reset uses the same test to pick the values it keeps.
     */
    private boolean visible(String key){return FeatureTuning.fields(type).stream().anyMatch(field->field.key().equals(key))&&FeaturePresentation.advancedField(type,key,baseResult,presentation());}
    @Override protected void buildRows(){
        for(FeatureTuning.Setting f:FeatureTuning.fields(type)){
            if(!visible(f.key()))continue;
            var v=values.get(f.key());
            // An empty initial value is shown as the word empty in the tooltip.
            String help=f.label()+". Default: "+(f.initial().isEmpty()?"empty":f.initial())+".";
            if(f.key().equals("color"))help+=" Applies to minecraft:dust. Other simple particles keep their native color.";
            if(f.key().equals("indicatorCount"))help+=" Increase this count for a large area. 0 retains the existing 24-point ring / square or 36-point sphere; maximum 256. Visuals share a 512-particle-per-tick server budget.";
            if(f.key().equals("activationCount"))help+=" Sets the burst size without changing damage or effect radius. 0 hides the burst.";
            if(f.key().equals("particle"))help+=" Choose native parameters and a local preview in Particle Selection.";
            switch(f.kind()){
                // The value is stored as the text true or false, and parseBoolean reads any other
                // stored text, or null, as false.
                case FLAG->toggle(f.label(),Boolean.parseBoolean(v),help,b->values.put(f.key(),""+b));
                // Three animation values get readable labels; anything else shows raw. A click
                // moves to the next choice and wraps: with three choices and v at index 2, (2+1)%3
                // gives index 0. A value not in the list has indexOf -1 and so also goes to index
                // 0. rebuild refreshes the label.
                case CHOICE->action(f.label(),f.key().equals("animation")&&v.equals("BOW_FORWARD")?"Bow / forward grip":f.key().equals("animation")&&v.equals("TRIDENT")?"Player trident":f.key().equals("animation")&&v.equals("DROWNED_TRIDENT")?"Drowned trident":v,help,()->{values.put(f.key(),f.choices().get((f.choices().indexOf(v)+1)%f.choices().size()));rebuild();});
                // The number is kept as typed text and nothing is parsed here. The range shown
                // comes from the setting's min and max.
                case NUMBER->field(f.label(),v,help+" Range: "+f.min()+" to "+f.max()+". Indicator renewal follows the staggered half-second feature update.",s->values.put(f.key(),s));
                case RESOURCE->{
                    // The particle picker returns an id and its arguments, and both keys are
                    // written together so they stay paired.
                    if(f.key().equals("particle"))action(f.label(),v,"Choose a registered particle; parameterized types have editable parameters and a preview.",()->f_96541_.m_91152_(new ParticleSelectionScreen(this,values.get("particle"),values.get("particleArgs"),picked->{values.put("particle",picked.id());values.put("particleArgs",picked.arguments());})));
                    else if(f.key().equals("sound"))selection(f.label(),SoundChoices.label(v),"Choose a registered sound, listen locally and stop it.",()->{try{f_96541_.m_91152_(new SoundSelectionScreen(this,v,Double.parseDouble(values.get("volume")),Double.parseDouble(values.get("pitch")),id->values.put("sound",id)));}catch(NumberFormatException bad){fail(bad);}},()->values.put("sound",""));
                    else field(f.label(),v,help,s->values.put(f.key(),s));
                }
                // entityData gets SNBT guidance, and every other text field gets registry-ID
                // guidance.
                case TEXT-> field(f.label(),v,help+(f.key().equals("entityData")?" Use compound SNBT; identity and owner fields are ignored.":" Registry IDs use namespace:name."),16384,true,s->values.put(f.key(),s));
            }
        }
        // For these six types, each Result gets its own toggle. The rebuild after every change
        // matters because results feeds presentation() and can change which sections show.
        if(java.util.Set.of(CombatFeaturesSpec.Type.COMBO,CombatFeaturesSpec.Type.MARKS,CombatFeaturesSpec.Type.ENERGY,CombatFeaturesSpec.Type.SOULS,CombatFeaturesSpec.Type.DEATH_ABILITY,CombatFeaturesSpec.Type.COUNTER).contains(type))for(CombatFeaturesSpec.Result result:CombatFeaturesSpec.Result.values())toggle("Activation: "+result.name(),results.contains(result),"Select several outcomes for one activation. No selection uses the feature's basic Activation result.",on->{if(on)results.add(result);else results.remove(result);rebuild();});
        // The bonus section shows for these six types, for PHASES only while the phase list is
        // empty, or whenever FeaturePresentation.result reports EFFECT for the base result and
        // current snapshot.
        if(java.util.Set.of(CombatFeaturesSpec.Type.FURY,CombatFeaturesSpec.Type.PACK,CombatFeaturesSpec.Type.TERRITORY,CombatFeaturesSpec.Type.ALLY_BARRIER,CombatFeaturesSpec.Type.LAST_STAND,CombatFeaturesSpec.Type.KILL_STREAK).contains(type)||(type==CombatFeaturesSpec.Type.PHASES&&phases.isEmpty())||FeaturePresentation.result(type,baseResult,presentation(),CombatFeaturesSpec.Result.EFFECT)){
            // A new bonus starts as speed level 1 for 5 seconds on SELF, with a random UUID key.
            // Once 16 bonuses exist the click does nothing. The three-argument BonusPage gets no
            // remove callback, so it shows no delete row.
            action("Add bonus effect","+ Choose effect","An explicit bonus list replaces the feature's standard bonus effects. Each bonus has its own level and duration.",()->{if(bonuses.size()<16)f_96541_.m_91152_(new BonusPage(this,new CombatFeaturesSpec.AuraRule(UUID.randomUUID().toString(),"minecraft:speed",1,5,1,java.util.Set.of(CombatFeaturesSpec.Side.SELF),false),bonuses::add));});
            // j pins the loop index for the lambdas, so replace and remove act on the position the
            // entry had when the rows were built.
            for(int i=0;i<bonuses.size();i++){int j=i;var b=bonuses.get(i);action("Bonus "+(i+1),b.effectId()+" · "+b.level(),"Edit this bonus.",()->f_96541_.m_91152_(new BonusPage(this,b,rule->bonuses.set(j,rule),()->bonuses.remove(j))));}
        }
        // Summon entries show for these three types or when FeaturePresentation.result reports
        // SUMMON.
        if(java.util.Set.of(CombatFeaturesSpec.Type.SUMMONS,CombatFeaturesSpec.Type.DECOY,CombatFeaturesSpec.Type.DEATH_SPLIT).contains(type)||FeaturePresentation.result(type,baseResult,presentation(),CombatFeaturesSpec.Result.SUMMON)){
            // A null remove hides the delete row on a new entry's page, and additions stop at 16
            // entries.
            action("Add summon entry","+ Choose saved unit / mob","An explicit list replaces the basic summon choice. Every entry has a separate count, chance, delay, interval and lifetime.",()->{if(spawns.size()<16)f_96541_.m_91152_(new SpawnPage(this,FeatureTuning.Spawn.defaults(),spawns::add,null));});
            // The subtitle summarizes the count and chance. Edits and deletion go through the
            // captured index j.
            for(int i=0;i<spawns.size();i++){int j=i;var s=spawns.get(i);action("Summon "+(i+1),SummonUnitPickerScreen.label(s.mobId()),s.count()+" mobs · "+s.chance()+"%",()->f_96541_.m_91152_(new SpawnPage(this,s,v->spawns.set(j,v),()->spawns.remove(j))));}
        }
        // This section appears only when the type supports temporary attributes. reset keeps this
        // list untouched for the other types.
        if(FeaturePresentation.temporaryAttributes(type)){
            // A new change defaults to attack damage, amount 1, operation 0 (Addition), 5 seconds,
            // SELF, and additions stop at 16 entries.
            action("Add temporary attribute","+ Choose attribute","Applied on activation, with its own amount, operation, duration and recipients. Existing attributes are restored when the bonus expires.",()->{if(attributes.size()<16)f_96541_.m_91152_(new AttributePage(this,new FeatureTuning.AttributeChange("minecraft:generic.attack_damage",1,0,5,java.util.Set.of(CombatFeaturesSpec.Side.SELF)),attributes::add,null));});
            for(int i=0;i<attributes.size();i++){int j=i;var a=attributes.get(i);action("Attribute "+(i+1),a.attribute(),"Edit amount, operation, duration and recipients.",()->f_96541_.m_91152_(new AttributePage(this,a,v->attributes.set(j,v),()->attributes.remove(j))));}
        }
        if(type==CombatFeaturesSpec.Type.PHASES){
            // A new phase starts at a 30 percent threshold with no bonuses, and additions stop at
            // 16 phases.
            action("Add combat phase","+ Health threshold","Each phase runs once when its own health threshold is crossed. Add its bonus effects independently.",()->{if(phases.size()<16)f_96541_.m_91152_(new PhasePage(this,new FeatureTuning.Phase(30,List.of()),phases::add,null));});
            // The label shows the threshold and how many bonus effects the phase holds.
            for(int i=0;i<phases.size();i++){int j=i;var p=phases.get(i);action("Phase "+(i+1),p.healthPercent()+"% · "+p.bonuses().size()+" effects","Edit this phase.",()->f_96541_.m_91152_(new PhasePage(this,p,v->phases.set(j,v),()->phases.remove(j))));}
        }
    }
    /**
     * A non-blank entityData is first passed through TagParser.m_129359_, so text it rejects
     * throws before save runs. Any exception, including one from compact, leaves the screen open
     * with its message. A null message falls back to a generic text.
     */
    @Override protected void apply(){try{if(!values.getOrDefault("entityData","").isBlank())net.minecraft.nbt.TagParser.m_129359_(values.get("entityData"));save.accept(new FeatureTuning(values,impact,bonuses,spawns,results,phases,attributes).compact(type));m_7379_();}catch(Exception e){message=Objects.toString(e.getMessage(),"Invalid feature settings");error=true;}}
    // Values of fields hidden on this page survive a reset.
    @Override protected void reset(){LinkedHashMap<String,String>preserved=new LinkedHashMap<>();values.forEach((key,value)->{if(!visible(key))preserved.put(key,value);});load(new FeatureTuning(preserved,impact,List.of(),List.of(),List.of(),List.of(),FeaturePresentation.temporaryAttributes(type)?List.of():attributes));}
    /**
     * This page edits one AuraRule as text fields, a flag and a side set. The original key is
     * carried through unchanged, so a saved edit keeps the rule's identity. The three-argument
     * constructor passes a null remove.
     */
    private static final class BonusPage extends EditorFormScreen{private final String key;private final Consumer<CombatFeaturesSpec.AuraRule>save;private final Runnable remove;private final java.util.Set<CombatFeaturesSpec.Side>sides=EnumSet.noneOf(CombatFeaturesSpec.Side.class);private String effect,level,duration;private boolean infinite;BonusPage(Screen p,CombatFeaturesSpec.AuraRule b,Consumer<CombatFeaturesSpec.AuraRule>save){this(p,b,save,null);}BonusPage(Screen p,CombatFeaturesSpec.AuraRule b,Consumer<CombatFeaturesSpec.AuraRule>save,Runnable remove){super(p,"Bonus Effect");key=b.key();sides.addAll(b.sides());infinite=b.infinite();effect=b.effectId();level=""+b.level();duration=""+b.durationSeconds();this.save=save;this.remove=remove;}
        /**
         * Sides come from every Side value, one toggle each. Delete runs the parent's remove, then
         * m_7379_, without calling save.
         */
        @Override protected void buildRows(){action("Effect",effect,"Applied to this feature's recipient.",()->f_96541_.m_91152_(new ListPickerScreen(this,"Choose Bonus Effect",CombatFeaturesScreen.effects(),v->effect=v)));field("Level",level,"1 to 255.",v->level=v);toggle("Infinite duration",infinite,"The effect persists until removed or the recipient dies.",v->infinite=v);field("Duration (seconds)",duration,"0.05 to 86400; ignored with Infinite duration.",v->duration=v);for(CombatFeaturesSpec.Side side:CombatFeaturesSpec.Side.values())toggle("Affect "+side.name().toLowerCase(Locale.ROOT),sides.contains(side),"Recipient selection for effect outcomes; harmful effects never apply to allies.",v->{if(v)sides.add(side);else sides.remove(side);});if(remove!=null)action("Delete bonus","Remove","Remove this bonus.",()->{remove.run();m_7379_();});}
        /**
         * Level is parsed as an int and duration as a double. Bad text throws
         * NumberFormatException, a RuntimeException, which goes to fail and keeps the page open
         * with nothing saved.
         */
        @Override protected void apply(){try{save.accept(new CombatFeaturesSpec.AuraRule(key,effect,Integer.parseInt(level),Double.parseDouble(duration),1,sides,false,infinite));m_7379_();}catch(RuntimeException e){fail(e);}}
        /**
         * Reset restores the speed defaults and SELF only, but keeps key, so the edited rule keeps
         * its identity.
         */
        @Override protected void reset(){effect="minecraft:speed";level="1";duration="5";infinite=false;sides.clear();sides.add(CombatFeaturesSpec.Side.SELF);}}
    /**
     * This page edits one temporary attribute change. Amount and duration stay text until apply,
     * and the sides are copied into a fresh EnumSet.
     */
    private static final class AttributePage extends EditorFormScreen{private String id,amount,duration;private int operation;private final java.util.Set<CombatFeaturesSpec.Side>sides=EnumSet.noneOf(CombatFeaturesSpec.Side.class);private final Consumer<FeatureTuning.AttributeChange>save;private final Runnable remove;AttributePage(Screen p,FeatureTuning.AttributeChange a,Consumer<FeatureTuning.AttributeChange>save,Runnable remove){super(p,"Temporary Attribute");this.save=save;this.remove=remove;id=a.attribute();amount=""+a.amount();duration=""+a.duration();operation=a.operation();sides.addAll(a.sides());}
        /**
         * The picker lists every registered attribute key, sorted by key. Operation is an index 0
         * to 2 into Addition, Multiply base and Multiply total, and a click cycles it with
         * (operation+1)%3.
         */
        @Override protected void buildRows(){action("Attribute",id,"Only attributes present on the recipient can change.",()->f_96541_.m_91152_(new ListPickerScreen(this,"Choose Attribute",ForgeRegistries.ATTRIBUTES.getKeys().stream().sorted().map(k->new ListPickerScreen.Choice(k.toString(),k.toString())).toList(),v->id=v)));field("Amount",amount,"Addition uses units; multiplication uses fractions (0.2 = +20%).",v->amount=v);action("Operation",List.of("Addition","Multiply base","Multiply total").get(operation),"Temporary modifier; does not overwrite the base value.",()->{operation=(operation+1)%3;rebuild();});field("Duration (seconds)",duration,"0.05 to 86400.",v->duration=v);for(CombatFeaturesSpec.Side side:CombatFeaturesSpec.Side.values())toggle("Affect "+side.name().toLowerCase(Locale.ROOT),sides.contains(side),"Only selected recipients inside this feature's area.",v->{if(v)sides.add(side);else sides.remove(side);});if(remove!=null)action("Delete","Remove bonus","Remove this entry.",()->{remove.run();m_7379_();});}
        /**
         * Amount and duration are parsed here, and bad numbers go to fail.
         */
        @Override protected void apply(){try{save.accept(new FeatureTuning.AttributeChange(id,Double.parseDouble(amount),operation,Double.parseDouble(duration),sides));m_7379_();}catch(RuntimeException e){fail(e);}}
        /**
         * Reset matches the parent's default for a new change: attack damage, 1, operation 0, 5
         * seconds, SELF.
         */
        @Override protected void reset(){id="minecraft:generic.attack_damage";amount="1";duration="5";operation=0;sides.clear();sides.add(CombatFeaturesSpec.Side.SELF);}}
    /**
     * This page edits one summon entry. Every numeric setting is kept as text until apply.
     */
    private static final class SpawnPage extends EditorFormScreen{private String mob,count,chance,delay,interval,lifetime;private boolean infinite;private final Consumer<FeatureTuning.Spawn>save;private final Runnable remove;SpawnPage(Screen p,FeatureTuning.Spawn s,Consumer<FeatureTuning.Spawn>save,Runnable remove){super(p,"Feature Summon Entry");this.save=save;this.remove=remove;mob=s.mobId();count=""+s.count();chance=""+s.chance();delay=""+s.delaySeconds();interval=""+s.intervalSeconds();lifetime=""+s.lifetimeSeconds();infinite=s.infinite();}
        @Override protected void buildRows(){action("Summoned unit",SummonUnitPickerScreen.label(mob),"Choose a saved summon unit or registered mob.",()->f_96541_.m_91152_(new SummonUnitPickerScreen(this,v->mob=v)));field("Count",count,"1 to 64 mobs.",v->count=v);field("Chance (%)",chance,"0 to 100 per entry, once per activation.",v->chance=v);field("Initial delay (seconds)",delay,"0 to 300.",v->delay=v);field("Spawn interval (seconds)",interval,"0.05 to 86400 between consecutive children.",v->interval=v);toggle("Infinite lifetime",infinite,"Children still inherit army ownership and supply rules.",v->infinite=v);field("Lifetime (seconds)",lifetime,"0.05 to 86400; ignored with Infinite lifetime.",v->lifetime=v);if(remove!=null)action("Delete entry","Remove","Remove this summon entry.",()->{remove.run();m_7379_();});}
        /**
         * Count is parsed as an int and the other numbers as doubles. Text with a decimal point in
         * Count therefore fails instead of being truncated.
         */
        @Override protected void apply(){try{save.accept(new FeatureTuning.Spawn(mob,Integer.parseInt(count),Double.parseDouble(chance),Double.parseDouble(delay),Double.parseDouble(interval),Double.parseDouble(lifetime),infinite));m_7379_();}catch(RuntimeException e){fail(e);}}
        /**
         * Reset gives one zombie with a 100 percent chance, no delay, a 0.05-second interval and
         * infinite lifetime. The 30-second lifetime applies only when infinite is turned off.
         */
        @Override protected void reset(){mob="minecraft:zombie";count="1";chance="100";delay="0";interval="0.05";lifetime="30";infinite=true;}}
    /**
     * The page works on its own copy of the phase's bonuses. The parent's phase list changes only
     * when apply or delete runs.
     */
    private static final class PhasePage extends EditorFormScreen{private String health;private final List<CombatFeaturesSpec.AuraRule>bonuses=new ArrayList<>();private final Consumer<FeatureTuning.Phase>save;private final Runnable remove;PhasePage(Screen p,FeatureTuning.Phase phase,Consumer<FeatureTuning.Phase>save,Runnable remove){super(p,"Combat Phase Settings");health=""+phase.healthPercent();bonuses.addAll(phase.bonuses());this.save=save;this.remove=remove;}
        /**
         * Phase bonuses use BonusPage as the outer screen does, but the callbacks act on this
         * page's local list, and additions stop at 16 entries.
         */
        @Override protected void buildRows(){field("Activate below health (%)",health,"0 to 100. This phase activates once.",v->health=v);action("Add phase bonus","+ Choose effect","Up to 16 independent effects.",()->{if(bonuses.size()<16)f_96541_.m_91152_(new BonusPage(this,new CombatFeaturesSpec.AuraRule(UUID.randomUUID().toString(),"minecraft:speed",1,5,1,java.util.Set.of(CombatFeaturesSpec.Side.SELF),false),bonuses::add));});for(int i=0;i<bonuses.size();i++){int j=i;CombatFeaturesSpec.AuraRule b=bonuses.get(i);action("Bonus "+(i+1),b.effectId(),"Edit effect level and duration.",()->f_96541_.m_91152_(new BonusPage(this,b,v->bonuses.set(j,v),()->bonuses.remove(j))));}if(remove!=null)action("Delete phase","Remove","Remove this phase.",()->{remove.run();m_7379_();});}
        /**
         * Health is parsed as a double, and the local bonuses list goes into the saved Phase.
         */
        @Override protected void apply(){try{save.accept(new FeatureTuning.Phase(Double.parseDouble(health),bonuses));m_7379_();}catch(RuntimeException e){fail(e);}}
        /**
         * Reset clears the local bonuses and sets the threshold back to 30; the parent is not
         * touched until apply.
         */
        @Override protected void reset(){health="30";bonuses.clear();}}
}
