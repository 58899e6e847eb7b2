/*
 * Tests check that combat features written into a template through the editor take effect on what
 * that template spawns. Most tests save a template through EditorNetwork and spawn its captain
 * with TemplateSpawner near z = -120.5. The counter test instead marks a plain militia with a
 * feature spec directly. Zombies are then placed as enlisted allies, enemies or strangers and the
 * server is advanced. Every placed or found mob is recorded in spawned, so that clear can discard
 * it, stop combat, clear the selection, and remove and purge the saved template.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Rule;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Type;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/** Combat features of a template saved in the editor, on the unit it spawns, its allies and its army. */
class CombatFeaturesTest {
    /**
     * All tests share this one template id, which is why clear removes it and purges its trash
     * entry after each test.
     */
    private static final String ID = "hyw_recruitment_manager:tfeatures_captain";
    private final ExampleHost host = TestHost.get();
    /**
     * Holds every mob this test placed or found near the anchor. clear discards them all, and the
     * reinforcement check uses the list to tell new mobs from old ones.
     */
    private final List<Mob> spawned = new ArrayList<>();

    /** A zombie template's JSON with these features enabled; the aura reaches the unit and its allies, zombies reinforce it. */
    private static JsonObject template(Type... types) {
        // Starts from a full zombie template serialized with the editor's own Gson, so the rules
        // added below land in the shape TemplateCodec.parse reads.
        JsonObject json = TemplateCodec.GSON.toJsonTree(new UnitTemplate(ID, "Captain", UnitCategory.MELEE_INFANTRY,
                "english", EntitySpec.defaults("minecraft:zombie"), null, SeatSpec.AUTO,
                List.of(new CostOption("Arrows", List.of(new CostOption.ItemCost("minecraft:arrow", 3)))), 5, 10,
                UnitRank.NORMAL, null)).getAsJsonObject();
        JsonArray rules = new JsonArray();
        for (Type type : types) {
            // Each rule starts from its type's defaults, switched on, and is then edited as JSON.
            // Passing a type twice yields two rules, which aTemplateNamingOneFeatureTwiceIsRefused
            // relies on.
            JsonObject rule = TemplateCodec.GSON.toJsonTree(Rule.defaults(type).withEnabled(true)).getAsJsonObject();
            // Every rule gets minecraft:zombie as its mobId, so any summons are zombies.
            rule.addProperty("mobId", "minecraft:zombie");
            // For aura types only the first aura rule is widened, to SELF and ALLIES, so a
            // stranger stays outside it.
            if (type.aura()) rule.getAsJsonArray("auraRules").get(0).getAsJsonObject()
                    .add("sides", TemplateCodec.GSON.toJsonTree(List.of("SELF", "ALLIES")));
            rules.add(rule);
        }
        JsonObject features = new JsonObject();
        features.add("rules", rules);
        // The features object sits at unit.features.rules in the template JSON.
        json.getAsJsonObject("unit").add("features", features);
        return json;
    }

    private <T extends Mob> T spawn(T mob, double x) {
        // Every placed mob shares y 64 and z = -120.5 with the captain's anchor, so only x sets
        // its distance from the captain.
        mob.m_6034_(x, 64, -120.5);
        host.level.m_7967_(mob);
        spawned.add(mob);
        return mob;
    }

    @AfterEach
    void clear() {
        host.run("/hyrmcombat stop");
        spawned.forEach(Mob::m_146870_);
        host.run("/hyrmselect clear");
        TemplateStore store = TemplateStore.get(host.server);
        store.find(ID).ifPresent(saved -> {
            // The template is removed first and its trash entry, keyed by TrashedUnit.key(saved,
            // null), is then purged, so nothing remains for the next test.
            store.remove(store.revision(), ID);
            store.purgeTrash(store.revision(), TrashedUnit.key(saved, null));
        });
    }

    /** Saves the template with these features through the editor and spawns its unit for the player at x = 0.5. */
    private Mob captain(Type... types) {
        // Lays a floor under the test area before anything is spawned on it.
        TestHost.floor(-10, 10, -125, -115, false);
        TemplateStore store = TemplateStore.get(host.server);
        // The JSON text goes through TemplateCodec.parse, the same path as an editor save, at the
        // store's current revision.
        EditorNetwork.save(store.revision(), TemplateCodec.parse(template(types).toString()));
        // Two runs give the editor the two server ticks it needs to apply the save.
        host.run("");
        host.run("");
        UnitTemplate saved = store.find(ID).orElseThrow(() -> new AssertionError("template not saved"));
        Vec3 anchor = new Vec3(0.5, 64, -120.5);
        // The player's UUID is passed in both owner positions, and the spawn must report success.
        assertTrue(TemplateSpawner.spawnRecruitment(host.level, anchor, host.player.m_20148_(), saved, false, host.player.m_20148_()));
        // Collects every mob within 4 blocks of the anchor and takes the first as the captain,
        // which assumes nothing else stood there.
        spawned.addAll(host.level.m_6443_(Mob.class, new AABB(anchor, anchor).m_82400_(4), mob -> true));
        return spawned.get(0);
    }

