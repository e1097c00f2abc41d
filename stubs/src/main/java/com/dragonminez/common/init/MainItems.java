// Stand-in for the host mod's item registry: the items this add-on names, registered under the host's namespace
package com.dragonminez.common.init;

import java.util.EnumMap;
import java.util.Map;

import com.dragonminez.common.init.items.SpacePodItem;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import top.theillusivec4.curios.api.CuriosApi;

public class MainItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    public static final RegistryObject<Item> SENZU_BEAN = item("senzu_bean");
    /** Taken as food that may always be eaten, so its use lasts. */
    public static final RegistryObject<Item> HEART_MEDICINE = ITEMS.register("heart_medicine",
            () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38765_().m_38767_())));
    public static final RegistryObject<Item> DEMON_EYE = item("demon_eye");
    public static final RegistryObject<Item> POTHALA_LEFT = item("pothala_left");
    public static final RegistryObject<Item> POTHALA_RIGHT = item("pothala_right");
    public static final RegistryObject<Item> GREEN_POTHALA_LEFT = item("green_pothala_left");
    public static final RegistryObject<Item> GREEN_POTHALA_RIGHT = item("green_pothala_right");
    public static final RegistryObject<Item> GREEN_POTHALA_PAIR = item("green_pothala_pair");
    public static final RegistryObject<Item> NAVE_SAIYAN_ITEM = ITEMS.register("nave_saiyan", () -> new SpacePodItem(new Item.Properties()));
    public static final RegistryObject<Item> NUBE_ITEM = item("nube");
    public static final RegistryObject<Item> NUBE_NEGRA_ITEM = item("nube_negra");
    public static final RegistryObject<Item> PATTERN_GETE = item("pattern_gete");
    public static final Map<ArmorItem.Type, RegistryObject<Item>> BLACKGOKU_ARMOR = armor("blackgoku");

    private static RegistryObject<Item> item(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    private static Map<ArmorItem.Type, RegistryObject<Item>> armor(String name) {
        Map<ArmorItem.Type, RegistryObject<Item>> pieces = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            pieces.put(type, item(name + "_armor_" + type.name().toLowerCase()));
        }
        return pieces;
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        // The curio slots the host brings: its scouters, eyes and earrings on the head, its weights on the body.
        CuriosApi.registerSlot("head_tech", 1);
        CuriosApi.registerSlot("weights", 1);
    }
}
