/*
 * Plays a configured attack sound for a managed mob when it lands a direct hit on its current
 * combat target, or when it fires a projectile while it has a target. Both event handlers lead
 * into play. play first passes a chain of gates: the mob is not a native entity, it is on a server
 * level, its template is managed, normal attacks are enabled, and no ability, skill or casting
 * blocks them. Only then does it read the template's attack sound spec. A shared weak map records
 * the last game tick per mob, so a hit and a shot in the same tick produce one sound.
 */
package com.garmera.hywrecruitmentmanager.audio;

import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.editor.data.AttackSoundSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="hyw_recruitment_manager")
public final class NormalAttackSounds {
    /**
     * Holds the last tick each mob played an attack sound. Weak keys let an entry go once its mob
     * is no longer strongly referenced elsewhere.
     */
    private static final Map<Mob,Long> LAST = new WeakHashMap<>();
    private NormalAttackSounds() {}

    public static boolean allowed(Mob mob) { return mob != null && !NativeHywEntities.contains(mob); }
    public static void play(Mob mob) {
        if (!allowed(mob) || !(mob.m_9236_() instanceof ServerLevel level) || !NativeTemplateSettings.managed(mob)
                || !NormalAttackPolicy.enabled(mob) || NormalAttackPolicy.abilityActive() || SkillRuntime.blocksNormalAttack(mob)
                || MageCasting.blocksNormalAttacks(mob)) return;
        AttackSoundSpec sound = NativeTemplateSettings.behavior(mob).extensions().attackSound();
        if (!sound.enabled() || sound.sound().isBlank()) return;
        long tick = level.m_46467_();
        // at most one attack sound per mob and game tick
        if (Objects.equals(LAST.put(mob, tick), tick)) return;
        // The tick is recorded before the sound is resolved. If no name in the pool is registered,
        // choose returns null, and the mob stays silent for the rest of that tick.
        SoundEvent event = SoundPools.choose(sound.sound(), mob.m_217043_());
        if (event != null) level.m_6263_(null,mob.m_20185_(),mob.m_20186_(),mob.m_20189_(),event,
                mob.m_5720_(),(float)sound.volume(),(float)sound.pitch());
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void hit(LivingAttackEvent event) {
        // Counts only direct melee hits, where the direct entity and the causing entity are the
        // same mob. Projectile damage does not qualify here, because its direct entity is the
        // projectile; shot handles that case. The victim must also be the mob's current combat
        // target.
        if (event.getSource().m_7640_() instanceof Mob mob && event.getSource().m_7639_() == mob
                && CombatService.currentTarget(mob) == event.getEntity()) play(mob);
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void shot(EntityJoinLevelEvent event) {
        // Ignores client levels, non-projectile entities and projectiles whose owner is not a Mob.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Projectile projectile) || !(projectile.m_19749_() instanceof Mob mob)) return;
        // Projectiles tagged as independent abilities or mage spell entities are not normal
        // attacks and play nothing. The same applies to projectiles spawned while the mob is in a
        // spell callback.
        if (projectile.getPersistentData().m_128471_("hyw_recruitment_manager:independent_ability")
                || projectile.getPersistentData().m_128471_("hyw_recruitment_manager:mage_spell_entity")
                || MageCasting.spellCallback(mob)) return;
        // A shot counts only while the mob has a combat target; the target is not compared with
        // anything.
        if (CombatService.currentTarget(mob) != null) play(mob);
    }
}
