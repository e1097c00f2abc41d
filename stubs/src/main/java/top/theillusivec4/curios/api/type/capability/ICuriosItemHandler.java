// Stand-in for Curios' inventory of an entity: slots of stacks, saved to and loaded from a list tag
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import net.minecraft.nbt.ListTag;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    List<SlotResult> findCurios(String identifier);

    ListTag saveInventory(boolean clear);

    void loadInventory(ListTag data);
}
