/*
 * Checks the RTS view's movement keys for one selected militia unit whose template enables
 * walk-run, flight and swimming. The walk-run key sets the unit running, and the travel mode,
 * flight height and swim depth keys open screens whose choices are applied to the unit on the
 * server. The last test sends altitude and swimming level requests directly and expects them to be
 * ignored for an outdated selection revision or an altitude over 128. Setup spawns, marks and
 * enlists the unit, selects its client copy there, then turns Freecam on; teardown closes any
 * screen, turns Freecam off and discards the unit.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.WalkRunMode;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.WaterDepthNetwork;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/** The movement keys pressed in the RTS view with one selected hybrid unit (flies, swims, walks, may run). */
class MovementKeysTest {
    private final ExampleHost host = TestHost.get();
    private MilitiaEntity unit;
    private Mob copy;

    @BeforeEach
    void selectAHybridUnit() throws InterruptedException {
        // Lays a floor around the unit's spawn point at x 0.5, z -175.5.
        TestHost.floor(-10, 10, -180, -170, true);
        unit = HywEntityRegistry.MILITIA.get().m_20615_(host.level);
        unit.m_30586_(host.player.m_20148_());
        unit.m_6034_(0.5, 64, -175.5);
        host.level.m_7967_(unit);
        // The default militia spec is turned into JSON so the three extension flags can be set by
        // name, then turned back into an EntitySpec that is marked on the unit.
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("hundred_years_war:militia")).getAsJsonObject();
        JsonObject extensions = spec.getAsJsonObject("behavior").getAsJsonObject("extensions");
        extensions.addProperty("walkRunEnabled", true);
        extensions.addProperty("enableFlight", true);
        extensions.addProperty("enableSwimming", true);
        NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        TestHost.enlist(unit);
        // One tick lets the client learn of the spawned unit before its copy is looked up.
        host.run("");
        copy = (Mob) host.client.f_91073_.m_6815_(unit.m_19879_());
        assertNotNull(copy, "the client was not told of the unit");
        // These are the same steps as a click: clear on the server, add the copy on the client,
        // confirm the server received it, then tick and wait.
        host.run("/hyrmselect clear");
        ClientSelection.addEntities(List.of(copy));
        assertEquals(List.of(unit.m_20148_()), SelectionService.snapshot(host.player).state().selected());
        host.run("");
        Thread.sleep(150);
        // Freecam is on for every test in this class, so keys go through the RTS view's routing.
        Freecam.setEnabled(true);
    }

    @AfterEach
    void discard() {
        // A key test may leave a screen open, so it is closed here and the next test starts
        // without one.
        if (host.client.f_91080_ != null) host.client.m_91152_(null);
        Freecam.setEnabled(false);
        unit.m_146870_();
        host.run("/hyrmselect clear");
    }

    /**
     * A press and release of the mapping's key as HYW's keyboard routes it while the RTS view is up, followed by what
     * ClientRtsInputMixin adds at the router's return (the stand-in agent applies no injectors), then one tick.
     */
    private List<String> press(KeyMapping mapping) {
        // Action 1 then 0 is a press and its release, and each one passes the HYW router first and
        // then NativeRtsActions.
        for (int action : new int[]{1, 0}) {
            HywInputRouter.routeOwnedEvent(mapping.getKey(), action, 0, true);
            NativeRtsActions.routedKey(mapping.getKey(), action);
        }
        // The lines from that tick are returned; for a key that opens a screen they name the
        // screen, as in screen: LocomotionScreen.
        return host.run("");
    }

    private Button button(String label) {
        // Returns the first button on the open screen whose label starts with the given text, or
        // fails with a message naming the screen.
        for (GuiEventListener child : host.client.f_91080_.m_6702_()) {
            if (child instanceof Button button && button.m_6035_().getString().startsWith(label)) return button;
        }
        throw new AssertionError("No button " + label + " on " + host.client.f_91080_);
    }

    private EditBox heightBox() {
        for (GuiEventListener child : host.client.f_91080_.m_6702_()) {
            // The first edit box found is the one the test fills in.
            if (child instanceof EditBox box) return box;
        }
        throw new AssertionError("No height box on " + host.client.f_91080_);
    }

    @Test
    void walkRunKeySwitchesTheSelectedUnitToRunning() {
        assertFalse(WalkRunMode.running(unit));
        // press already runs one tick, and a second tick passes before both the server unit and
        // the client copy are checked.
        press(WalkRunKeys.TOGGLE);
        host.run("");
        assertTrue(WalkRunMode.running(unit), "the server set the unit running");
        assertTrue(WalkRunMode.running(copy), "the client was told");
    }

    @Test
    void travelModeKeyOpensTheChoiceThatSetsTheUnitsMode() {
        assertEquals(List.of("screen: LocomotionScreen"), press(TravelModeKey.TRAVEL_MODE));
        // The Flight button is activated, and one tick lets the choice reach the server.
        button("Flight").m_5691_();
        host.run("");
        assertEquals(HybridLocomotion.Mode.FLIGHT, HybridLocomotion.get(unit));
    }

    @Test
    void flightHeightKeyOpensTheAltitudeThatIsAppliedToTheUnit() {
        assertEquals(List.of("screen: FlightAltitudeScreen"), press(FlightHeightKey.FLIGHT_HEIGHT));
        // The box's text is set to 12 as if typed, and Apply then sends it.
        heightBox().m_94144_("12");
        button("Apply").m_5691_();
        host.run("");
        assertEquals(12, FlightAltitude.get(unit));
    }

    @Test
    void swimDepthKeyOpensTheSwimmingLevelThatIsAppliedToTheUnit() {
        assertEquals(List.of("screen: WaterDepthScreen"), press(WaterDepthKey.SWIM_DEPTH));
        heightBox().m_94144_("3");
        // Above bottom is the button that applies the typed 3 as the swimming level.
        button("Above bottom").m_5691_();
        host.run("");
        assertEquals(3, WaterDepth.get(unit));
    }

    @Test
    void settingRequestsForAnOutdatedSelectionOrOutOfRangeAreIgnored() {
        // Both requests carry the dimension and the selection revision, and the revision is read
        // from the player's current selection.
        var dimension = host.level.m_46472_().m_135782_();
        long revision = SelectionService.snapshot(host.player).state().revision();
        int depth = WaterDepth.get(unit);
        int altitude = FlightAltitude.get(unit);
        // revision - 1 is one behind the current selection, so both requests must leave the unit's
        // values as they were read above.
        WaterDepthNetwork.send(new WaterDepthNetwork.Request(dimension, revision - 1, 5));
        MovementNetwork.sendAltitude(new MovementNetwork.AltitudeRequest(dimension, revision - 1, 20));
        host.run("");
        assertEquals(depth, WaterDepth.get(unit), "swimming level for an outdated selection");
        assertEquals(altitude, FlightAltitude.get(unit), "altitude for an outdated selection");
        // The revision is current now, so only the altitude is out of range: 129 against the 128
        // limit.
        MovementNetwork.sendAltitude(new MovementNetwork.AltitudeRequest(dimension, revision, 129));
        host.run("");
        assertEquals(altitude, FlightAltitude.get(unit), "altitude above the 128 block limit");
        // 128 itself is applied, so the limit is inclusive.
        MovementNetwork.sendAltitude(new MovementNetwork.AltitudeRequest(dimension, revision, 128));
        host.run("");
        assertEquals(128, FlightAltitude.get(unit), "the limit itself is accepted");
    }
}
