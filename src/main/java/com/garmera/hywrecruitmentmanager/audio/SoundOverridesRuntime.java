/*
 * Replaces or mutes server-side sounds according to per-entity sound override specs. actor and
 * spell set a thread-local context around an action and then restore the previous value, so calls
 * can nest. Non-living entities that spawn under a spell, or while a managed entity ticks, get the
 * active spec stored as JSON in their persistent data, so their later sounds inherit it. The sound
 * handler resolves which entity a sound belongs to. It applies that entity's spell spec first,
 * then the mob's template sounds, swapping in a pool pick or cancelling the sound when the
 * replacement is empty.
 */
package com.garmera.hywrecruitmentmanager.audio;

import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.editor.data.SoundOverridesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid="hyw_recruitment_manager")
public final class SoundOverridesRuntime {
    public static final String SPELL_KEY="hyw_recruitment_manager:spell_sounds";
    private record Cast(Mob caster, SoundOverridesSpec sounds) {}
    /**
     * The entity whose action is running on this thread; sound uses it when the event does not
     * name an entity itself.
     */
    private static final ThreadLocal<Entity> ACTOR=new ThreadLocal<>();
    private static final ThreadLocal<Cast> CAST=new ThreadLocal<>();
    private SoundOverridesRuntime() {}

    public static void actor(Entity entity, Runnable action) {
        Entity previous=ACTOR.get();
        ACTOR.set(entity);
        // Restoring the previous value, rather than clearing it, hands control back to the outer
        // actor when calls nest. The thread-local is removed only when nothing was set before.
        try {action.run();} finally {if(previous==null)ACTOR.remove();else ACTOR.set(previous);}
    }
    public static void spell(Mob caster, SoundOverridesSpec sounds, Runnable action) {
        Cast previous=CAST.get();
        CAST.set(new Cast(caster,sounds));
        try {action.run();} finally {if(previous==null)CAST.remove();else CAST.set(previous);}
    }
    private static SoundOverridesSpec inherited(Entity entity) {
        if(entity==null)return SoundOverridesSpec.DEFAULT;
        String json=entity.getPersistentData().m_128461_(SPELL_KEY);
        // An empty string means no stored spec. Strings over 65536 characters are rejected without
        // parsing.
        if(json.isEmpty()||json.length()>65536)return SoundOverridesSpec.DEFAULT;
        // A null parse result and any parse failure both fall back to DEFAULT, so callers never
        // receive null.
        try{SoundOverridesSpec result=TemplateCodec.GSON.fromJson(json,SoundOverridesSpec.class);return result==null?SoundOverridesSpec.DEFAULT:result;}
        catch(RuntimeException invalid){return SoundOverridesSpec.DEFAULT;}
    }

    @SubscribeEvent(priority=EventPriority.HIGH)
    public static void spawned(EntityJoinLevelEvent event) {
        // Only fresh, non-living entities on the server are tagged. Entities loaded from disk keep
        // whatever spec they saved.
        if(event.getLevel().m_5776_()||event.loadedFromDisk()||event.getEntity() instanceof LivingEntity)return;
        Cast cast=CAST.get();
        // When there is no active cast, or the caster is a native entity, the spec is inherited
        // from the entity whose tick is in progress. This yields DEFAULT when no such entity
        // exists.
        SoundOverridesSpec sounds=cast==null||NativeHywEntities.contains(cast.caster())?inherited(ManagedSpawnContext.currentTickEntity()):cast.sounds();
        // Only custom specs are written, so entities with default sounds carry no key.
        if(sounds.custom())event.getEntity().getPersistentData().m_128359_(SPELL_KEY,TemplateCodec.GSON.toJson(sounds));
    }

    @SubscribeEvent(priority=EventPriority.HIGH)
    public static void sound(PlayLevelSoundEvent event) {
        if(event.getLevel().m_5776_()||event.getSound()==null)return;
        // The actor is resolved in this order: the entity named by the event, the actor context,
        // the ticking entity, the spell caster, and finally ManagedSpawnContext.current.
        Entity actor=event instanceof PlayLevelSoundEvent.AtEntity explicit?explicit.getEntity():ACTOR.get();
        if(actor==null)actor=ManagedSpawnContext.currentTickEntity();
        Cast cast=CAST.get();
        if(actor==null&&cast!=null)actor=cast.caster();
        if(actor==null)actor=ManagedSpawnContext.current();
        // The actor must be in the same level as the sound and must not be a native entity.
        if(actor==null||actor.m_9236_()!=event.getLevel()||NativeHywEntities.contains(actor))return;

        ResourceLocation key=ForgeRegistries.SOUND_EVENTS.getKey(event.getSound().m_203334_());
        if(key==null)return;
        String normalized=key.toString();
        // The active cast's spec applies only when the actor is the caster itself. Any other
        // actor, such as a projectile, uses the spec stored on it.
        SoundOverridesSpec spell=cast!=null&&cast.caster()==actor?cast.sounds():inherited(actor);
        String replacement=spell.replace(normalized);
        // A sound left unchanged by the spell spec falls back to the mob's template overrides.
        // Non-mob actors get only spell overrides.
        if(replacement.equals(normalized)&&actor instanceof Mob mob)replacement=NativeTemplateSettings.sounds(mob).replace(normalized);
        if(replacement.equals(normalized))return;
        // An empty replacement mutes the sound by cancelling the event.
        if(replacement.isEmpty()){event.setCanceled(true);return;}
        SoundEvent sound=SoundPools.choose(replacement,event.getLevel().f_46441_);
        // If no name in the replacement pool is registered, the original sound plays unchanged.
        if(sound!=null)event.setSound(Holder.m_205709_(sound));
    }
}
