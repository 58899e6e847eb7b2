/*
 * Each test makes an HYW militia unit with the host player's UUID, turns on one skill in a default
 * template, enlists it and orders it to attack a zombie two blocks east. The test then advances
 * the host in bounded tick loops and checks SkillRuntime state, the enemy's health, the client's
 * pose, the riding state and the order status. discard runs in finally and stops combat, removes
 * both mobs and clears the selection, because every test shares one host.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.movement.NativeCombatPassengers;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/** A unit whose template has the spin skill uses it on the enemy it was ordered to attack. */
class SkillRuntimeTest {
    /**
     * The host comes from TestHost and is started once for the whole test JVM.
     */
    private final ExampleHost host = TestHost.get();
    private MilitiaEntity unit;
    private Zombie enemy;

    /** A militia soldier of the player with this skill (template defaults otherwise), ordered to attack a zombie two blocks away. */
    private void attack(String skill) {
        // The floor is laid on the client level as well, because the spin test reads the client's
        // copy of the unit.
        TestHost.floor(-10, 10, -165, -155, true);
        unit = HywEntityRegistry.MILITIA.get().m_20615_(host.level);
        unit.m_30586_(host.player.m_20148_());
        unit.m_6034_(0.5, 64, -160.5);
        host.level.m_7967_(unit);
        enemy = new Zombie(EntityType.f_20501_, host.level);
        enemy.m_6034_(2.5, 64, -160.5);
        host.level.m_7967_(enemy);
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("hundred_years_war:militia")).getAsJsonObject();
        // Only the named skill is set to true; every other template value keeps its default.
        spec.getAsJsonObject("skills").addProperty(skill, true);
        NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        TestHost.enlist(unit);
        host.run("/hyrmselect clear");
        host.run("/hyrmselect add " + unit.m_20148_());
        // The reply must be "Applied" plus one Active line for this unit, which confirms the unit
        // took the order.
        assertEquals(List.of("Applied", unit.m_20148_() + ": Active"), host.run("/hyrmcombat attack " + enemy.m_20148_()));
    }

    private void discard() {
        host.run("/hyrmcombat stop");
        // Null checks, because attack can fail before both mobs are assigned.
        if (unit != null) unit.m_146870_();
        if (enemy != null) enemy.m_146870_();
        host.run("/hyrmselect clear");
    }

    @Test
    void anOrderedAttackInReachStartsTheSpinSkillAndTheClientPlaysIt() {
        try {
            attack("spin");
            // The skill gets at most 40 ticks to start.
            for (int i = 0; i < 40 && !SkillRuntime.active(unit); i++) host.run("");
            assertTrue(SkillRuntime.active(unit), "the unit started its skill");
            assertEquals(SkillRuntime.Kind.SPIN, SkillRuntime.animation(unit).kind());
            // One extra tick runs before the client copy is looked up by the unit's network id.
            host.run("");
            Mob copy = (Mob) host.client.f_91073_.m_6815_(unit.m_19879_());
            assertNotNull(copy);
            // The pose is checked at partial tick 0.
            assertTrue(SkillPoses.active(copy, 0f), "the client plays the skill's pose");
        } finally {
            discard();
        }
    }

    @Test
    void aFinishedSpinHitsTheEnemyAndWaitsOutItsCooldown() {
        try {
            attack("spin");
            // The enemy's health is recorded before the skill starts, so any hit during it lowers
            // the value.
            float health = enemy.m_21223_();
            for (int i = 0; i < 40 && !SkillRuntime.active(unit); i++) host.run("");
            assertTrue(SkillRuntime.active(unit));
            // The spin gets at most 60 ticks to end after it starts.
            for (int i = 0; i < 60 && SkillRuntime.active(unit); i++) host.run("");
            assertFalse(SkillRuntime.active(unit), "the spin ends after its duration");
            assertTrue(enemy.m_21223_() < health, "the spin hit the enemy");
            // The default cooldown is 30 seconds: two more seconds next to the enemy start no new skill.
            for (int i = 0; i < 40; i++) {
                host.run("");
                assertFalse(SkillRuntime.active(unit), "skill restarted during its cooldown");
            }
        } finally {
            discard();
        }
    }

    @Test
    void aSlamCarriesItsTargetAsACaptiveAndKeepsTheAttackOrder() {
        try {
            attack("slam");
            float health = enemy.m_21223_();
            // The slam is detected by the enemy riding the unit, with at most 40 ticks allowed.
            for (int i = 0; i < 40 && enemy.m_20202_() != unit; i++) host.run("");
            assertEquals(unit, enemy.m_20202_(), "the slam lifted the enemy");
            // Once lifted, the enemy must count as a captive passenger of the unit.
            assertTrue(NativeCombatPassengers.onlyCaptives(unit), "the carried target counts as a captive");
            // The slam gets at most 80 ticks to end.
            for (int i = 0; i < 80 && SkillRuntime.active(unit); i++) host.run("");
            assertFalse(SkillRuntime.active(unit), "the slam ends");
            assertTrue(enemy.m_21223_() < health, "the slam hit the enemy");
            // The status text must still report one order, so the lift must not have cancelled the
            // attack.
            assertTrue(host.run("/hyrmcombat status").toString().contains("1 orders"), "the attack order outlived the slam");
        } finally {
            discard();
        }
    }
}
