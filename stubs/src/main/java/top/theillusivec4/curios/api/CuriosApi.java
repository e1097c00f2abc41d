// Stand-in for Curios' API: the slot types a player has (registered by the mods that bring them, with their sizes) and each living entity's curios inventory, slots of stacks kept in memory; a change on the server is synced to the clients
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.common.network.CuriosNetwork;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    /**
     * Inventories live only in this in-memory map, weakly keyed by entity, so they are lost when
     * the world is reloaded; Curios saves them with the entity's data.
     */
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();
    private static final Map<String, Integer> PLAYER_SLOTS = new LinkedHashMap<>();

    private CuriosApi() {
    }

    /** A mod that brings a curio slot gives every player that many of it. */
    public static void registerSlot(String identifier, int size) {
        PLAYER_SLOTS.merge(identifier, size, Math::max);
    }

    /** The player's slot types, by identifier, with how many slots of each. */
    public static Map<String, Integer> getPlayerSlots() {
        return Collections.unmodifiableMap(PLAYER_SLOTS);
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return LazyOptional.empty();
        }
        Inventory inventory = INVENTORIES.computeIfAbsent(livingEntity, Inventory::new);
        return LazyOptional.of(() -> inventory);
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity wearer;
        private final Map<String, List<ItemStack>> slots = new LinkedHashMap<>();

        Inventory(LivingEntity wearer) {
            this.wearer = wearer;
        }

        @Override
        public List<SlotResult> findCurios(String identifier) {
            List<SlotResult> found = new ArrayList<>();
            List<ItemStack> stacks = this.slots.getOrDefault(identifier, List.of());
            for (int index = 0; index < stacks.size(); index++) {
                ItemStack stack = stacks.get(index);
                if (!stack.m_41619_()) {
                    found.add(new SlotResult(new SlotContext(identifier, this.wearer, index, false, true), stack));
                }
            }
            return found;
        }

        @Override
        public Optional<SlotResult> findCurio(String identifier, int index) {
            if (index < 0 || index >= PLAYER_SLOTS.getOrDefault(identifier, 0)) {
                return Optional.empty();
            }
            List<ItemStack> stacks = this.slots.getOrDefault(identifier, List.of());
            ItemStack stack = index < stacks.size() ? stacks.get(index) : ItemStack.f_41583_;
            return Optional.of(new SlotResult(new SlotContext(identifier, this.wearer, index, false, true), stack));
        }

        @Override
        public void setEquippedCurio(String identifier, int index, ItemStack stack) {
            // Any identifier and index are stored here, padding the list with empty stacks; Curios
            // only sets a slot that the entity already has.
            List<ItemStack> stacks = this.slots.computeIfAbsent(identifier, key -> new ArrayList<>());
            while (stacks.size() <= index) {
                stacks.add(ItemStack.f_41583_);
            }
            stacks.set(index, stack);
            changed();
        }

        @Override
        public ListTag saveInventory(boolean clear) {
            ListTag data = new ListTag();
            this.slots.forEach((identifier, stacks) -> {
                for (int index = 0; index < stacks.size(); index++) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("Identifier", identifier);
                    entry.m_128405_("Index", index);
                    entry.m_128365_("Item", stacks.get(index).m_41739_(new CompoundTag()));
                    data.add(entry);
                }
            });
            if (clear) {
                this.slots.clear();
            }
            return data;
        }

        @Override
        public void loadInventory(ListTag data) {
            this.slots.clear();
            for (int position = 0; position < data.size(); position++) {
                CompoundTag entry = data.m_128728_(position);
                List<ItemStack> stacks = this.slots.computeIfAbsent(entry.m_128461_("Identifier"), key -> new ArrayList<>());
                int index = entry.m_128451_("Index");
                while (stacks.size() <= index) {
                    stacks.add(ItemStack.f_41583_);
                }
                stacks.set(index, ItemStack.m_41712_(entry.m_128469_("Item")));
            }
            changed();
        }

        /** What the server's copy holds, its wearer's clients are sent. */
        private void changed() {
            if (!this.wearer.m_9236_().m_5776_()) {
                CuriosNetwork.sync(this.wearer, saveInventory(false));
            }
        }
    }
}
