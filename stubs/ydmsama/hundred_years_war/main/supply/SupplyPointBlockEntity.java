// Stand-in for the Hundred Years War mod's SupplyPointBlockEntity (not the real class): a placed supply point with its reach.
package ydmsama.hundred_years_war.main.supply;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SupplyPointBlockEntity extends BlockEntity {
    private double supplyRange = 64.0D;

    public SupplyPointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public double getSupplyRange() {
        return supplyRange;
    }

    public void setSupplyRange(double supplyRange) {
        this.supplyRange = supplyRange;
    }
}
