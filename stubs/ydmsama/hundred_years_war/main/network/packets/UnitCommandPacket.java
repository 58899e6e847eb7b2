// Stand-in for the Hundred Years War mod's RTS command packets (not a real class): one client-to-server message for the unit commands of the RTS view, named by command with its arguments in a tag.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeMode;
import ydmsama.hundred_years_war.main.entity.goals.HoldGoal;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;
import ydmsama.hundred_years_war.main.entity.utils.FormationManager;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.selection.SelectionSystem;
import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public class UnitCommandPacket {
    private final String command;
    private final CompoundTag data;

    public UnitCommandPacket(String command, CompoundTag data) {
        this.command = command;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public CompoundTag getData() {
        return data;
    }

    public static void encode(UnitCommandPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.command, 64);
        buffer.m_130079_(packet.data);
    }

    public static UnitCommandPacket decode(FriendlyByteBuf buffer) {
        String command = buffer.m_130136_(64);
        CompoundTag data = buffer.m_130260_();
        return new UnitCommandPacket(command, data == null ? new CompoundTag() : data);
    }

    public static void handle(UnitCommandPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /** Applies the command to the sender's selected HYW units that the sender controls. */
    public static void handlePacket(ServerPlayer player, UnitCommandPacket packet) {
        if (player == null) {
            return;
        }
        CompoundTag data = packet.data;
        if (packet.command.equals("select")) {
            List<UUID> ids = new ArrayList<>();
            ListTag list = data.m_128437_("Ids", 8);
            for (int i = 0; i < list.size(); i++) {
                ids.add(UUID.fromString(list.m_128778_(i)));
            }
            SelectionSystem.setSelected(player.m_20148_(), ids);
            return;
        }
        if (packet.command.equals("squad_create") || packet.command.equals("squad_select")) {
            squad(player, data.m_128451_("Number"), packet.command.equals("squad_create"));
            return;
        }
        List<BaseCombatEntity> units = selectedUnits(player);
        boolean queued = data.m_128471_("Queued");
        for (BaseCombatEntity unit : units) {
            switch (packet.command) {
                case "attack_strategy" -> unit.setAttackStrategy(AttackStrategy.fromId(data.m_128461_("Id")));
                case "shield_mode" -> unit.setShieldUseMode(ShieldUseMode.fromId(data.m_128451_("Id")));
                case "archer_mode" -> {
                    if (unit instanceof ArcherEntity archer) {
                        archer.setAttackMode(RangedAttackMode.fromId(data.m_128451_("Id")));
                    } else if (unit instanceof DualFormArcherEntity archer) {
                        archer.setAttackMode(RangedAttackMode.fromId(data.m_128451_("Id")));
                    }
                }
                case "combat_form" -> {
                    if (unit instanceof DualFormArcherEntity archer) {
                        archer.setCombatFormMode(CombatFormMode.fromId(data.m_128451_("Id")));
                    }
                }
                case "siege_mode" -> {
                    if (unit instanceof SiegeMode siege) {
                        siege.setSiegeModeEnabled(data.m_128471_("Active"));
                    }
                }
                case "hold" -> {
                    unit.clearCommandedGoals();
                    unit.addCustomGoal(1, new HoldGoal(unit));
                    unit.setCommandHold(true);
                }
                case "cancel" -> {
                    unit.clearCommandedGoals();
                    unit.clearPatrolPoints();
                    unit.setCommandHold(false);
                    unit.setHolding(false);
                    unit.setHywTarget(null);
                    unit.setForceAttackTarget(false);
                    if (unit instanceof PositionAttackable archer) {
                        archer.setPositionTarget(null);
                    }
                }
                case "dismount" -> unit.leaveVehicleAction();
                case "patrol" -> {
                    if (!queued) {
                        unit.clearPatrolPoints();
                    }
                    unit.getPatrolPoints().add(pos(data));
                }
                case "bombard" -> {
                    if (unit instanceof PositionAttackable archer) {
                        archer.setPositionTarget(new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z")));
                    }
                }
                case "target", "follow" -> {
                    Entity target = data.m_128403_("Entity") ? player.m_284548_().m_8791_(data.m_128342_("Entity")) : null;
                    if (!(target instanceof LivingEntity living)) {
                        continue;
                    }
                    if (!queued) {
                        unit.clearCommandedGoals();
                    }
                    if (packet.command.equals("target")) {
                        unit.setHywTarget(living);
                        unit.setForceAttackTarget(true);
                    } else {
                        unit.setFollowTarget(living);
                    }
                }
                case "formation_facing" -> unit.setIdleFacingDirection(data.m_128457_("Yaw"));
                case "formation" -> unit.setFormationType(data.m_128461_("Type"));
                default -> {
                }
            }
        }
        if (packet.command.equals("move") || packet.command.equals("attack_move")) {
            FormationManager.moveByFormationGroups(units, pos(data), packet.command.equals("move") ? 1 : 3, queued);
        }
    }

    private static BlockPos pos(CompoundTag data) {
        return BlockPos.m_274446_(new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z")));
    }

    private static List<BaseCombatEntity> selectedUnits(ServerPlayer player) {
        List<BaseCombatEntity> units = new ArrayList<>();
        for (UUID id : SelectionSystem.getSelected(player.m_20148_())) {
            if (player.m_284548_().m_8791_(id) instanceof BaseCombatEntity unit && unit.m_6084_()
                    && (ServerRelationHelper.hasControlOver(player, unit) || CreativeModeSettings.canControlAllUnits(player))) {
                units.add(unit);
            }
        }
        return units;
    }

    private static void squad(ServerPlayer player, int number, boolean create) {
        if (number < 0 || number > 9) {
            return;
        }
        List<SelectionSystem.Squad> squads = SelectionSystem.getSquads()
                .computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>());
        if (create) {
            while (squads.size() <= number) {
                squads.add(new SelectionSystem.Squad(new ArrayList<>()));
            }
            squads.set(number, new SelectionSystem.Squad(SelectionSystem.getSelected(player.m_20148_())));
            return;
        }
        List<UUID> members = number < squads.size() && squads.get(number) != null
                ? squads.get(number).getEntityUUIDs() : List.of();
        SelectionSystem.setSelected(player.m_20148_(), members);
        ServerPacketHandler.sendToPlayer(new SquadPacket(members), player);
    }

    /** The ids as a list tag, for the "select" command. */
    public static ListTag ids(List<UUID> ids) {
        ListTag list = new ListTag();
        ids.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
        return list;
    }
}
