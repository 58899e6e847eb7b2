// Stand-in for the Hundred Years War mod's ClientPacketHandler (not the real class): the client's RTS sends through HYW's channel and its handling of what the server sends back.
package ydmsama.hundred_years_war.client.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.utils.BetterCombatClientCompatBridge;
import ydmsama.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.network.packets.ClientNoticePacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffAddEntityPacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffAttackPacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffFollowPacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffMovePacket;
import ydmsama.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import ydmsama.hundred_years_war.main.network.packets.EquipmentReplaceRequestPacket;
import ydmsama.hundred_years_war.main.network.packets.ScrollRecallHintRequestPacket;
import ydmsama.hundred_years_war.main.network.packets.SquadPacket;
import ydmsama.hundred_years_war.main.network.packets.UnitCommandPacket;

public final class ClientPacketHandler {
    private static EntityControlScreenPacket lastControlScreen;
    private static long lastNoSupplyDamageHint = -1L;
    private static int[] squadCounts = new int[0];

    private ClientPacketHandler() {
    }

    private static void command(String command, CompoundTag data) {
        ServerPacketHandler.sendToServer(new UnitCommandPacket(command, data));
    }

    private static CompoundTag at(Vec3 position, boolean queued) {
        CompoundTag data = new CompoundTag();
        data.m_128347_("X", position.f_82479_);
        data.m_128347_("Y", position.f_82480_);
        data.m_128347_("Z", position.f_82481_);
        data.m_128379_("Queued", queued);
        return data;
    }

