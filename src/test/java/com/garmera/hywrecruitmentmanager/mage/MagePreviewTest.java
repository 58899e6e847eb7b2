/*
 * Drives the mage preview end to end inside the test host: a MagePreviewClient call sends a
 * preview request, exchange() delivers the packets both ways, and the tests then inspect the
 * preview dimension's server level and the client's MagePreviewScene. Every test first waits out
 * the per-player request limit, because a second request within 20 ticks is answered with a wait
 * message instead of a preview. After each test the open screen is cleared, the preview stopped
 * and the stop delivered, so one test's stage does not show up in the next test's entity counts.
 */
package com.garmera.hywrecruitmentmanager.mage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.client.BattlePreviewScreen;
import com.garmera.hywrecruitmentmanager.editor.client.PotionPreviewScreen;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewParticles;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewScene;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MagePreviewTest {
    private final ExampleHost host = TestHost.get();

    /**
     * Delivers what client and server sent each other (the server's queued packet tasks, then one client tick)
     * without ticking the levels.
     */
    private void exchange() {
        // The server's queued tasks go first so a request the client sent is handled before the
        // client tick, which can then receive what the server sent back.
        host.server.m_18699_();
        host.client.m_91398_();
    }

    @AfterEach
    void stopPreview() {
        // Closes whatever screen a test opened before stopping the preview, since the potion and
        // battle screens start previews of their own.
        host.client.m_91152_(null);
        MagePreviewClient.stop();
        // Without this exchange the stop would stay queued, and the next test could find the
        // previous stage still populated.
        exchange();
    }

    /**
     * Copies an entity iterable into a list so a test can stream and size it more than once; an
     * empty source gives an empty list.
     */
    private static List<Entity> entities(Iterable<Entity> source) {
        List<Entity> out = new ArrayList<>();
        source.forEach(out::add);
        return out;
    }

    /** Lets the per-player request limit (one preview request every 20 server ticks) pass. */
    private void waitOutTheRequestLimit() {
        // Each empty host.run("") ticks the server once without running a command, so twenty of
        // them cover the 20-tick window.
        for (int tick = 0; tick < 20; tick++) host.run("");
    }

    /** The preview's status line, as the editor screen shows it. */
    private static String status() throws ReflectiveOperationException {
        // message is a private static field of MagePreviewClient; get(null) works only because it
        // is static, and a renamed field makes the test error out instead of fail.
        Field message = MagePreviewClient.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(null);
    }

    @Test
    void skillPreviewBuildsTheStageAndStreamsItsActorsToTheClientScene() {
        waitOutTheRequestLimit();
        EntitySpec spec = EntitySpec.defaults("minecraft:zombie");
        // Enabling SPIN gives the skill preview something to cast; with SkillSpec.DEFAULT alone
        // the request is refused, as the third test shows.
        MagePreviewClient.startSkill(spec, SkillSpec.DEFAULT.withEnabled("SPIN", true));
        exchange();

        ServerLevel stage = host.server.m_129880_(MagePreviewService.DIMENSION);
        List<Entity> actors = entities(stage.m_8583_());
        // The caster is picked out by its HYRMPreviewManualSimulation persistent-data key; the
        // error lists every entity on the stage, so a failure shows what was built instead.
        Mob caster = (Mob) actors.stream().filter(e -> e.getPersistentData().m_128441_("HYRMPreviewManualSimulation"))
                .findFirst().orElseThrow(() -> new AssertionError("no caster in the preview level: " + actors));
        // The spec asked for minecraft:zombie, so the caster must be of that type.
        assertEquals(EntityType.f_20501_, caster.m_6095_());
        assertEquals(2, actors.stream().filter(MagePreviewService::preview).count(), "caster and dummy target");

        MagePreviewScene scene = MagePreviewClient.scene();
        assertNotNull(scene, "the client scene of the preview");
        assertEquals(MagePreviewService.DIMENSION, scene.m_46472_());
        // The client scene must hold exactly two zombie bodies, and one must match the server
        // caster by m_19879_, tying the scene's bodies to the server's entities.
        List<Entity> bodies = entities(scene.m_104735_());
        assertEquals(2, bodies.size(), bodies.toString());
        assertTrue(bodies.stream().allMatch(body -> body.m_6095_() == EntityType.f_20501_), bodies.toString());
        assertTrue(bodies.stream().anyMatch(body -> body.m_19879_() == caster.m_19879_()), "the caster's body");

        MagePreviewClient.stop();
        exchange();
        assertTrue(entities(stage.m_8583_()).stream().noneMatch(MagePreviewService::preview), "stopping clears the stage");
    }

    @Test
    void serverParticlesInThePreviewReachTheClientScene() {
        waitOutTheRequestLimit();
        MagePreviewClient.startSkill(EntitySpec.defaults("minecraft:zombie"), SkillSpec.DEFAULT.withEnabled("SPIN", true));
        exchange();
        ServerLevel stage = host.server.m_129880_(MagePreviewService.DIMENSION);
        Entity caster = entities(stage.m_8583_()).stream().filter(MagePreviewService::preview).findFirst().orElseThrow();
        // The counter is read before sending, so the check compares against the count before this
        // particle rather than against zero.
        long seen = MagePreviewParticles.createdCount();

        // ServerLevel.sendParticles' injector (PreviewLevelEventsMixin) hands each server particle to the preview.
        MagePreviewService.particles(stage, ParticleTypes.f_123766_, caster.m_20185_(), caster.m_20186_() + 1,
                caster.m_20189_(), 1, 0, 0, 0, 0);
        // One ticked run is enough for the particle to reach the client; the assertion asks only
        // that at least one new particle was created.
        host.run("");
        assertTrue(MagePreviewParticles.createdCount() > seen, "the frame brought the particle to the client's scene");
    }

    @Test
    void unusablePreviewRequestsAreAnsweredWithTheReasonAndBuildNothing() throws ReflectiveOperationException {
        waitOutTheRequestLimit();
        EntitySpec spec = EntitySpec.defaults("minecraft:zombie");
        ServerLevel stage = host.server.m_129880_(MagePreviewService.DIMENSION);

        // The expected reply holds only while Iron's Spells is absent from the test host.
        MagePreviewClient.start(spec, MageSpec.Spell.defaults("irons_spellbooks:firebolt"));
        exchange();
        assertEquals("Preview unavailable: Install Iron's Spells to preview spells.", status());

        // This request follows the last one within 20 ticks, so it is refused with the wait
        // message before its content is judged.
        MagePreviewClient.startSkill(spec, SkillSpec.DEFAULT);
        exchange();
        assertEquals("Please wait a moment, then Replay.", status());

        // After waiting, the same request is judged on its content: SkillSpec.DEFAULT enables no
        // skill, so it is refused and the stage stays empty.
        waitOutTheRequestLimit();
        MagePreviewClient.startSkill(spec, SkillSpec.DEFAULT);
        exchange();
        assertEquals("Preview unavailable: Enable a skill to preview.", status());
        assertTrue(entities(stage.m_8583_()).stream().noneMatch(MagePreviewService::preview));
    }

    @Test
    void potionPreviewRoleButtonCyclesOnlyTheRulesRoles() {
        waitOutTheRequestLimit();
        // One press of the Role button must show ENEMY, because the button cycles only among the
        // roles this default poison rule allows.
        AbilitySpec.PotionRule enemyOnly = AbilitySpec.PotionRule.defaults("minecraft:poison");
        host.client.m_91152_(new PotionPreviewScreen(null, EntitySpec.defaults("minecraft:zombie"), enemyOnly));
        // The button is found by its label prefix rather than its position among the screen's
        // children.
        Button role = host.client.f_91080_.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.m_6035_().getString().startsWith("Role: ")).findFirst().orElseThrow();

        role.m_5691_();
        assertEquals("Role: ENEMY", role.m_6035_().getString());
        // The preview needs these ticks to restart with the chosen role, but the test asserts
        // nothing about the result.
        for (int tick = 0; tick < 22; tick++) host.run(""); // the preview restarts with the chosen role
    }

    /** The widget of the open screen whose message starts with the label. */
    private <T extends AbstractWidget> T widget(Class<T> type, String label) {
        // Delegates to TestHost.widget with a label-prefix predicate.
        return TestHost.widget(type, widget -> widget.m_6035_().getString().startsWith(label));
    }

    @Test
    void battlePreviewPutsTheDraftAndItsOpponentsOnTheStageAndRefusesTooManyOpponents() throws ReflectiveOperationException {
        waitOutTheRequestLimit();
        // The editor opened by this command holds the button that opens the battle preview of the
        // current draft.
        host.run("/hyrmeditor");
        widget(Button.class, "Watch current draft in combat").m_5691_();
        assertTrue(host.client.f_91080_ instanceof BattlePreviewScreen, String.valueOf(host.client.f_91080_));
        // The screen starts the battle 22 client ticks after it opens.
        for (int tick = 0; tick < 25; tick++) exchange();
        // The 25 exchanges leave three ticks of margin after the 22-tick start delay, so the stage
        // is filled by now.
        ServerLevel stage = host.server.m_129880_(MagePreviewService.DIMENSION);
        assertEquals(2, entities(stage.m_8583_()).stream().filter(MagePreviewService::preview).count(), "draft unit and opponent");
        assertEquals(2, entities(MagePreviewClient.scene().m_104735_()).size(), "their bodies in the client's frames");

        widget(Button.class, "Battle Settings").m_5691_();
        // The wheel over the form's rows brings the fifth, Opponents, to the top.
        for (int row = 0; row < 4; row++) host.client.f_91080_.m_6050_(200, 60, -1);
        // With the rows scrolled, the Opponents box can be found; 17 is refused by the settings,
        // so Apply must keep the form open and show the error.
        widget(EditBox.class, "Opponents").m_94144_("17");
        widget(Button.class, "Apply").m_5691_();
        assertEquals("Settings", host.client.f_91080_.getClass().getSimpleName(), "the form stays open");
        // The settings form's status line (EditorFormScreen.message).
        Field message = host.client.f_91080_.getClass().getSuperclass().getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Invalid preview scene settings", message.get(host.client.f_91080_));
        host.client.m_91152_(null);
    }
}
