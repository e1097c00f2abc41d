// Stand-in for Minecraft's player inventory: 36 item slots, 4 armour slots, the offhand and the selected hotbar slot; adds, finds, saves and loads stacks.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Imitates the player inventory: 36 item slots, 4 armour slots and one offhand slot, indexed in
 * that order as one 41-slot container, plus the selected hotbar slot, a change counter and
 * slot-keyed save and load.
 */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = filled(36);
    public final List<ItemStack> f_35975_ = filled(4);
    public final List<ItemStack> f_35976_ = filled(1);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /**
     * Unlike Minecraft's non-null lists, these fixed-size lists take null in set without
     * complaint.
     */
    private static List<ItemStack> filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    private List<List<ItemStack>> compartments() {
        return List.of(f_35974_, f_35975_, f_35976_);
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /**
     * Unlike Minecraft, which tries the selected slot and then the offhand before the other slots,
     * this scans the 36 item slots in index order only.
     */
    private int slotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41613_() < existing.m_41741_()) return i;
        }
        return -1;
    }

    // Adds as much of the stack as fits, merging first, and leaves the rest in it; true when any of it went in.
    // When nothing fits, a creative player's inventory swallows the stack.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        while (!stack.m_41619_()) {
            int slot = slotWithRemainingSpace(stack);
            if (slot >= 0) {
                ItemStack existing = f_35974_.get(slot);
                int moved = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                existing.m_41769_(moved);
                stack.m_41774_(moved);
                continue;
            }
            slot = m_36062_();
            if (slot < 0) break;
            f_35974_.set(slot, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
        }
        m_6596_();
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> compartment : compartments()) {
            for (ItemStack existing : compartment) {
                if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) return true;
            }
        }
        return false;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (List<ItemStack> compartment : compartments()) {
            for (ItemStack stack : compartment) if (!stack.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> compartment : compartments()) {
            if (slot < compartment.size()) return compartment.get(slot);
            slot -= compartment.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> compartment : compartments()) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                m_6596_();
                return;
            }
            slot -= compartment.size();
        }
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    /**
     * Unlike Minecraft, which accepts any player who is not removed and is within 8 blocks, only
     * the owning player passes here.
     */
    @Override
    public boolean m_6542_(Player player) {
        return player == f_35978_;
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> compartment : compartments()) {
            for (int i = 0; i < compartment.size(); i++) compartment.set(i, ItemStack.f_41583_);
        }
        m_6596_();
    }

    // Saves each stack with its slot: items 0-35, armour 100-103, offhand 150.
    public ListTag m_36026_(ListTag list) {
        saveCompartment(list, f_35974_, 0);
        saveCompartment(list, f_35975_, 100);
        saveCompartment(list, f_35976_, 150);
        return list;
    }

    private static void saveCompartment(ListTag list, List<ItemStack> compartment, int offset) {
        for (int i = 0; i < compartment.size(); i++) {
            if (compartment.get(i).m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("Slot", (byte) (i + offset));
            compartment.get(i).m_41739_(tag);
            list.add(tag);
        }
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }
}