    private static CompoundTag id(String id) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("Id", id);
        return data;
    }

    private static CompoundTag id(int id) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Id", id);
        return data;
    }

    // Selection and squads

    public static void sendSelectionPacket(List<UUID> units) {
        CompoundTag data = new CompoundTag();
        data.m_128365_("Ids", UnitCommandPacket.ids(units));
        command("select", data);
    }

    public static void sendSquadCreatePacket(int number) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Number", number);
        command("squad_create", data);
    }

    public static void sendSelectSquadPacket(int number) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Number", number);
        command("squad_select", data);
    }

    // Modes

    public static void sendAttackStrategyUpdate(AttackStrategy strategy) {
        command("attack_strategy", id(strategy.getId()));
    }

    public static void sendShieldModeUpdatePacket(ShieldUseMode mode) {
        command("shield_mode", id(mode.getId()));
    }

    public static void sendArcherAttackModeUpdatePacket(RangedAttackMode mode) {
        command("archer_mode", id(mode.getId()));
    }

    public static void sendCombatFormUpdatePacket(CombatFormMode mode) {
        command("combat_form", id(mode.getId()));
    }

    public static void sendSiegeModeTogglePacket(boolean active) {
        CompoundTag data = new CompoundTag();
        data.m_128379_("Active", active);
        command("siege_mode", data);
    }

    public static void sendHorseModeTogglePacket(boolean mounted) {
        CompoundTag data = new CompoundTag();
        data.m_128379_("Mounted", mounted);
        command("horse_mode", data);
    }

    // Orders

    /** "hold", "cancel" and the other plain commands of the action list. */
    public static void sendCommandPacket(String name, boolean queued) {
        CompoundTag data = new CompoundTag();
        data.m_128379_("Queued", queued);
        command(name, data);
    }

    public static void sendMoveCommandPacket(HitResult hit, boolean queued) {
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            command("move", at(hit.m_82450_(), queued));
        }
    }

    public static void sendMoveAttackCommandPacket(HitResult hit, boolean queued) {
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            command("attack_move", at(hit.m_82450_(), queued));
        }
    }

    /** An entity pick attacks that entity; a block pick attack-moves there. */
    public static void sendTargetUpdatePacket(HitResult hit, boolean queued) {
        if (hit instanceof EntityHitResult entityHit) {
            CompoundTag data = new CompoundTag();
            data.m_128362_("Entity", entityHit.m_82443_().m_20148_());
            data.m_128379_("Queued", queued);
            command("target", data);
        } else {
            sendMoveAttackCommandPacket(hit, queued);
        }
    }

    public static void sendFollowTargetPacket(EntityHitResult hit, boolean queued) {
        if (hit != null) {
            CompoundTag data = new CompoundTag();
            data.m_128362_("Entity", hit.m_82443_().m_20148_());
            data.m_128379_("Queued", queued);
            command("follow", data);
        }
    }

    public static void sendPatrolPointPacket(BlockHitResult hit, boolean queued) {
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            command("patrol", at(Vec3.m_82539_(hit.m_82425_()), queued));
        }
    }

    public static void sendBombardPositionPacket(Vec3 position) {
        command("bombard", at(position, false));
    }

    public static void sendDismountSelectedPacket() {
        sendCommandPacket("dismount", false);
    }

    public static void sendUnloadPassengersPacket(Vec3 point) {
        command("unload", at(point, false));
    }

    public static void sendFormationFacingUpdatePacket(float yaw, boolean queued) {
        CompoundTag data = new CompoundTag();
        data.m_128350_("Yaw", yaw);
        data.m_128379_("Queued", queued);
        command("formation_facing", data);
    }

    /** Faces the formation towards a point (from the selection's first unit). */
    public static void sendFormationFacingUpdatePacket(Vec3 point, boolean queued) {
        List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
        if (selected.isEmpty()) {
            return;
        }
        Vec3 delta = point.m_82546_(selected.get(0).m_20182_());
        sendFormationFacingUpdatePacket((float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D), queued);
    }

    public static void sendFormationSpacingUpdate(int grids) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Grids", grids);
        command("formation_spacing", data);
    }

    public static void sendFormationPacket(String type) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("Type", type);
        command("formation", data);
    }

    // Command staff

    public static void sendCommandStaffMovePacket(UUID staff, BlockPos pos, int priority) {
        sendCommandStaffMovePacket(staff, pos, priority, false);
    }

    public static void sendCommandStaffMovePacket(UUID staff, BlockPos pos, int priority, boolean internal) {
        ServerPacketHandler.sendToServer(new CommandStaffMovePacket(staff, pos, priority));
    }

    public static void sendCommandStaffAttackPacket(UUID staff, UUID target) {
        ServerPacketHandler.sendToServer(new CommandStaffAttackPacket(staff, target));
    }

    public static void sendCommandStaffFollowPacket(UUID staff) {
        ServerPacketHandler.sendToServer(new CommandStaffFollowPacket(staff));
    }

    public static void sendCommandStaffAddEntityPacket(UUID staff, UUID unit, boolean adding) {
        ServerPacketHandler.sendToServer(new CommandStaffAddEntityPacket(staff, unit, adding));
    }

    // Equipment, scrolls, recruitment

    public static void sendEquipmentReplaceRequest(UUID unit) {
        ServerPacketHandler.sendToServer(new EquipmentReplaceRequestPacket(unit));
    }

    public static void sendScrollRecallHintRequest(UUID unit) {
        ServerPacketHandler.sendToServer(new ScrollRecallHintRequestPacket(unit));
    }

    /** Asks for the recruitment catalogue of a category (null: all of them). */
    public static void requestRecruitmentData(String category) {
        CompoundTag data = new CompoundTag();
        if (category != null) {
            data.m_128359_("Category", category);
        }
        command("request_recruitment_data", data);
    }

    // What the server sends

    public static void handleSquad(SquadPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (packet.getEntityUUIDs().contains(entity.m_20148_())) {
                entities.add(entity);
            }
        }
        SelectionHandler.getInstance().setSelectedEntities(entities);
    }

    public static void handleEntityControlScreen(EntityControlScreenPacket packet) {
        lastControlScreen = packet;
    }

    /** The last unit control screen state the server sent, or null. */
    public static EntityControlScreenPacket getLastControlScreen() {
        return lastControlScreen;
    }

    public static void handleNotice(ClientNoticePacket packet) {
        CompoundTag data = packet.getData();
        switch (packet.getKind()) {
            case "scroll_recall_hint" -> EquipmentReplacementClientHelper.acceptScrollRecallHint(
                    data.m_128342_("Unit"), data.m_128471_("Recallable"));
            case "no_supply_damage" -> {
                Minecraft mc = Minecraft.m_91087_();
                lastNoSupplyDamageHint = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
            }
            case "clear_follow_target" -> SelectionHandler.getInstance().clearFollowTargetsOf(data.m_128342_("Entity"));
            case "attack_animation" -> BetterCombatClientCompatBridge.handleAttackAnimation(data.m_128451_("Entity"),
                    data.m_128471_("Stop"), data.m_128451_("Hand"), data.m_128461_("Name"),
                    data.m_128457_("Length"), data.m_128457_("Upswing"));
            case "squad_counts" -> squadCounts = data.m_128465_("Counts");
            default -> {
            }
        }
    }

    /** Game time of the last "unit without supply took damage" hint, or -1. */
    public static long getLastNoSupplyDamageHint() {
        return lastNoSupplyDamageHint;
    }

    public static int[] getSquadCounts() {
        return squadCounts.clone();
    }
}
