// Stand-in for Forge's spawn egg: an item for an entity type given behind a supplier (the colours are for rendering); used on a block, it spawns its mob there as the game's spawn egg does.
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor,
            int highlightColor, Item.Properties props) {
        super(props);
        this.type = type;
    }

    /** The mob appears in the clicked block when nothing solid is there, else against the clicked face; the egg is used up. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.m_8083_();
        BlockPos at = level.m_8055_(clicked).m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(context.m_43719_());
        Mob mob = type.get().m_20615_(level);
        if (mob == null) return InteractionResult.CONSUME;
        mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        MobSpawnEvent.FinalizeSpawn finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, MobSpawnType.SPAWN_EGG, null);
        if (!MinecraftForge.EVENT_BUS.post(finalize)) {
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.SPAWN_EGG, finalize.getSpawnData(), null);
        }
        if (!finalize.isSpawnCancelled() && level.m_7967_(mob)) context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
