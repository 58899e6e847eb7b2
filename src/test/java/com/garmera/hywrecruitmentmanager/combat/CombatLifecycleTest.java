/*
 * Checks when a managed unit's melee hits land and what the arrows it fires carry, on
 * CombatField's floor with the shared host. Melee is tested through lands, which strikes once and
 * checks that the result matches a change in the target's health; stance, an explicit attack order
 * and the relations between owners decide the outcome. The arrow tests find arrows owned by the
 * unit, read the effect_source compound in their persistent data, and follow an arrow whose owner
 * is discarded just after it joins the level.
 */
package com.garmera.hywrecruitmentmanager.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

/**
 * A managed unit's melee hit goes through the attack event, where the mod cancels the hits its rules forbid; the arrows
 * it fires carry its effect-source profile from the moment they join the level, and by it spare its comrades even after
 * it fell.
 */
class CombatLifecycleTest {
    @AfterEach
    void clean() {
        CombatField.discardAll();
    }

    @Test
    void ceaseFireCancelsTheUnitsHitsUnlessItIsOrderedToAttack() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);
        host.run("/hyrmcombat stance cease_fire");

        // Under cease_fire the hit does not land. Once the unit has an explicit attack order
        // against this enemy the hit lands, with the stance left unchanged.
        assertFalse(lands(unit, enemy));
        host.run("/hyrmcombat attack " + enemy.m_20148_());
        assertTrue(lands(unit, enemy));
    }

    @Test
    void ownersRelationsDecideWhetherAFreeFightingUnitsHitLands() {
        ExampleHost host = CombatField.host();
        UUID friend = UUID.randomUUID();
        UUID foe = UUID.randomUUID();
        Zombie unit = CombatField.unit(25, 0);
        MilitiaEntity comrade = CombatField.militia(30, 0, host.player.m_20148_());
        MilitiaEntity friendly = CombatField.militia(30, 2, friend);
        MilitiaEntity hostile = CombatField.militia(30, -2, foe);
        MilitiaEntity stranger = CombatField.militia(30, 4, UUID.randomUUID());
        // friend is made FRIENDLY from the player's side and foe is made HOSTILE toward the
        // player; both are reset in finally because RelationSystem is shared.
        RelationSystem.setRelation(host.player.m_20148_(), friend, RelationSystem.RelationType.FRIENDLY);
        RelationSystem.setRelation(foe, host.player.m_20148_(), RelationSystem.RelationType.HOSTILE);
        try {
            assertFalse(lands(unit, comrade), "same owner");
            assertFalse(lands(unit, friendly), "friendly owners");
            assertTrue(lands(unit, hostile), "hostile owners");
            // An owner with no relation set toward the player counts as neutral, and the hit
            // lands.
            assertTrue(lands(unit, stranger), "neutral owners");
        } finally {
            RelationSystem.setRelation(host.player.m_20148_(), friend, RelationSystem.RelationType.NEUTRAL);
            RelationSystem.setRelation(foe, host.player.m_20148_(), RelationSystem.RelationType.NEUTRAL);
        }
    }

    @Test
    void crossfireArrowsCarryTheUnitsEffectSourceAndHitItsTarget() {
        ExampleHost host = CombatField.host();
        MilitiaEntity unit = CombatField.militia(25, 0, host.player.m_20148_());
        // Enables the CROSSFIRE rule on top of the default features, and nothing else.
        NativeTemplateSettings.mark(unit, EntitySpec.defaults("hundred_years_war:militia").withFeatures(CombatFeaturesSpec.DEFAULT
                .with(CombatFeaturesSpec.Rule.defaults(CombatFeaturesSpec.Type.CROSSFIRE).withEnabled(true))));
        TestHost.enlist(unit);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);
        host.run("/hyrmcombat attack " + enemy.m_20148_());
        List<Arrow> arrows = List.of();
        // Polls the field's box for arrows owned by this unit for up to 10 ticks, stopping on the
        // first tick that finds any.
        for (int tick = 0; tick < 10 && arrows.isEmpty(); tick++) {
            host.run("");
            arrows = host.level.m_6443_(Arrow.class, new AABB(20, 60, -8, 40, 72, 8), arrow -> arrow.m_19749_() == unit);
        }
        try {
            assertFalse(arrows.isEmpty(), "the unit fired its crossfire");
            for (Arrow arrow : arrows) {
                // Every arrow found must carry the unit's UUID as "actor" inside its effect_source
                // compound.
                assertEquals(unit.m_20148_(),
                        arrow.getPersistentData().m_128469_("hyw_recruitment_manager:effect_source").m_128342_("actor"));
            }
            // Waits up to 10 more ticks for the enemy's health to drop below its maximum.
            for (int tick = 0; tick < 10 && enemy.m_21223_() == enemy.m_21233_(); tick++) host.run("");
            assertTrue(enemy.m_21223_() < enemy.m_21233_(), "an arrow hit the enemy");
        } finally {
            arrows.forEach(Arrow::m_146870_);
        }
    }

    @Test
    void anArrowOfAFallenUnitSparesItsComrade() {
        ExampleHost host = CombatField.host();
        MilitiaEntity unit = TestHost.enlist(CombatField.militia(25, 0, host.player.m_20148_()));
        MilitiaEntity comrade = CombatField.militia(30, 0, host.player.m_20148_());
        // The arrow is placed at x 26, between the unit at x 25 and the comrade at x 30; the unit
        // is discarded once the arrow has joined the level, so the owner is gone while the arrow
        // is in flight.
        Arrow arrow = new Arrow(host.level, unit);
        arrow.m_6034_(26, 65, 0);
        arrow.m_6686_(1, 0, 0, 3.0F, 0.0F);
        host.level.m_7967_(arrow);
        unit.m_146870_();
        try {
            // Runs at most 10 ticks, ending early on either of the arrow's two conditions.
            for (int tick = 0; tick < 10 && !arrow.m_213877_() && arrow.m_20185_() < 32; tick++) host.run("");
            assertEquals(comrade.m_21233_(), comrade.m_21223_(), "the arrow hurt the fallen unit's comrade");
        } finally {
            arrow.m_146870_();
        }
    }

    /** The unit strikes the target; true when the hit landed and took health. */
    private static boolean lands(Zombie unit, LivingEntity target) {
        // Health is read before the strike, and the check below requires the returned boolean to
        // match an actual loss of health, so a canceled hit can never report true.
        float health = target.m_21223_();
        boolean hurt = unit.m_7327_(target);
        assertEquals(hurt, target.m_21223_() < health, "a hit lands exactly when it takes health");
        return hurt;
    }
}
