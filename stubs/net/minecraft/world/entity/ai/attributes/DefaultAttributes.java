// Stand-in for Minecraft's DefaultAttributes (not the real class): attribute suppliers per entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeHooks;

public class DefaultAttributes {
    /**
     * Only three entity types have defaults here; Minecraft's table covers many more.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = Map.of(
            EntityType.f_20532_, Player.m_36340_().m_22265_(),
            EntityType.f_20529_, LivingEntity.m_21183_().m_22265_(),
            EntityType.f_20501_, Mob.m_21552_()
                    .m_22268_(Attributes.f_22277_, 35.0)
                    .m_22268_(Attributes.f_22279_, 0.23)
                    .m_22268_(Attributes.f_22281_, 3.0)
                    .m_22268_(Attributes.f_22284_, 2.0)
                    .m_22265_());

    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier forge = ForgeHooks.getAttributesView().get(type);
        return forge != null ? forge : SUPPLIERS.get(type);
    }

    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type) || ForgeHooks.getAttributesView().containsKey(type);
    }
}
