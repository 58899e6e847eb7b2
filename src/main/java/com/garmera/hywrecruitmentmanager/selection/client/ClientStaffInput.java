/*
 * Turns mouse input made while holding a command staff into team commands that go to the server. A
 * left press traces for an attack target or an attack-move point. A right press is recorded and
 * acted on when released: a short click follows, adds, removes or moves, and a hold of 500 ms or
 * more does an area selection. held() can fire that area selection while the button is still down.
 * The static press fields are shared between press(), held() and the release, and `members` is the
 * team set that ManagedTeamIndicator reads through inTeam().
 */
package com.garmera.hywrecruitmentmanager.selection.client;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.item.CommandStaffHandler;
import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.client.utils.ClientCreativeModeSettings;
import ydmsama.hundred_years_war.client.utils.CommandPickSanitizer;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.item.CommandStaffItem;
import ydmsama.hundred_years_war.main.utils.BlockTargetingHelper;

public final class ClientStaffInput {
    /**
     * pressed is the press time in milliseconds, and 0 means no right press is pending; captured
     * is the hit traced at press time; longHandled marks that held() already ran the long action
     * for this press.
     */
    private static long pressed; private static HitResult captured; private static boolean longHandled; private static Set<UUID> members = Set.of();
    /**
     * Set.copyOf keeps a private copy, so later changes to the caller's set do not reach inTeam().
     */
    public static void members(Set<UUID> ids) { members = Set.copyOf(ids); }
    /**
     * Returns false unless the main-hand item is a command staff whose UUID matches `staff`. It
     * then collects every entity in the client level that is in the staff's team and passes
     * ClientSelection.isEligible. custom becomes true as soon as one of them is not a
     * BaseCombatEntity.
     */
    public static boolean prepare(UUID staff) { Minecraft mc = Minecraft.m_91087_(); if (mc.f_91074_ == null || mc.f_91073_ == null || !(mc.f_91074_.m_21205_().m_41720_() instanceof CommandStaffItem) || !CommandStaffItem.getItemUUID(mc.f_91074_.m_21205_()).equals(staff)) return false; Set<UUID> ids = new HashSet<>(CommandStaffHandler.getInstance().getTeamEntityIds()); List<Entity> team = new ArrayList<>(); boolean custom = false; for (Entity e : mc.f_91073_.m_104735_()) if (ids.contains(e.m_20148_()) && ClientSelection.isEligible(e)) { team.add(e); if (!(e instanceof BaseCombatEntity)) custom = true; }
        // With no such entity, or no team entity loaded, it returns false and leaves the selection
        // alone. The comparison is made as sets, so order does not count, and selectionFinished()
        // only runs when the selection really changes.
        if (!custom) return false; SelectionHandler handler = SelectionHandler.getInstance(); if (!new HashSet<>(handler.getSelectedEntities()).equals(new HashSet<>(team))) { handler.setSelectedEntities(team); ClientSelection.selectionFinished(); }
        return true; }
    /**
     * Is true only while a command staff is in the main hand and freecam is off, so team
     * membership never shows in freecam or without the staff.
     */
    public static boolean inTeam(Entity e) { Minecraft mc = Minecraft.m_91087_(); return mc.f_91074_ != null && mc.f_91074_.m_21205_().m_41720_() instanceof CommandStaffItem && !Freecam.isEnabled() && members.contains(e.m_20148_()); }
    private ClientStaffInput() { }

