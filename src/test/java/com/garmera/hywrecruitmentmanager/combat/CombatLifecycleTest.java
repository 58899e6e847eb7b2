package com.garmera.hywrecruitmentmanager.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

/** A managed unit's melee hit goes through the attack event, where the mod cancels the hits its rules forbid. */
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
        RelationSystem.setRelation(host.player.m_20148_(), friend, RelationSystem.RelationType.FRIENDLY);
        RelationSystem.setRelation(foe, host.player.m_20148_(), RelationSystem.RelationType.HOSTILE);
        try {
            assertFalse(lands(unit, comrade), "same owner");
            assertFalse(lands(unit, friendly), "friendly owners");
            assertTrue(lands(unit, hostile), "hostile owners");
            assertTrue(lands(unit, stranger), "neutral owners");
        } finally {
            RelationSystem.setRelation(host.player.m_20148_(), friend, RelationSystem.RelationType.NEUTRAL);
            RelationSystem.setRelation(foe, host.player.m_20148_(), RelationSystem.RelationType.NEUTRAL);
        }
    }

    /** The unit strikes the target; true when the hit landed and took health. */
    private static boolean lands(Zombie unit, LivingEntity target) {
        float health = target.m_21223_();
        boolean hurt = unit.m_7327_(target);
        assertEquals(hurt, target.m_21223_() < health, "a hit lands exactly when it takes health");
        return hurt;
    }
}
