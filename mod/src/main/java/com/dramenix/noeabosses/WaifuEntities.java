/*
 * Declares eight companion entity types through a DeferredRegister and lists them in ALL for
 * lookup and attribute setup. Each type is built by register with a Factory that passes the new
 * WaifuCompanionEntity its id and display string. All eight therefore share one entity class and
 * differ only in those two strings.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WaifuEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "noeabosses");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> MITSURI = register("waifu_mitsuri", "Mitsuri Kanroji");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> PERONA = register("waifu_perona", "Perona");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> ROXY = register("waifu_roxy", "Roxy");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> CHIAKI = register("waifu_chiaki", "Chiaki");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> FRIEREN = register("waifu_frieren", "Frieren");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> NAMI = register("waifu_nami", "Nami");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> MIKU = register("waifu_miku", "Miku");
    public static final RegistryObject<EntityType<WaifuCompanionEntity>> TETO = register("waifu_teto", "Teto");
    /**
     * Arrays.asList gives a fixed-size list, and its order is the order byId searches in.
     */
    public static final List<RegistryObject<EntityType<WaifuCompanionEntity>>> ALL = Arrays.asList(
            MITSURI, PERONA, ROXY, CHIAKI, FRIEREN, NAMI, MIKU, TETO);

    private WaifuEntities() {}

    /**
     * Matches either the full id or the part after a colon. "waifu_nami" and
     * "noeabosses:waifu_nami" both find NAMI, but "nami" finds nothing because it must follow ":".
     * Null or no match returns null, and the first match in ALL wins.
     */
    public static RegistryObject<EntityType<WaifuCompanionEntity>> byId(String id) {
        if (id == null) return null;
        for (RegistryObject<EntityType<WaifuCompanionEntity>> entry : ALL)
            if (String.valueOf(entry.getId()).endsWith(":" + id) || String.valueOf(entry.getId()).equals(id)) return entry;
        return null;
    }

    private static RegistryObject<EntityType<WaifuCompanionEntity>> register(String id, String display) {
        EntityType.EntityFactory<WaifuCompanionEntity> factory = new Factory(id, display);
        // Every type gets the same size pair 0.6F, 1.82F and the id string "noeabosses:" + id. The
        // builder runs only when the DeferredRegister invokes this supplier.
        return ENTITY_TYPES.register(id, () -> EntityType.Builder.m_20704_(factory, MobCategory.CREATURE).m_20699_(0.6F, 1.82F).m_20712_("noeabosses:" + id));
    }

    private static final class Factory implements EntityType.EntityFactory<WaifuCompanionEntity> {
        private final String id;
        private final String display;
        Factory(String id, String display) { this.id = id; this.display = display; }
        /**
         * Called for each new entity; id and display are fixed per type, captured when register
         * created this Factory.
         */
        @Override public WaifuCompanionEntity m_20721_(EntityType<WaifuCompanionEntity> type, Level level) {
            return new WaifuCompanionEntity(type, level, id, display);
        }
    }
}
