/*
 * Spawns a zombie on the shared test level and marks it with a template whose sound overrides map
 * one sound id to another and a second id to the empty string. It then plays three sounds through
 * SoundOverridesRuntime.actor while a Forge listener records, in order, what reaches the bus for
 * that level. The expected result is that one sound is replaced, one is dropped, and a sound with
 * no override passes through unchanged.
 */
package com.garmera.hywrecruitmentmanager.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundOverridesSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** A template unit's own sounds play as its template's sound overrides say. */
class SoundOverridesTest {
    @Test
    void aUnitsSoundIsReplacedOrSilencedByItsTemplate() {
        ExampleHost host = TestHost.get();
        Zombie unit = EntityType.f_20501_.m_20615_(host.level);
        unit.m_6034_(0.5, 64, -205.5);
        // Added to host.level, the one level the listener below counts; sounds from any other
        // level on the shared host are ignored.
        host.level.m_7967_(unit);
        // Two overrides: the first maps one id to another, and the second maps an id to the empty
        // string, which is the silencing case the assertion checks.
        NativeTemplateSettings.mark(unit, EntitySpec.defaults("minecraft:zombie").withSounds(new SoundOverridesSpec(Map.of(
                "minecraft:item.shield.block", "minecraft:entity.generic.hurt", "minecraft:entity.skeleton.shoot", ""))));
        // What plays: the sound of each event on this level that no listener canceled, after every listener.
        List<SoundEvent> played = new ArrayList<>();
        // Records the sound each event carries, in play order, so the assertion checks both which
        // sounds were heard and their sequence.
        Consumer<PlayLevelSoundEvent> heard = event -> {
            if (event.getLevel() == host.level) played.add(event.getSound().m_203334_());
        };
        // The listener is registered just before the three plays and unregistered in finally,
        // because EVENT_BUS is global to every test that shares the host.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlayLevelSoundEvent.class, heard);
        try {
            // ManagedEntitySoundMixin runs the entity's playSound inside this call (the stand-ins apply no injectors).
            SoundOverridesRuntime.actor(unit, () -> unit.m_5496_(SoundEvents.f_12346_, 1.0F, 1.0F));
            // Each sound gets its own actor call, so each play runs in its own scope for the same
            // unit.
            SoundOverridesRuntime.actor(unit, () -> unit.m_5496_(SoundEvents.f_12382_, 1.0F, 1.0F));
            SoundOverridesRuntime.actor(unit, () -> unit.m_5496_(SoundEvents.f_12520_, 1.0F, 1.0F));
            // Three plays yield two recorded sounds. f_11915_ was never played directly, so it
            // replaces one of the first two sounds and the other is silenced; f_12520_ has no
            // override and comes through as played.
            assertEquals(List.of(SoundEvents.f_11915_, SoundEvents.f_12520_), played);
        } finally {
            // The listener is unregistered before the unit is discarded, so a failed assertion
            // still leaves the shared bus and level as they were.
            MinecraftForge.EVENT_BUS.unregister(heard);
            unit.m_146870_();
        }
    }
}
