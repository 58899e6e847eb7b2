/*
 * Edits an ImpactSpec draft made of top-level firing options plus an ordered list of impact
 * results. Child screens write back into this draft: HeldItemThrowScreen through a callback that
 * replaces heldItem, the result picker by appending a default result, and ResultScreen by adding
 * or replacing an entry in owner.results. apply packs the draft into a new ImpactSpec for the save
 * callback. depth counts nesting: at 3 or more, SECONDARY_PROJECTILES is left out of the picker,
 * and the value is also handed on to ImpactTuningScreen.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.abilities.ProjectileCatalog;
import com.garmera.hywrecruitmentmanager.editor.data.BowGrip;
import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactCueSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactTuning;
import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;
import com.garmera.hywrecruitmentmanager.editor.data.TridentPoseStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ImpactEditorScreen extends EditorFormScreen {
    private final Consumer<ImpactSpec> save;
    private ImpactSpec.Trigger trigger;
    private BowGrip bowGrip;
    private HeldItemThrowSpec heldItem;
    private boolean every;
    private boolean preserve, bow, trident;
    private TridentPoseStyle tridentStyle;
    /**
     * Child screens change this list in place. Row numbers and ResultScreen indexes both follow
     * its order.
     */
    private final List<ImpactSpec.Result> results = new ArrayList<>();
    /**
     * Nesting level of this editor. The public constructor always starts at 0.
     */
    private final int depth;
    public ImpactEditorScreen(Screen parent, ImpactSpec initial, Consumer<ImpactSpec> save) {
        this(parent, initial, save, 0);
    }
    ImpactEditorScreen(Screen parent, ImpactSpec initial, Consumer<ImpactSpec> save, int depth) {
        super(parent, "Projectile Impact Results");
        this.save=save; trigger=initial.trigger(); bowGrip=initial.bowGrip();
        every=initial.everyPiercedTarget(); preserve=initial.preserveNativeDamage(); bow=initial.bowPose();
        trident=initial.tridentPose(); tridentStyle=initial.tridentStyle();
        // Copies the entries into this screen's own list, so adding or removing rows here does not
        // change initial.results().
        results.addAll(initial.results());
        this.depth=depth; heldItem=initial.heldItem();
    }
    @Override protected void buildRows() {
        action("Projectile source", heldItem.style().label(),
                "Use the selected projectile type or throw the current main-hand/offhand item like an arrow, trident or snowball.",
                () -> f_96541_.m_91152_(new HeldItemThrowScreen(this, heldItem, v -> heldItem=v)));
        action("Impact trigger", trigger.name(), "Apply on block, living entity, or both types of impact.", () -> {
            // The cycle uses mod 3, so the ordinal goes 0, 1, 2 and then back to 0.
            trigger = ImpactSpec.Trigger.values()[(trigger.ordinal()+1)%3]; rebuild(); });
        toggle("Every pierced target", every, "Off applies results once per projectile. On applies once per distinct pierced target; repeated contact never duplicates results.", v -> every=v);
        toggle("Keep native impact", preserve, "Keep the projectile's own hit damage and behavior. Off consumes the projectile and uses only configured results.", v -> preserve=v);
        action("Firing arm pose", trident ? "Trident" : bow ? "Bow" : "Off",
                "Visual pose on supported humanoids when firing. No held item is required.", () -> {
            // Cycles Off → Bow → Trident → Off. Trident is checked first and clears bow, so at
            // most one of the two flags is true after any click.
            if (trident) { trident=false; bow=false; }
            else if (bow) { bow=false; trident=true; }
            else bow=true; rebuild(); });
        // The trident-style row appears only in the trident pose and the bow-grip row only in the
        // bow pose. The hidden value is still saved.
        if (trident) action("Trident style", tridentStyle.label(), "Choose a player or drowned throwing stance.", () -> {
            tridentStyle = tridentStyle == TridentPoseStyle.PLAYER ? TridentPoseStyle.DROWNED : TridentPoseStyle.PLAYER; rebuild(); });
        if (bow) action("Bow weapon direction", bowGrip.label(), "Normal grip or forward-pointing weapon during this firing pose.", () -> {
            bowGrip = bowGrip==BowGrip.NORMAL ? BowGrip.FORWARD : BowGrip.NORMAL; rebuild();});
        action("Add impact result", "Choose one of 27 results", "Combine separate results with individual chance and settings.", () -> {
            // With 32 results already present, the click only sets the error message and returns,
            // and the picker never opens.
            if (results.size()>=32) { message="Maximum 32 impact results."; error=true; return; }
            f_96541_.m_91152_(new ListPickerScreen(this, "Impact Result",
                    Arrays.stream(ImpactSpec.Type.values())
                            .filter(t -> depth < 3 || t != ImpactSpec.Type.SECONDARY_PROJECTILES)
                            .map(t -> new ListPickerScreen.Choice(t.name(),t.label())).toList(),
                    id -> results.add(ImpactSpec.Result.defaults(ImpactSpec.Type.valueOf(id))))); });
        for (int i=0;i<results.size();i++) {
            // index is copied into a final local so the lambda can pass it, letting ResultScreen
            // replace that exact slot on apply.
            final int index=i; var r=results.get(i);
            action((i+1)+". "+r.type().label(), r.enabled() ? "On / settings" : "Off / settings", "Open this result's own settings.", () -> f_96541_.m_91152_(new ResultScreen(this,index,r)));
        }
    }
    @Override protected void apply() {
        // Any RuntimeException from the ImpactSpec constructor goes to fail, and m_7379_ is
        // skipped.
        try { save.accept(new ImpactSpec(trigger,every,preserve,bow,results,trident,tridentStyle,bowGrip,heldItem)); m_7379_(); }
        catch (RuntimeException e) { fail(e); }
    }
    @Override protected void reset() {
        // Resets both the draft options and the result list. The save callback only runs on apply.
        trigger=ImpactSpec.Trigger.BOTH; every=false; preserve=true; bow=false; trident=false; bowGrip=BowGrip.NORMAL; tridentStyle=TridentPoseStyle.PLAYER; heldItem=HeldItemThrowSpec.DEFAULT; results.clear();
    }

    /**
     * Edits one ImpactSpec.Result, holding its numbers as text. apply writes the result into
     * owner.results at index, or appends it when index is negative. key and type are fixed, so
     * editing or resetting never changes which result this is.
     */
    private static final class ResultScreen extends EditorFormScreen {
        final ImpactEditorScreen owner; final int index; final String key; final ImpactSpec.Type type;
        boolean enabled, blocks; String chance, power, radius, duration, delay, interval, count, id, level, cueParticle, cueArguments, cueSound, cueVolume, cuePitch;
        ImpactTuning tuning;
        /**
         * An EnumSet so group membership can be switched per group; load clears and refills it.
         */
        Set<ImpactSpec.Group> groups=EnumSet.noneOf(ImpactSpec.Group.class);
        ResultScreen(ImpactEditorScreen owner,int index,ImpactSpec.Result r){ super(owner,r.type().label()); this.owner=owner; this.index=index; key=r.key(); type=r.type(); load(r); }
        /**
         * When the result has no cue, registryId is tried as a resource location. If it names a
         * registered particle it becomes cueParticle, and if it names a registered sound it
         * becomes cueSound. A null parse result leaves both empty, and volume and pitch default to
         * 1.0.
         */
        void load(ImpactSpec.Result r){ enabled=r.enabled(); blocks=r.blockChanges(); chance=""+r.chance(); power=""+r.power(); radius=""+r.radius(); duration=""+r.durationSeconds(); delay=""+r.delaySeconds(); interval=""+r.intervalSeconds(); count=""+r.count(); id=r.registryId(); level=""+r.level(); groups.clear(); groups.addAll(r.groups()); tuning=r.tuning(); var cue=r.cue(); ResourceLocation legacy=ResourceLocation.m_135820_(id); cueParticle=cue != null ? cue.particle() : legacy != null && ForgeRegistries.PARTICLE_TYPES.containsKey(legacy) ? id : ""; cueSound=cue != null ? cue.sound() : legacy != null && ForgeRegistries.SOUND_EVENTS.containsKey(legacy) ? id : ""; cueArguments=cue != null ? cue.arguments() : ""; cueVolume=""+(cue != null ? cue.volume() : 1.0D); cuePitch=""+(cue != null ? cue.pitch() : 1.0D); }
        @Override protected void buildRows(){
            toggle("Enabled", enabled, "Enable this impact result.", v -> enabled=v);
            // The tuning page gets the owner's depth and replaces tuning only through its
            // callback.
            action("Advanced impact settings", "Visuals / timing / secondary projectiles", "Independent appearance and sequence controls for this result. Apply each page to retain its draft.", () -> f_96541_.m_91152_(new ImpactTuningScreen(this, type, tuning, owner.depth, v -> tuning=v)));
            field("Chance (0–1)", chance, "Probability per eligible impact. 1 always applies.", v->chance=v);
            field("Power / amount", power, "Damage, healing or force depending on the selected result. Knockback and pull force are capped for stable motion.", v->power=v);
            field("Radius (blocks)", radius, "Area radius from 0 to 16. Zero affects only the directly hit living entity.", v->radius=v);
            field("Duration (seconds)", duration, "Effect, zone, fire, temporary summon or obstacle lifetime.", v->duration=v);
            // The delay and interval rows are shown only for the listed types. apply still parses
            // both, so their hidden text keeps its loaded numeric value.
            if(type==ImpactSpec.Type.DELAYED_EXPLOSION||type==ImpactSpec.Type.FANGS)field("Delay (seconds)",delay,"Preparation delay for delayed explosion; also the fang activation delay.",v->delay=v);
            if(type==ImpactSpec.Type.EFFECT_CLOUD||type==ImpactSpec.Type.DAMAGE_ZONE)field("Interval (seconds)",interval,"Time between effect pulses. Indicator renewal has its own interval under Advanced impact settings.",v->interval=v);
            field("Count", count, "Summon, fang, chain, secondary projectile or particle count, 1–32.", v->count=v);
            // The type chooses which picker appears next to the Registry ID field. The default
            // case shows neither, but id is still passed into the result on apply.
            switch(type){case EFFECT,EFFECT_CLOUD,BUFF_AREA->{field("Registry ID",id,"Effect ID, mob ID, secondary projectile ID, or particle/sound ID depending on this result.",256,true,v->id=v); action("Choose effect", id, "Choose any registered effect.", () -> f_96541_.m_91152_(new AbilityEditorScreen.EffectPickerScreen(this,id,v->id=v)));}
                case SUMMON,TEMPORARY_SUMMON->{field("Registry ID",id,"Effect ID, mob ID, secondary projectile ID, or particle/sound ID depending on this result.",256,true,v->id=v); action("Choose mob", SummonUnitPickerScreen.label(id), "Choose a saved summon unit or registered mob. Saved unit/mount settings are retained. Army allegiance and supply policy come from the caller.", () -> f_96541_.m_91152_(new SummonUnitPickerScreen(this,v->id=v)));}
                case SECONDARY_PROJECTILES->{field("Registry ID",id,"Effect ID, mob ID, secondary projectile ID, or particle/sound ID depending on this result.",256,true,v->id=v); action("Choose projectile", id, "Choose a registered projectile constructor. Private native hit callbacks may require additional compatibility.", () -> f_96541_.m_91152_(new ListPickerScreen(this, "Secondary Projectile", ProjectileCatalog.ids(f_96541_.f_91073_).stream().map(v -> new ListPickerScreen.Choice(v,v)).toList(), v -> id=v)));}
                default->{}}
            if (type == ImpactSpec.Type.SOUND_PARTICLES) {
                // The particle screen opens on minecraft:poof when nothing is chosen. The clear
                // action empties both the particle and its arguments.
                selection("Particle", cueParticle.isEmpty() ? "None" : cueParticle, "Independent particle selection; choosing it never changes the sound.",
                        () -> f_96541_.m_91152_(new ParticleSelectionScreen(this, cueParticle.isEmpty() ? "minecraft:poof" : cueParticle, cueArguments,
                                v -> { cueParticle = v.id(); cueArguments = v.arguments(); })), () -> { cueParticle = ""; cueArguments = ""; });
                selection("Sound", SoundChoices.label(cueSound), "Independent sound selection; choosing it never changes the particle. Empty is silent.",
                        () -> { try { f_96541_.m_91152_(new SoundSelectionScreen(this, cueSound, Double.parseDouble(cueVolume), Double.parseDouble(cuePitch), v -> cueSound = v)); }
                        catch (NumberFormatException bad) { fail(bad); } }, () -> cueSound = "");
                // The volume and pitch rows are hidden for a silent cue, yet apply still parses
                // them for SOUND_PARTICLES.
                if (!cueSound.isEmpty()) {
                    field("Sound volume", cueVolume, "0 to 4.", v -> cueVolume = v);
                    field("Sound pitch", cuePitch, "0.1 to 2.", v -> cuePitch = v);
                }
            }
            field("Effect level",level,"Displayed effect level, 1–255. Explosion block destruction uses this as the maximum permitted block tier, limited to 5.",v->level=v);
            // Adds one toggle per Group constant; each toggle adds its group to the set or removes
            // it.
            for(ImpactSpec.Group group:ImpactSpec.Group.values())toggle("Affect "+group.name().toLowerCase(Locale.ROOT),groups.contains(group),"Select recipients. Harmful outcomes always protect army friends even if Allies is selected.",v->{if(v)groups.add(group);else groups.remove(group);});
            if(type==ImpactSpec.Type.EXPLOSION||type==ImpactSpec.Type.GROUND_FIRE||type==ImpactSpec.Type.TEMPORARY_OBSTACLES||type==ImpactSpec.Type.BREAK_BLOCKS)toggle("Allow block changes",blocks,"Off never changes terrain. On also requires this unit's mob griefing setting and the world's mobGriefing rule; unbreakable blocks are protected.",v->blocks=v);
            // Deleting by index shifts later results down by one, and the screen then calls
            // m_7379_. The row appears only for an existing slot.
            if(index>=0)action("Remove","Remove this result","Remove from the projectile draft.",()->{owner.results.remove(index); m_7379_();});
        }
        @Override protected void apply(){try{
            // A cue is built only for SOUND_PARTICLES and every other type gets null. Any parse
            // failure throws before owner.results is touched.
            var result=new ImpactSpec.Result(key,type,enabled,Double.parseDouble(chance),Double.parseDouble(power),Double.parseDouble(radius),Double.parseDouble(duration),Double.parseDouble(delay),Double.parseDouble(interval),Integer.parseInt(count),id,Integer.parseInt(level),groups,blocks,tuning,type == ImpactSpec.Type.SOUND_PARTICLES ? new ImpactCueSpec(cueParticle,cueArguments,cueSound,Double.parseDouble(cueVolume),Double.parseDouble(cuePitch)) : null);
            if(index<0)owner.results.add(result); else owner.results.set(index,result); m_7379_();
        }catch(RuntimeException e){fail(e);}}
        /**
         * Reloads the defaults for this screen's own type, keeping the existing key.
         */
        @Override protected void reset(){load(ImpactSpec.Result.defaults(type));}
    }
}
