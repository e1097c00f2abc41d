// Stand-in for Minecraft's default attribute table: the attribute supplier of each living entity type, the vanilla ones here and the mod's as the attribute creation event puts them.
package net.minecraft.world.entity.ai.attributes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    static {
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
        for (EntityType<?> type : List.of(EntityType.f_20501_, EntityType.f_20524_, EntityType.f_20458_, EntityType.f_20481_, EntityType.f_20497_,
                EntityType.f_20566_, EntityType.f_20567_, EntityType.f_20550_, EntityType.f_20504_, EntityType.f_20489_, EntityType.f_20468_)) {
            SUPPLIERS.put(type, Monster.m_33035_().m_22265_());
        }
        for (EntityType<?> type : List.of(EntityType.f_20526_, EntityType.f_20556_, EntityType.f_217013_, EntityType.f_20553_, EntityType.f_147039_,
                EntityType.f_20549_, EntityType.f_20507_, EntityType.f_20480_, EntityType.f_20517_, EntityType.f_20482_, EntityType.f_243976_)) {
            SUPPLIERS.put(type, Mob.m_21552_().m_22266_(Attributes.f_22281_).m_22265_());
        }
    }

    private DefaultAttributes() {
    }

    // Where the host's attribute creation event stores each supplier.
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }
}
