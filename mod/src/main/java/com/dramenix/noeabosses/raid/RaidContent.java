/*
 * Registers the raid boss entity type and two items in the noeabosses namespace through deferred
 * registers, and supplies the entity's attributes on the mod event bus. Both items are Sigil
 * instances: the trophy flag decides their property values, one override's answer and the first
 * tooltip line, and either item opens the raid lobby through RaidService when a server player uses
 * it.
 */
package com.dramenix.noeabosses.raid;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RaidContent {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "noeabosses");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");

    /**
     * The supplier runs only when ENTITIES performs its registration, so the builder and
     * RaidBrolyEntity::new are not touched at class load.
     */
    public static final RegistryObject<EntityType<RaidBrolyEntity>> BROLY =
            ENTITIES.register("raid_broly", () -> EntityType.Builder
                    .<RaidBrolyEntity>m_20704_(RaidBrolyEntity::new, MobCategory.MISC)
                    .m_20699_(2.2F, 4.8F).m_20719_().m_20702_(16).m_20717_(2)
                    .m_20712_("noeabosses:raid_broly"));

    public static final RegistryObject<Item> SIGIL = ITEMS.register("raid_sigil",
            () -> new Sigil(false));
    public static final RegistryObject<Item> CORE = ITEMS.register("legendary_core",
            () -> new Sigil(true));

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // BROLY.get() throws unless the ENTITIES register has already filled it, so this handler
        // depends on Forge posting the event after registration.
        event.put(BROLY.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 1024)
                .m_22268_(Attributes.f_22279_, 0).m_22268_(Attributes.f_22278_, 1).m_22265_());
    }

    private static final class Sigil extends Item {
        private final boolean trophy;
        Sigil(boolean trophy) {
            // The trophy passes 64 and Rarity.EPIC, the lobby sigil 1 and Rarity.RARE.
            super(new Item.Properties().m_41487_(trophy ? 64 : 1)
                    .m_41497_(trophy ? Rarity.EPIC : Rarity.RARE));
            this.trophy = trophy;
        }
        @Override public boolean m_5812_(ItemStack stack) { return this.trophy; }
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // Only a ServerPlayer opens the lobby; on either side the held stack comes back with
            // level.f_46443_ as the holder's flag.
            if (player instanceof ServerPlayer server) RaidService.open(server);
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
        }
        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
            // The second line is shared, so the trophy also says it opens raids, which holds since
            // use does not check the flag.
            lines.add(Component.m_237113_(this.trophy ? "A trophy earned by defeating Legendary Broly."
                    : "Open the Legendary Broly raid lobby."));
            lines.add(Component.m_237113_("Use to open raids • 1–8 players"));
        }
    }
}
