/*
 * Builds, draws and runs the free-camera action list for the current unit selection. actions()
 * gathers the actions of each selected unit and of its eligible mob passengers, merges them into
 * one row per keybinding id with a majority state, and then appends extra rows for formation
 * facing, travel mode, cavalry autonomy, flight height, swim depth, digging and walk/run. render()
 * draws those rows stacked above the bottom of the screen, while routedKey() and mouse() rebuild
 * the same list to match a key press or a left click to a row and hand it to perform(). The static
 * consumedLeft flag ties a handled left press in mouse() to the swallowing of its release.
 */
package com.garmera.hywrecruitmentmanager.selection.client;

import com.garmera.hywrecruitmentmanager.abilities.PointAttack;
import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.breaking.client.DigKeys;
import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;
import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.client.CarrierState;
import com.garmera.hywrecruitmentmanager.mounts.client.CavalryAutonomyKey;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.WalkRunMode;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.movement.client.FlightAltitudeScreen;
import com.garmera.hywrecruitmentmanager.movement.client.FlightHeightKey;
import com.garmera.hywrecruitmentmanager.movement.client.LocomotionScreen;
import com.garmera.hywrecruitmentmanager.movement.client.NativeCommandMessages;
import com.garmera.hywrecruitmentmanager.movement.client.TravelModeKey;
import com.garmera.hywrecruitmentmanager.movement.client.WalkRunKeys;
import com.garmera.hywrecruitmentmanager.movement.client.WaterDepthKey;
import com.garmera.hywrecruitmentmanager.movement.client.WaterDepthScreen;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.RtsHorseModeClientState;
import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.ui.UIStyle;
import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.main.entity.action.Action;
import ydmsama.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import ydmsama.hundred_years_war.main.entity.action.AttackAction;
import ydmsama.hundred_years_war.main.entity.action.CancelAction;
import ydmsama.hundred_years_war.main.entity.action.CombatFormAction;
import ydmsama.hundred_years_war.main.entity.action.DismountAction;
import ydmsama.hundred_years_war.main.entity.action.HoldAction;
import ydmsama.hundred_years_war.main.entity.action.ModeAction;
import ydmsama.hundred_years_war.main.entity.action.PatrolAction;
import ydmsama.hundred_years_war.main.entity.action.PositionAttackAction;
import ydmsama.hundred_years_war.main.entity.action.ShieldModeAction;
import ydmsama.hundred_years_war.main.entity.action.UnloadAction;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;

/**
 * Static-only helper; its one piece of mutable state is consumedLeft, shared by mouse() and
 * consumeLeftRelease().
 */
public final class NativeRtsActions {
    /**
     * Set when mouse() acts on a left press over a row, and cleared by the next left release in
     * mouse() or by consumeLeftRelease(), so that release is reported as handled.
     */
    private static boolean consumedLeft;
    private NativeRtsActions(){}

    /**
     * True only when a level is loaded, no screen is open, the options flag f_92062_ is off, the
     * free camera is on and build mode is off, and the selection has something to command: a
     * managed mount selection, or an eligible entity that can toggle autonomy or is a mob allowed
     * to walk/run.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91080_ == null && !mc.f_91066_.f_92062_ && Freecam.isEnabled()
                && !HotKeyManager.isBuildModeEnabled()
                && (ClientMount.hasManagedSelection()
                || ClientSelection.selectedEntities().stream().anyMatch(e -> ClientSelection.isEligible(e)
                && (ClientMount.canToggleAutonomous(e)
                || e instanceof net.minecraft.world.entity.Mob m && WalkRunMode.allowed(m))));
    }

    /** Keybind row shown in the action HUD list. */
    public record ActionRow(String id, Component text, KeyMapping key, int state) {
    }

