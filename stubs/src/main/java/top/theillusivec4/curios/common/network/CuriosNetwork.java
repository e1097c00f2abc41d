// Stand-in for Curios' network channel: a click on a slot of the curios screen goes to the server, which equips the held stack there or takes the worn one back; an entity's curios go to its clients
package top.theillusivec4.curios.common.network;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosNetwork {
    private static final String VERSION = "1";
    /** What an item that is no ICurioItem does in a slot: it goes in any slot. */
    private static final ICurioItem PLAIN_CURIO = new ICurioItem() {
    };
    public static final SimpleChannel INSTANCE = NetworkRegistry.ChannelBuilder
            .named(ResourceLocation.fromNamespaceAndPath("curios", "main"))
            .networkProtocolVersion(() -> VERSION)
            .clientAcceptedVersions(VERSION::equals)
            .serverAcceptedVersions(VERSION::equals)
            .simpleChannel();

    static {
        INSTANCE.messageBuilder(ClickSlot.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClickSlot::encode).decoder(ClickSlot::new).consumerMainThread(ClickSlot::handle).add();
        INSTANCE.messageBuilder(SyncCurios.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncCurios::encode).decoder(SyncCurios::new).consumerMainThread(SyncCurios::handle).add();
    }

    private CuriosNetwork() {
    }

    public static void sync(LivingEntity wearer, ListTag curios) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> wearer), new SyncCurios(wearer.m_19879_(), curios));
    }

    /** The player clicked one of its curio slots with the stack in its main hand. */
    public record ClickSlot(String identifier, int index) {
        public ClickSlot(FriendlyByteBuf buffer) {
            this(buffer.m_130277_(), buffer.readInt());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130070_(this.identifier);
            buffer.writeInt(this.index);
        }

        public static void handle(ClickSlot packet, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> {
                ServerPlayer player = context.get().getSender();
                ICuriosItemHandler curios = player == null ? null : CuriosApi.getCuriosInventory(player).resolve().orElse(null);
                SlotResult slot = curios == null ? null : curios.findCurio(packet.identifier, packet.index).orElse(null);
                if (slot == null) return;
                SlotContext where = slot.slotContext();
                ItemStack worn = slot.stack();
                ItemStack held = player.m_21205_();
                if (!worn.m_41619_()) {
                    curios.setEquippedCurio(packet.identifier, packet.index, ItemStack.f_41583_);
                    if (held.m_41619_()) player.m_21008_(InteractionHand.MAIN_HAND, worn);
                    else if (!player.m_150109_().m_36054_(worn)) player.m_36176_(worn, false);
                    curio(worn).onUnequip(where, ItemStack.f_41583_, worn);
                } else if (!held.m_41619_() && curio(held).canEquip(where, held)) {
                    ItemStack equipped = held.m_41620_(1);
                    curios.setEquippedCurio(packet.identifier, packet.index, equipped);
                    curio(equipped).onEquip(where, ItemStack.f_41583_, equipped);
                }
            });
            context.get().setPacketHandled(true);
        }

        private static ICurioItem curio(ItemStack stack) {
            return stack.m_41720_() instanceof ICurioItem item ? item : PLAIN_CURIO;
        }
    }

    /** An entity's curios, as its server copy holds them. */
    public record SyncCurios(int entityId, ListTag curios) {
        public SyncCurios(FriendlyByteBuf buffer) {
            this(buffer.readInt(), buffer.m_130260_().m_128437_("Curios", Tag.TAG_COMPOUND));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.writeInt(this.entityId);
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("Curios", this.curios);
            buffer.m_130079_(tag);
        }

        public static void handle(SyncCurios packet, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91073_ != null && minecraft.f_91073_.m_6815_(packet.entityId) instanceof LivingEntity wearer) {
                    CuriosApi.getCuriosInventory(wearer).ifPresent(curios -> curios.loadInventory(packet.curios));
                }
            });
            context.get().setPacketHandled(true);
        }
    }
}
