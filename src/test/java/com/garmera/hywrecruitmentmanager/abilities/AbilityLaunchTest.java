/*
 * Sets up a zombie unit and a zombie enemy eight blocks apart on a stone floor. The unit gets a
 * template with one arrow ability whose launch effects use a custom sound; it is enlisted,
 * selected on its own and ordered to attack. The test ticks until an arrow owned by the unit
 * exists, then requires that the custom sound was the only sound heard in the server level. The
 * finally block unregisters the listener and removes the order, the selection, the arrows and both
 * mobs, since later tests share the same host.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.LaunchEffectsSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** A unit's projectile ability plays its template's custom launch sound. */
class AbilityLaunchTest {
    @Test
    void aProjectileAbilityWithACustomLaunchSoundPlaysItOnTheFirstLaunch() {
        ExampleHost host = TestHost.get();
        // The floor spans x 40..60 and z -225..-215, which covers both spawn points at x 45.5 and
        // 53.5, z -220.5. It is laid on the server level only.
        TestHost.floor(40, 60, -225, -215, false);
        Zombie unit = new Zombie(EntityType.f_20501_, host.level);
        Zombie enemy = new Zombie(EntityType.f_20501_, host.level);
        List<String> played = new ArrayList<>();
        // Only sounds from the server level are recorded, so events for any other level are left
        // out.
        Consumer<PlayLevelSoundEvent> heard = event -> {
            if (event.getLevel() == host.level) played.add(event.getSound().m_203334_().m_11660_().toString());
        };
        // LOWEST priority with receiveCanceled false means only events that no earlier listener
        // cancelled are recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlayLevelSoundEvent.class, heard);
        try {
            unit.m_6034_(45.5, 64, -220.5);
            host.level.m_7967_(unit);
            enemy.m_6034_(53.5, 64, -220.5);
            host.level.m_7967_(enemy);
            // One arrow ability whose launch effects play a custom sound.
            JsonObject launch = TemplateCodec.GSON.toJsonTree(LaunchEffectsSpec.DEFAULT).getAsJsonObject();
            // The launch effects start from the JSON defaults, and only soundMode and sound are
            // changed.
            launch.addProperty("soundMode", "CUSTOM");
            launch.addProperty("sound", "minecraft:entity.skeleton.shoot");
            JsonObject rule = TemplateCodec.GSON.toJsonTree(AbilitySpec.ProjectileRule.defaults("minecraft:arrow")).getAsJsonObject();
            rule.add("launchEffects", launch);
            JsonArray projectiles = new JsonArray();
            projectiles.add(rule);
            JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("minecraft:zombie")).getAsJsonObject();
            // The ability list is used only while projectilesEnabled is true, so both settings are
            // patched together.
            spec.getAsJsonObject("abilities").addProperty("projectilesEnabled", true);
            spec.getAsJsonObject("abilities").add("projectiles", projectiles);
            NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
            TestHost.enlist(unit);
            // The selection is cleared before the unit is added, so the attack order reaches this
            // unit alone.
            host.run("/hyrmselect clear");
            host.run("/hyrmselect add " + unit.m_20148_());
            assertEquals(List.of("Applied", unit.m_20148_() + ": Active"), host.run("/hyrmcombat attack " + enemy.m_20148_()));
            // The order's own tick may launch already: look before each further tick.
            List<Arrow> shots = List.of();
            // The condition is checked before each tick, so an arrow launched by the order's own
            // tick is found with no extra tick. The search covers the unit's box grown by 16
            // blocks in every direction, allows at most 40 ticks, and keeps only arrows owned by
            // the unit.
            for (int i = 0; i < 40 && (shots = host.level.m_6443_(Arrow.class, unit.m_20191_().m_82400_(16),
                    arrow -> arrow.m_19749_() == unit)).isEmpty(); i++) host.run("");
            assertFalse(shots.isEmpty(), "the unit launched its ability");
            // The equality is exact: a second launch sound, or any other sound in the level, would
            // fail the test.
            assertEquals(List.of("minecraft:entity.skeleton.shoot"), played, "the sounds of the first launch");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(heard);
            host.run("/hyrmcombat stop");
            host.run("/hyrmselect clear");
            // A 32-block box also catches arrows that flew past the 16-block search.
            host.level.m_6443_(Arrow.class, unit.m_20191_().m_82400_(32), arrow -> arrow.m_19749_() == unit).forEach(Arrow::m_146870_);
            unit.m_146870_();
            enemy.m_146870_();
        }
    }
}
