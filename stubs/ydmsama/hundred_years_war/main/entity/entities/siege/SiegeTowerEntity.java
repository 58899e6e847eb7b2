// Stand-in for the Hundred Years War mod's SiegeTowerEntity (not the real class): a tower pushed by an operator that carries shooters on its top seats.
package ydmsama.hundred_years_war.main.entity.entities.siege;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.RangedUnit;
import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

public class SiegeTowerEntity extends BaseCombatEntity implements MultiSeatVehicle, CrewOperatedSiegeWeapon, SiegeUnit {
    private final List<Seat> seats = List.of(
            new Seat(SeatType.OPERATOR, new Vec3(0.0D, 0.0D, -1.5D)),
            new Seat(SeatType.RANGED, new Vec3(-1.0D, 6.0D, -1.0D)),
            new Seat(SeatType.RANGED, new Vec3(1.0D, 6.0D, -1.0D)),
            new Seat(SeatType.RANGED, new Vec3(-1.0D, 6.0D, 1.0D)),
            new Seat(SeatType.RANGED, new Vec3(1.0D, 6.0D, 1.0D)),
            new Seat(SeatType.PASSENGER, new Vec3(0.0D, 1.0D, 0.0D)),
            new Seat(SeatType.PASSENGER, new Vec3(0.0D, 3.0D, 0.0D)));

    public SiegeTowerEntity(EntityType<? extends SiegeTowerEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public List<Seat> getSeats() {
        return seats;
    }

    /** Ranged passengers take the top seats; the others push (the operator seat) or ride inside. */
    @Override
    public Optional<Seat> assignSeat(Entity entity) {
        Optional<Seat> current = getSeatForEntity(entity);
        if (current.isPresent()) {
            return current;
        }
        boolean ranged = entity instanceof LivingEntity living && isRangedUnit(living);
        Optional<Seat> free = seats.stream()
                .filter(seat -> !seat.isOccupied() && (ranged ? seat.getType() == SeatType.RANGED
                        : seat.getType() != SeatType.RANGED))
                .findFirst();
        free.ifPresent(seat -> seat.setOccupant(entity));
        return free;
    }

    public boolean isRangedUnit(LivingEntity passenger) {
        return passenger instanceof RangedUnit || passenger instanceof RangedAttackMob;
    }

    @Override
    public boolean hasOperationalCrew() {
        return seats.get(0).isOccupied();
    }

    @Override
    public boolean isNeutralUncrewedSiegeWeapon() {
        return m_21805_() == null && m_20197_().isEmpty();
    }

    protected void syncOperationalState() {
    }

    public double getMaxUnloadDistance() {
        return 6.0D;
    }

    public double getUnloadHeightRange() {
        return 8.0D;
    }
}
