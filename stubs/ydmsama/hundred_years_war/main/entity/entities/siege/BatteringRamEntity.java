// Stand-in for the Hundred Years War mod's BatteringRamEntity (not the real class): a ram pushed by the crew in its seats.
package ydmsama.hundred_years_war.main.entity.entities.siege;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

public class BatteringRamEntity extends BaseCombatEntity implements MultiSeatVehicle, CrewOperatedSiegeWeapon, SiegeUnit {
    private final List<Seat> seats = List.of(
            new Seat(SeatType.OPERATOR, new Vec3(-0.8D, 0.0D, 1.0D)),
            new Seat(SeatType.OPERATOR, new Vec3(0.8D, 0.0D, 1.0D)),
            new Seat(SeatType.OPERATOR, new Vec3(-0.8D, 0.0D, -1.0D)),
            new Seat(SeatType.OPERATOR, new Vec3(0.8D, 0.0D, -1.0D)));

    public BatteringRamEntity(EntityType<? extends BatteringRamEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public List<Seat> getSeats() {
        return seats;
    }

    @Override
    public boolean hasOperationalCrew() {
        return getPassengerCount() > 0;
    }

    @Override
    public boolean isNeutralUncrewedSiegeWeapon() {
        return m_21805_() == null && m_20197_().isEmpty();
    }

    protected void syncOperationalState() {
    }

    public double getMaxUnloadDistance() {
        return 4.0D;
    }

    public double getUnloadHeightRange() {
        return 2.0D;
    }
}