    public static boolean press(long window, int button, int action) {
        // Input for other windows, input while a screen is open, with no player or level, in
        // freecam, or without a staff is not consumed (false), so normal handling goes on.
        Minecraft mc = Minecraft.m_91087_(); if (window != mc.m_91268_().m_85439_() || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || Freecam.isEnabled() || !(mc.f_91074_.m_21205_().m_41720_() instanceof CommandStaffItem)) return false;
        // Returning false for the middle button leaves it to the rest of the game, even with the
        // staff held.
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) return false; ItemStack stack = mc.f_91074_.m_21205_(); UUID staff = CommandStaffItem.getItemUUID(stack); CommandStaffHandler handler = CommandStaffHandler.getInstance();
        // An entity hit that is not a LivingEntity falls through to no action, and the press is
        // still consumed. Attack traces skip eligible units (see trace), so own units do not
        // become attack targets.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) { HitResult result = trace(true, false); if (result instanceof EntityHitResult er && er.m_82443_() instanceof LivingEntity) { handler.setAttackTargetEntity(er.m_82443_()); ClientPacketHandler.sendCommandStaffAttackPacket(staff, er.m_82443_().m_20148_()); message("attack"); } else if (result instanceof BlockHitResult hr) { BlockPos pos = target(hr); handler.setAttackMoveBlockPos(pos); ClientPacketHandler.sendCommandStaffMovePacket(staff, pos, 3); message("move_attack"); } return true; }
        if (button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return false;
        // The target is fixed at press time, so moving the camera during a hold does not change
        // what the release acts on.
        if (action == GLFW.GLFW_PRESS) { pressed = System.currentTimeMillis(); longHandled = false; captured = trace(false, false); return true; }
        // The press state is cleared before the checks, so a release with no matching press, or
        // one that held() already handled, does nothing more.
        if (action != GLFW.GLFW_RELEASE) return true; HitResult result = captured; captured = null; long duration = System.currentTimeMillis() - pressed; pressed = 0; if (result == null || longHandled) return true; boolean shift = mc.f_91074_.m_6144_(); Set<UUID> ids = new HashSet<>(handler.getTeamEntityIds());
        // Holding for 500 ms or more means area selection. Otherwise, a camera pitch above 80
        // means follow. An eligible entity toggles its command unit: with shift it is removed if
        // it is already in the team, and without shift it is added if it is not. Every other case
        // becomes a move: if the hit was an entity, the ground is traced again with blocks only,
        // and nothing happens if that trace gives null.
        if (duration >= 500) longSelection(staff, result, shift);
        else if (mc.f_91063_.m_109153_().m_90589_() > 80F) { handler.clearRenderData(); ClientPacketHandler.sendCommandStaffFollowPacket(staff); message("follow"); }
        else if (result instanceof EntityHitResult er && eligible(er.m_82443_()) && (shift ? ids.contains(ClientMountSeats.commandUnit(er.m_82443_()).m_20148_()) : !ids.contains(ClientMountSeats.commandUnit(er.m_82443_()).m_20148_()))) ClientPacketHandler.sendCommandStaffAddEntityPacket(staff, ClientMountSeats.commandUnit(er.m_82443_()).m_20148_(), !shift);
        else { HitResult ground = result instanceof BlockHitResult hr ? hr : trace(false, true); if (ground instanceof BlockHitResult hr) { BlockPos pos = target(hr); handler.setTargetBlockPos(pos); ClientPacketHandler.sendCommandStaffMovePacket(staff, pos, 1); message("move"); } }
        // Right-button input that got this far is always consumed, even when no command went out.
        return true; }

    public static void held() {
        // Runs only once per press: pressed must be set, longHandled unset, and at least 500 ms
        // must have passed.
        if (pressed == 0L || longHandled || System.currentTimeMillis() - pressed < 500L) return; Minecraft mc = Minecraft.m_91087_();
        // If the staff context is lost mid-hold, the press is dropped entirely, so the later
        // release finds no result and sends nothing.
        if (mc.f_91074_ == null || mc.f_91080_ != null || Freecam.isEnabled() || !(mc.f_91074_.m_21205_().m_41720_() instanceof CommandStaffItem)) { pressed = 0; captured = null; return; }
        // longHandled is set even when captured is null, so the release will not try again.
        longHandled = true; if (captured != null) longSelection(CommandStaffItem.getItemUUID(mc.f_91074_.m_21205_()), captured, mc.f_91074_.m_6144_()); }

