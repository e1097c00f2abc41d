/*
 * Chooses which model and texture pair to render for the Beerus and Whis master entities. resolve
 * returns this mod's own pair by default and switches to the dragonminez pair only when the client
 * preference asks for it and the resource manager holds both shared files from one pack. For any
 * other master it returns null, which callers must treat as "no override".
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Selects Noea's own Beerus/Whis art or the shared dragonminez art for a master entity. */
public final class DivineMasterArt {
    /**
     * Registry keys used to recognise the two masters. Any other entity type makes resolve return
     * null.
     */
    private static final ResourceLocation BEERUS_ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "master_beerus");
    private static final ResourceLocation WHIS_ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");

    /**
     * All four pairs are built once. Each uses the same geo/entity/master and
     * textures/entity/master paths, differing only by namespace.
     */
    private static final Art NOEA_BEERUS = art("noeabosses", "master_beerus");
    private static final Art NOEA_WHIS = art("noeabosses", "master_whis");
    private static final Art SHARED_BEERUS = art("dragonminez", "master_beerus");
    private static final Art SHARED_WHIS = art("dragonminez", "master_whis");

    public record Art(ResourceLocation model, ResourceLocation texture) { }

    public static Art resolve(MastersEntity master) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(master.m_6095_());
        boolean beerus = BEERUS_ID.equals(type);
        if (!beerus && !WHIS_ID.equals(type)) {
            return null;
        }

        Art own = beerus ? NOEA_BEERUS : NOEA_WHIS;
        Art shared = beerus ? SHARED_BEERUS : SHARED_WHIS;
        // Before the client config spec has loaded, the setting is read as AUTO, so the choice
        // then depends only on the dimension.
        NoeaClientConfig.DivineMasterAppearance preference = NoeaClientConfig.SPEC.isLoaded()
                ? NoeaClientConfig.DIVINE_MASTER_APPEARANCE.get()
                : NoeaClientConfig.DivineMasterAppearance.AUTO;
        // A dimension counts as "sparking" only when its namespace is dmzsparking and a mod with
        // that id is loaded.
        boolean sparkingDimension = master.m_9236_().m_46472_().m_135782_().m_135827_().equals("dmzsparking")
                && ModList.get().isLoaded("dmzsparking");

        if (prefersShared(preference, sparkingDimension) && matchingPair(Minecraft.m_91087_().m_91098_(), shared)) {
            return shared;
        }
        return own;
    }

    /**
     * SHARED_RESOURCES always prefers the shared art; AUTO prefers it only inside a sparking
     * dimension. Any other value returns false.
     */
    static boolean prefersShared(NoeaClientConfig.DivineMasterAppearance preference,
                                 boolean sparkingDimension) {
        return preference == NoeaClientConfig.DivineMasterAppearance.SHARED_RESOURCES
                || preference == NoeaClientConfig.DivineMasterAppearance.AUTO && sparkingDimension;
    }

    /**
     * The two renderer files must come from the same resource pack, so a partial install
     * never mixes a model with a texture from another pack.
     */
    static boolean matchingPair(ResourceManager resources, Art art) {
        Optional<Resource> model = resources.m_213713_(art.model());
        Optional<Resource> texture = resources.m_213713_(art.texture());
        return model.isPresent()
                && texture.isPresent()
                && model.get().m_215506_().equals(texture.get().m_215506_());
    }

    private static Art art(String namespace, String name) {
        return new Art(
                ResourceLocation.fromNamespaceAndPath(namespace, "geo/entity/master/" + name + ".geo.json"),
                ResourceLocation.fromNamespaceAndPath(namespace, "textures/entity/master/" + name + ".png")
        );
    }

    private DivineMasterArt() { }
}