    /**
     * Row order follows insertion into the LinkedHashMap: key ids in the order first met across
     * the entities, followed by the fixed extra rows in the order they are appended below.
     */
    public static List<ActionRow> actions() {
        Map<String, List<Action>> byKey = new LinkedHashMap<>();
        // Selected entities are mapped through ClientMountSeats.commandUnit, kept only while
        // m_6084_ holds, and deduplicated, so two selections that resolve to the same unit count
        // once.
        List<Entity> units = ClientSelection.selectedEntities().stream()
                .map(ClientMountSeats::commandUnit).filter(Entity::m_6084_).distinct().toList();
        List<Entity> actionEntities = new ArrayList<>(units);
        // Eligible mob passengers of each unit join the list, but only for their mode toggles (see
        // the filter below), and each is added at most once.
        for (Entity unit : units) for (Entity passenger : unit.m_20197_())
            if (passenger instanceof net.minecraft.world.entity.Mob && ClientSelection.isEligible(passenger)
                    && !actionEntities.contains(passenger)) actionEntities.add(passenger);
        for (Entity entity : actionEntities) {
            List<Action> actions;
            // Combat entities start from their own action list, which is copied so the adjustments
            // below leave the entity's list unchanged.
            if (entity instanceof BaseCombatEntity combat) {
                actions = new ArrayList<>(combat.getActions());
                // The shield toggle is added only when none is present, so an entity never votes
                // twice for the same shield key.
                if (ManagedShields.supports(combat)
                        && actions.stream().noneMatch(ShieldModeAction.class::isInstance))
                    actions.add(new ShieldModeAction(ManagedShields.mode(combat).getId()));
                // A managed template with shields turned off removes the shield toggle even when
                // ManagedShields supports the entity.
                if (NativeTemplateSettings.managed(combat)
                        && !NativeTemplateSettings.behavior(combat).extensions().useShield())
                    actions.removeIf(ShieldModeAction.class::isInstance);
                // Bow holders whose managed template turns off arrow volleys lose both the point
                // attack and the ranged mode toggle.
                if (combat.m_21093_(stack -> stack.m_41720_() instanceof net.minecraft.world.item.BowItem)
                        && NativeTemplateSettings.managed(combat)
                        && !NativeTemplateSettings.behavior(combat).extensions().arrowVolley())
                    actions.removeIf(action -> action instanceof PositionAttackAction
                            || action instanceof ArcherAttackModeAction);
            } else if (ClientSelection.isEligible(entity)) {
                actions = new ArrayList<>();
                // Workers get no attack command; hold, cancel and patrol are always offered.
                if (ClientSelection.category(entity) != UnitCategory.WORKER) actions.add(new AttackAction());
                actions.add(new HoldAction());
                actions.add(new CancelAction());
                actions.add(new PatrolAction());
                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    if (ManagedLoadouts.enabled(mob)) actions.add(new CombatFormAction(ManagedLoadouts.mode(mob).id()));
                    if (PointAttack.supports(mob)) actions.add(new PositionAttackAction());
                    if (ArrowVolley.supportsMode(mob)) actions.add(new ArcherAttackModeAction(ArrowVolley.mode(mob).getId()));
                    if (ManagedShields.supports(mob)) actions.add(new ShieldModeAction(ManagedShields.mode(mob).getId()));
                }
                // Dismount is offered when the entity is riding something or when its driving
                // entity carries passengers.
                if (entity.m_20159_() || !ClientMountSeats.drivingEntity(entity).m_20197_().isEmpty()) actions.add(new DismountAction());
            } else continue;
            // For managed loadouts any existing combat form toggle is replaced, so the row's state
            // comes from ManagedLoadouts.mode rather than the entity's own action.
            if (entity instanceof net.minecraft.world.entity.Mob managed && ManagedLoadouts.enabled(managed)) {
                actions.removeIf(CombatFormAction.class::isInstance);
                actions.add(new CombatFormAction(ManagedLoadouts.mode(managed).id()));
            }
            // Unload appears only for supported transports that currently carry passengers.
            if (CustomSiegeTransport.supports(entity) && !entity.m_20197_().isEmpty())
                actions.add(new UnloadAction());
            // Passengers that are not command units keep just the four mode toggles, so they vote
            // on those states but add no movement or attack rows.
            if (!units.contains(entity))
                actions.removeIf(a -> !(a instanceof PositionAttackAction) && !(a instanceof ArcherAttackModeAction)
                        && !(a instanceof ShieldModeAction) && !(a instanceof CombatFormAction));
            // entityKeys lets each entity contribute at most one action per key id, so the
            // majority counts below are per entity, not per action.
            Set<String> entityKeys = new HashSet<>();
            for (Action action : actions)
                if (entityKeys.add(action.getKeyBindingId())) byKey.computeIfAbsent(action.getKeyBindingId(), ignored -> new ArrayList<>()).add(action);
        }
        List<ActionRow> result = new ArrayList<>();
        for (Map.Entry<String, List<Action>> entry : byKey.entrySet()) {
            List<Action> list = entry.getValue();
            // The first collected action supplies the label and is the fallback for the state key.
            Action action = list.get(0);
            KeyMapping key = keyMapping(entry.getKey());
            Component label = action instanceof PositionAttackAction ? Component.m_237113_("Attack Point")
                    : Component.m_237115_("action.hundred_years_war." + action.getName().toLowerCase(Locale.ROOT));
            Component text;
            int currentState = 0;
            // For mode actions each entity votes for its state index; the index with the most
            // votes wins, and because the comparison is strict a tie goes to the lower index, e.g.
            // counts [2, 3, 3] give state 1.
            if (action instanceof ModeAction mode && mode.getStateCount() > 0) {
                int[] counts = new int[mode.getStateCount()];
                for (Action candidate : list) if (candidate instanceof ModeAction modeAction) ++counts[modeAction.getStateIndex()];
                for (int i = 1; i < counts.length; ++i) if (counts[i] > counts[currentState]) currentState = i;
                int stateIndex = currentState;
                // The displayed state key comes from the first action in the winning state,
                // falling back to the first action if none matches.
                String stateKey = list.stream().filter(ModeAction.class::isInstance).map(ModeAction.class::cast)
                        .filter(candidate -> candidate.getStateIndex() == stateIndex).findFirst().orElse(mode).getStateKey();
                text = Component.m_237110_("action.hundred_years_war.format.toggle", label, keyName(key), stateLabel(stateKey));
            } else if (action.isToggleAction()) {
                // The horse toggle reads its state from RtsHorseModeClientState; other toggles
                // need a strict majority, e.g. 2 of 4 on gives 2 > 2 false, so off, and 3 of 4
                // gives on.
                boolean active = entry.getKey().equals("key.hyw.horseToggle")
                        ? RtsHorseModeClientState.getDisplayState(units)
                        : list.stream().filter(Action::getCurrentState).count() > list.size() / 2;
                currentState = active ? 1 : 0;
                text = Component.m_237110_("action.hundred_years_war.format.toggle", label, keyName(key),
                        stateLabel("action.hundred_years_war.state." + (active ? "on" : "off")));
            } else text = Component.m_237110_("action.hundred_years_war.format.basic", label, keyName(key));
            // The stored state is what perform() later reads for the siege and mode toggles.
            result.add(new ActionRow(entry.getKey(), text, key, currentState));
        }
        // The formation-facing row is added whenever there is at least one live command unit.
        if (!units.isEmpty()) {
            KeyMapping key = HotKeyManager.getFormationFacingKey();
            result.add(new ActionRow("formation_facing", Component.m_237110_("action.hundred_years_war.format.basic",
                    Component.m_237115_("action.hundred_years_war.formationfacing"), keyName(key)), key, 0));
        }
        // Travel mode, flight height and swim depth rows are checked on each unit's driving
        // entity, so a rider shows them when its mount supports the mode.
        if (units.stream().map(ClientMountSeats::drivingEntity).filter(net.minecraft.world.entity.Mob.class::isInstance).map(net.minecraft.world.entity.Mob.class::cast).anyMatch(HybridLocomotion::supports)) {
            KeyMapping travelKey = TravelModeKey.TRAVEL_MODE;
            result.add(new ActionRow("locomotion", Component.m_237110_("action.hundred_years_war.format.basic",
                    Component.m_237113_("Travel Mode"), keyName(travelKey)), travelKey, 0));
        }
        if (units.stream().anyMatch(ClientMount::canToggleAutonomous)) {
            // For each unit that can toggle autonomy, the vehicle from m_20202_ is used when it is
            // a mob, otherwise the unit itself; duplicates collapse so a shared mount votes once.
            List<net.minecraft.world.entity.Mob> carriers = units.stream()
                    .filter(ClientMount::canToggleAutonomous).map(e -> { Entity v = e.m_20202_(); return v instanceof net.minecraft.world.entity.Mob m ? m : e; })
                    .filter(net.minecraft.world.entity.Mob.class::isInstance).map(net.minecraft.world.entity.Mob.class::cast)
                    .distinct().toList();
            // Same strict-majority rule as the toggles above: 1 autonomous carrier of 2 reads as
            // off.
            boolean on = carriers.stream().filter(CarrierState::autonomous).count() > carriers.size() / 2;
            KeyMapping key = CavalryAutonomyKey.AUTONOMOUS_CAVALRY;
            result.add(new ActionRow("cavalry_autonomous", Component.m_237110_("action.hundred_years_war.format.toggle",
                    Component.m_237113_("Autonomous Cavalry"), keyName(key), stateLabel("action.hundred_years_war.state." + (on ? "on" : "off"))), key, on ? 1 : 0));
        }
        if (units.stream().map(ClientMountSeats::drivingEntity).filter(net.minecraft.world.entity.Mob.class::isInstance).map(net.minecraft.world.entity.Mob.class::cast).anyMatch(FlightAltitude::supports)) {
            KeyMapping flightKey = FlightHeightKey.FLIGHT_HEIGHT;
            result.add(new ActionRow("flight_height", Component.m_237110_("action.hundred_years_war.format.basic",
                    Component.m_237113_("Flight Height"), keyName(flightKey)), flightKey, 0));
        }
        if (units.stream().map(ClientMountSeats::drivingEntity).filter(net.minecraft.world.entity.Mob.class::isInstance).map(net.minecraft.world.entity.Mob.class::cast).anyMatch(WaterDepth::supports)) {
            KeyMapping swimKey = WaterDepthKey.SWIM_DEPTH;
            result.add(new ActionRow("swim_depth", Component.m_237110_("action.hundred_years_war.format.basic",
                    Component.m_237113_("Swimming Level"), keyName(swimKey)), swimKey, 0));
        }
        // Break-through-only digging shows just the dig row; otherwise a second row shows and
        // cycles the dig selection mode.
        if (ClientDigging.capable()) {
            var digKey = DigKeys.DIG;
            var modeKey = DigKeys.MODE;
            result.add(new ActionRow("dig", Component.m_237113_((ClientDigging.breakThroughOnly()
                    ? "Break through [" : "Dig [") + keyName(digKey) + "]"), digKey, 0));
            if (!ClientDigging.breakThroughOnly()) {
                result.add(new ActionRow("dig_mode", Component.m_237113_("Dig selection: "
                        + ClientDigging.modeLabel()
                        + " [" + keyName(modeKey) + "]"), modeKey, 0));
            }
        }
        // A unit qualifies only if it is allowed to walk/run and the mob that drives its command
        // unit is allowed too; duplicates collapse so a rider and its mount count once.
        List<net.minecraft.world.entity.Mob> walkRunUnits = units.stream().filter(ClientSelection::isEligible)
                .filter(net.minecraft.world.entity.Mob.class::isInstance).map(net.minecraft.world.entity.Mob.class::cast)
                .filter(WalkRunMode::allowed).map(MountService::commandUnit)
                .map(MountService::drivingMob)
                .filter(WalkRunMode::allowed).distinct().toList();
        if (!walkRunUnits.isEmpty()) {
            KeyMapping key = WalkRunKeys.TOGGLE;
            // All running shows Run with state 1; some running shows Mixed and all walking shows
            // Walk, both with state 0.
            boolean all = walkRunUnits.stream().allMatch(WalkRunMode::running);
            boolean any = walkRunUnits.stream().anyMatch(WalkRunMode::running);
            result.add(new ActionRow("walk_run", Component.m_237110_("action.hundred_years_war.format.toggle",
                    Component.m_237113_("Walk / Run"), keyName(key),
                    Component.m_237113_(all ? "Run" : any ? "Mixed" : "Walk").m_130940_(ChatFormatting.YELLOW)),
                    key, all ? 1 : 0));
        }
        return result;
    }

    /**
     * Keys ending in .lob or .flat get literal labels; other keys are translated and colored green
     * for .on, red for .off and yellow for anything else.
     */
    private static Component stateLabel(String key) {
        if (key.endsWith(".lob")) return Component.m_237113_("High").m_130940_(ChatFormatting.YELLOW);
        if (key.endsWith(".flat")) return Component.m_237113_("Direct").m_130940_(ChatFormatting.YELLOW);
        return Component.m_237115_(key).m_130940_(key.endsWith(".on") ? ChatFormatting.GREEN : key.endsWith(".off") ? ChatFormatting.RED : ChatFormatting.YELLOW);
    }

    /**
     * Rows whose key id has no mapping carry a null key and show an empty key name.
     */
    private static String keyName(KeyMapping key) { return key == null ? "" : key.m_90863_().getString(); }

    /**
     * Rows are 12 pixels tall and the stack ends 10 pixels above the bottom edge, e.g. height 240
     * with 5 rows gives top 240 - 60 - 10 = 170, so the last row spans 218 to 230.
     */
    public static int top(int count) {
        return Minecraft.m_91087_().m_91268_().m_85446_() - count * 12 - 10;
    }

    /**
     * Returns false without drawing when the list is inactive, so callers can tell whether it was
     * shown.
     */
    public static boolean render(GuiGraphics g) {
        if (!active()) return false;
        Minecraft mc = Minecraft.m_91087_();
        List<ActionRow> list = actions();
        // Raw cursor coordinates are scaled by the ratio of m_85445_/m_85446_ to
        // m_85443_/m_85444_, the same space the rows are drawn in.
        double mouseX = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        double mouseY = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        for (int i = 0; i < list.size(); i++) {
            ActionRow row = list.get(i);
            int y = top(list.size()) + i * 12;
            // Text starts at x 10, and the hover band runs from x 5 to 5 pixels past the text end
            // across the row's 12-pixel slot; mouse() uses the same band for clicks.
            boolean hovered = mouseX >= 5 && mouseX <= 15 + mc.f_91062_.m_92852_(row.text()) && mouseY >= y && mouseY < y + 12;
            UIStyle.drawString(g, mc.f_91062_, row.text(), 10, y, hovered ? 0xFFE5A0 : 0xFFFFFF);
        }
        return true;
    }

    /**
     * Acts only on a press (action 1) of a non-mouse key, and not while the camera is rotating or
     * the roll button is held.
     */
    public static void routedKey(InputConstants.Key raw, int action) {
        if (!active() || ydmsama.hundred_years_war.client.freecam.Freecam.isRotateCamera()
                || ydmsama.hundred_years_war.client.freecam.Freecam.getCamRollButtonHoldTicks() > 0
                || action != 1 || raw.m_84868_() == InputConstants.Type.MOUSE) return;
        // The first row whose key matches the event is the only one considered; the method returns
        // after it.
        for (ActionRow row : actions()) {
            if (row.key() != null && HywInputRouter.isActiveEvent(row.key(), raw, action)) {
                // With a generic selection or any autonomous unit, the three mode toggles are
                // performed here and their key is cleared through HywInputRouter before returning.
                boolean sharedOwnerCommand = ClientCombat.hasGenericSelection() || unitsAutonomous();
                boolean sharedModeToggle = sharedOwnerCommand && (row.id().equals("key.hyw.shieldModeToggle")
                        || row.id().equals("key.hyw.archerAttackModeToggle")
                        || row.id().equals("key.hyw.combatFormToggle"));
                if (sharedModeToggle) {
                    perform(row);
                    HywInputRouter.clear(row.key());
                    return;
                }
                // When any selected combat entity owns an action with this key id, or the row is
                // formation facing, the row is not performed here.
                boolean nativeCommandOwner = ClientSelection.selectedEntities().stream()
                        .filter(BaseCombatEntity.class::isInstance).map(BaseCombatEntity.class::cast).anyMatch(entity ->
                        row.id().equals("formation_facing") || entity.getActions().stream()
                                .anyMatch(nativeAction -> nativeAction.getKeyBindingId().equals(row.id())));
                if (!nativeCommandOwner) perform(row);
                return;
            }
        }
    }

    /**
     * True if any selected entity's command unit is a mob that CarrierState reports as autonomous.
     */
    private static boolean unitsAutonomous() {
        return ClientSelection.selectedEntities().stream().map(ClientMountSeats::commandUnit)
                .filter(net.minecraft.world.entity.Mob.class::isInstance)
                .map(net.minecraft.world.entity.Mob.class::cast)
                .anyMatch(CarrierState::autonomous);
    }

    /**
     * Returns true once per consumed left press and clears the flag, so a second call returns
     * false.
     */
    public static boolean consumeLeftRelease() { if (!consumedLeft) return false; consumedLeft = false; return true; }

    public static boolean mouse(int button, int action) {
        // A left release is checked before the active test, so a release after the list closes is
        // still swallowed once.
        if (button == 0 && action == 0 && consumedLeft) { consumedLeft = false; return true; }
        if (!active() || Freecam.isRotateCamera() || Freecam.getCamRollButtonHoldTicks() > 0 || button != 0 || action != 1) return false;
        Minecraft mc = Minecraft.m_91087_();
        List<ActionRow> list = actions();
        double x = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        double y = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        // The row index comes from the cursor's offset below the top of the stack, e.g. top 170
        // and y 195 give floor(25 / 12) = 2; floor keeps a cursor above the stack negative so it
        // is rejected.
        int index = (int) Math.floor((y - top(list.size())) / 12);
        if (index < 0 || index >= list.size()) return false;
        ActionRow row = list.get(index);
        if (x < 5 || x > 15 + mc.f_91062_.m_92852_(row.text())) return false;
        // Marking the press as consumed makes the matching release return true instead of reaching
        // other handlers.
        perform(row); consumedLeft = true;
        return true;
    }

    private static void perform(ActionRow row) {
        // Every row other than the two dig rows cancels a pending dig preview first.
        if (!row.id().equals("dig") && !row.id().equals("dig_mode")) ClientDigging.cancelPreview();
        // The first switch shows a feedback message for some ids; the second carries out the
        // action, so ids such as attack or dismount appear in both.
        switch (row.id()) {
            case "key.hyw.attackCommand" -> NativeCommandMessages.show("msg.hyw.attack", ChatFormatting.RED, false);
            case "key.hyw.patrolToggle" -> NativeCommandMessages.show("msg.hyw.patrol", ChatFormatting.BLUE, false);
            case "formation_facing" -> NativeCommandMessages.show("msg.hyw.formationFacing", ChatFormatting.YELLOW, false);
            case "key.hyw.dismount" -> NativeCommandMessages.show("action.hundred_years_war.dismount", ChatFormatting.YELLOW, false);
            case "key.hyw.bombardPosition" -> NativeCommandMessages.show("msg.hyw.bombard", ChatFormatting.RED, false);
            case "key.hyw.unloadPassengers" -> NativeCommandMessages.show("msg.hyw.unloadpassengers", ChatFormatting.YELLOW, false);
            default -> { }
        }
        switch (row.id()) {
            case "walk_run" -> WalkRunKeys.requestToggle();
            case "dig" -> ClientDigging.arm();
            case "dig_mode" -> ClientDigging.toggleMode();
            // Hold, cancel and dismount clear the current hotkey mode before issuing their
            // command, while attack, patrol, formation facing, bombard and unload set a named
            // hotkey mode instead.
            case "key.hyw.holdToggle" -> { HotKeyManager.setCurrentActive(""); ClientMovement.command("hold"); }
            case "key.hyw.cancelCommand" -> {
                HotKeyManager.setCurrentActive("");
                ClientMovement.command("cancel");
                SelectionHandler.ClearAllRendering();
            }
            case "key.hyw.dismount" -> { HotKeyManager.setCurrentActive(""); ClientMount.dismount(); }
            case "key.hyw.attackCommand" -> HotKeyManager.setCurrentActive("attack");
            case "key.hyw.patrolToggle" -> HotKeyManager.setCurrentActive("patrol");
            case "formation_facing" -> HotKeyManager.setCurrentActive("formation_facing");
            case "flight_height" -> Minecraft.m_91087_().m_91152_(new FlightAltitudeScreen());
            case "locomotion" -> Minecraft.m_91087_().m_91152_(new LocomotionScreen());
            case "cavalry_autonomous" -> ClientMount.autonomous();
            case "swim_depth" -> Minecraft.m_91087_().m_91152_(new WaterDepthScreen());
            case "key.hyw.bombardPosition" -> HotKeyManager.setCurrentActive("bombard");
            case "key.hyw.unloadPassengers" -> HotKeyManager.setCurrentActive("unload");
            // Sends true when the row's majority state is off, asking for the opposite of what
            // most units show.
            case "key.hyw.siegeModeToggle" -> ClientPacketHandler.sendSiegeModeTogglePacket(row.state() == 0);
            case "key.hyw.horseToggle" -> ClientPacketHandler.sendHorseModeTogglePacket(
                    RtsHorseModeClientState.toggleTargetState(ClientSelection.selectedEntities()));
            // Each mode toggle treats the row's majority state index as the mode id, sends the
            // mode after it and shows the new mode's state key.
            case "key.hyw.shieldModeToggle" -> {ShieldUseMode next=ShieldUseMode.fromId(row.state()).next();ClientPacketHandler.sendShieldModeUpdatePacket(next);NativeCommandMessages.mode("action.hundred_years_war.shieldmode", next.getStateKey());}
            case "key.hyw.archerAttackModeToggle" -> {RangedAttackMode next=RangedAttackMode.fromId(row.state()).next();ClientPacketHandler.sendArcherAttackModeUpdatePacket(next);NativeCommandMessages.mode("action.hundred_years_war.attackmode", next.getStateKey());}
            case "key.hyw.combatFormToggle" -> {CombatFormMode next=CombatFormMode.fromId(row.state()).next();ClientPacketHandler.sendCombatFormUpdatePacket(next);NativeCommandMessages.mode("action.hundred_years_war.combatform", next.getStateKey());}
            default -> {}
        }
    }

    /**
     * Maps keybinding ids to HotKeyManager keys; any other id, including those of the extra rows,
     * yields null, and routedKey skips rows with a null key.
     */
    private static KeyMapping keyMapping(String id) {
        return switch (id) {
            case "key.hyw.attackCommand" -> HotKeyManager.getAttackCommandKey();
            case "key.hyw.holdToggle" -> HotKeyManager.getHoldCommandKey();
            case "key.hyw.cancelCommand" -> HotKeyManager.getCancelCommandKey();
            case "key.hyw.patrolToggle" -> HotKeyManager.getPatrolToggleKey();
            case "key.hyw.dismount" -> HotKeyManager.getDismountKey();
            case "key.hyw.bombardPosition" -> HotKeyManager.getBombardPositionKey();
            case "key.hyw.unloadPassengers" -> HotKeyManager.getUnloadPassengersKey();
            case "key.hyw.siegeModeToggle" -> HotKeyManager.getSiegeModeToggleKey();
            case "key.hyw.horseToggle" -> HotKeyManager.getHorseModeToggleKey();
            case "key.hyw.shieldModeToggle" -> HotKeyManager.getShieldModeToggleKey();
            case "key.hyw.archerAttackModeToggle" -> HotKeyManager.getArcherAttackModeToggleKey();
            case "key.hyw.combatFormToggle" -> HotKeyManager.getCombatFormToggleKey();
            default -> null;
        };
    }
}