    /**
     * With shift it sends a remove for every current team id and clears render data. Without shift
     * it adds nearby units.
     */
    private static void longSelection(UUID staff, HitResult result, boolean shift) {
        Minecraft mc = Minecraft.m_91087_(); CommandStaffHandler handler = CommandStaffHandler.getInstance(); Set<UUID> ids = new HashSet<>(handler.getTeamEntityIds());
        if (shift) { for (UUID id : ids) ClientPacketHandler.sendCommandStaffAddEntityPacket(staff, id, false); handler.clearRenderData(); return; }
        // An entity hit centres the area on the entity; a block or miss hit centres it on the hit
        // location.
        Vec3 center = result instanceof EntityHitResult er ? er.m_82443_().m_20182_() : result.m_82450_(); int added = 0;
        // The box grows by 10 on each side, giving a 20-block cube around the centre. ids already
        // holds the team, so ids.add fails for current members and for a second rider of the same
        // unit, and each unit is sent at most once.
        for (Entity e : mc.f_91073_.m_45933_(mc.f_91074_, new AABB(center, center).m_82400_(10D))) { if (eligible(e)) { Entity unit = ClientMountSeats.commandUnit(e); if (ids.add(unit.m_20148_())) { ClientPacketHandler.sendCommandStaffAddEntityPacket(staff, unit.m_20148_(), true); added++; } } }
        if (added > 0) mc.f_91074_.m_5661_(Component.m_237110_("message.hundred_years_war.command_staff.area_selection", added), true);
    }

    /**
     * Uses the command unit returned by ClientMountSeats.commandUnit. Direct control through
     * SelectionHandler also counts as eligible.
     */
    private static boolean eligible(Entity e) { return ClientSelection.isEligible(ClientMountSeats.commandUnit(e)) || SelectionHandler.getInstance().hasControl(e); }
    private static BlockPos target(BlockHitResult hit) { return BlockTargetingHelper.resolveCommandTargetPos(Minecraft.m_91087_().f_91073_, hit); }
    private static void message(String action) { Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237115_("message.hundred_years_war.command_staff." + action), true); }

    /**
     * Casts a 200-block ray from the camera along its view and returns the nearest entity hit, or
     * the block result if no entity hit is closer.
     */
    private static HitResult trace(boolean attack, boolean blocksOnly) {
        Minecraft mc = Minecraft.m_91087_(); Camera camera = mc.f_91063_.m_109153_(); Vec3 eye = camera.m_90583_(); Vec3 end = eye.m_82549_(Vec3.m_82498_(camera.m_90589_(), camera.m_90590_()).m_82490_(200.0));
        // A null from the sanitizer ends the trace with null, which press() treats as no target.
        BlockHitResult block = CommandPickSanitizer.sanitizeBlockHitResult(mc.f_91073_, mc.f_91074_, eye, end, mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_))); if (block == null) return null; if (blocksOnly) return block;
        // 40000 is 200 squared, the squared ray length, so on a block miss any entity hit along
        // the ray can win.
        double nearest = block.m_6662_() == HitResult.Type.MISS ? 40000D : eye.m_82557_(block.m_82450_()); Entity found = null; Vec3 foundPos = null; new HashSet<>(CommandStaffHandler.getInstance().getTeamEntityIds()); mc.f_91074_.m_6144_();
        // In attack mode, eligible units are skipped unless the player passes m_7500_ and creative
        // control of all units is enabled. Each candidate's box is padded by 0.3, so thin entities
        // are easier to pick.
        for (Entity e : mc.f_91073_.m_45933_(mc.f_91074_, new AABB(eye, end).m_82400_(1.0))) { if (!(e.m_6084_() && e.m_6087_() && (!attack || mc.f_91074_.m_7500_() && ClientCreativeModeSettings.canControlAllUnits() || !eligible(e)))) continue; Optional<Vec3> hit = e.m_20191_().m_82400_(0.3).m_82371_(eye, end); if (hit.isPresent() && eye.m_82557_(hit.get()) < nearest) { nearest = eye.m_82557_(hit.get()); found = e; foundPos = hit.get(); } }
        return found == null ? block : new EntityHitResult(found, foundPos);
    }
}
