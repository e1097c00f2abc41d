// Stand-in for Curios' inventory of an entity: slots of stacks, saved to and loaded from a list tag
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    List<SlotResult> findCurios(String identifier);

    /** The stack in one slot, empty or not; none when the entity has no such slot. */
    Optional<SlotResult> findCurio(String identifier, int index);

    void setEquippedCurio(String identifier, int index, ItemStack stack);

    ListTag saveInventory(boolean clear);

    void loadInventory(ListTag data);
}