    @Test
    void savedFeaturesReachTheSpawnedUnitItsAllyAndItsArmyButNotAStranger() {
        // All three features go on one template to check that they coexist on the spawned unit.
        Mob unit = captain(Type.BUFF_AURA, Type.CROSSFIRE, Type.SUMMONS);
        Vec3 anchor = unit.m_20182_();
        for (Type type : List.of(Type.BUFF_AURA, Type.CROSSFIRE, Type.SUMMONS))
            assertTrue(NativeTemplateSettings.features(unit).enabled(type), type.toString());

        // Ally and stranger both stand close to the captain; only the ally is enlisted, and that
        // is the only difference between them.
        Zombie ally = TestHost.enlist(spawn(new Zombie(EntityType.f_20501_, host.level), 2.5));
        Zombie stranger = spawn(new Zombie(EntityType.f_20501_, host.level), -1.5);
        // Twenty runs give the aura time to apply its effect.
        for (int i = 0; i < 20; i++) host.run("");
        assertTrue(unit.m_21023_(MobEffects.f_19596_), "the unit's own aura");
        assertTrue(ally.m_21023_(MobEffects.f_19596_), "the ally");
        assertFalse(stranger.m_21023_(MobEffects.f_19596_), "the stranger");

        // Selecting the captain and ordering it to attack the stranger is what should make the
        // summons feature bring reinforcements.
        host.run("/hyrmselect add " + unit.m_20148_());
        host.run("/hyrmcombat attack " + stranger.m_20148_());
        for (int i = 0; i < 20; i++) host.run("");
        // Any mob within 8 blocks that this test did not already record counts as a reinforcement.
        // They are added to spawned so clear discards them too.
        List<Mob> reinforcements = host.level.m_6443_(Mob.class, new AABB(anchor, anchor).m_82400_(8),
                mob -> !spawned.contains(mob));
        spawned.addAll(reinforcements);
        assertFalse(reinforcements.isEmpty(), "no reinforcements");
        // Each reinforcement must belong to the player who owns the captain.
        for (Mob reinforcement : reinforcements)
            assertEquals(host.player.m_20148_(), UnitService.readIdentity(reinforcement).orElseThrow().ownerId());
    }

    @Test
    void aDyingUnitsDeathAbilityStrikesTheEnemyBesideItAndSparesItsAlly() {
        Mob unit = captain(Type.DEATH_ABILITY);
        // The ally stands at x = -1.5 and the enemy at x = 2.5, one on each side of the captain.
        Zombie ally = TestHost.enlist(spawn(new Zombie(EntityType.f_20501_, host.level), -1.5));
        Zombie enemy = spawn(new Zombie(EntityType.f_20501_, host.level), 2.5);
        float allyHealth = ally.m_21223_();
        float enemyHealth = enemy.m_21223_();
        // 1000 damage from a source tied to the enemy kills the captain in a single hit, which is
        // what should set off its death ability.
        unit.m_6469_(host.level.m_269111_().m_269333_(enemy), 1000);
        assertTrue(unit.m_21224_(), "the unit died");
        assertTrue(enemy.m_21223_() < enemyHealth, "the death strike hurt the enemy");
        // Exact equality shows that the death strike did not touch the ally at all.
        assertEquals(allyHealth, ally.m_21223_(), "the ally is spared");
    }

    @Test
    void aMilitiaWithCounterStrikesBackAtTheZombieWhoseBlowItsRaisedShieldBlocked() {
        TestHost.floor(-10, 10, -125, -115, false);
        // Starts from the militia defaults and grafts on only the features block built by
        // template. The militia thus carries COUNTER without any template being saved.
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("hundred_years_war:militia")).getAsJsonObject();
        spec.add("features", template(Type.COUNTER).getAsJsonObject("unit").get("features"));
        MilitiaEntity unit = spawn(HywEntityRegistry.MILITIA.get().m_20615_(host.level), 0.5);
        // The spec is attached directly to the spawned militia rather than coming from a saved
        // template.
        NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        TestHost.enlist(unit);
        Zombie enemy = spawn(new Zombie(EntityType.f_20501_, host.level), 0.5);
        enemy.m_6034_(0.5, 64, -118.5);
        unit.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
        unit.m_6672_(InteractionHand.OFF_HAND);
        // Five runs let the raised shield take effect before it is checked.
        for (int i = 0; i < 5; i++) host.run("");
        unit.m_146922_(0);
        assertTrue(unit.m_21254_(), "the shield is raised");
        float health = enemy.m_21223_();
        // The militia's health must stay at its maximum, because the shield took the blow, while
        // the counter lowers the zombie's health.
        enemy.m_7327_(unit);
        assertEquals(unit.m_21233_(), unit.m_21223_(), "the shield took the blow");
        assertTrue(enemy.m_21223_() < health, "the counter struck the zombie");
    }

    @Test
    void aTemplateNamingOneFeatureTwiceIsRefused() {
        TemplateStore store = TemplateStore.get(host.server);
        long revision = store.revision();
        // Waiting out any earlier operation's turn first makes the refusal come from the duplicate
        // feature rather than from the editor's rate limit.
        host.run("");
        host.run("");
        // Sent as the raw command the server receives, carrying JSON that names CROSSFIRE twice.
        EditorNetwork.receive(host.player, new EditorNetwork.Command(1, revision, template(Type.CROSSFIRE, Type.CROSSFIRE).toString()));
        host.client.m_91398_();
        var messages = host.client.f_91074_.messages();
        assertEquals("Select each combat feature at most once", messages.get(messages.size() - 1).getString());
        // An unchanged revision shows that the refused template changed nothing.
        assertEquals(revision, store.revision());
    }
}
