/*
 * Entry point that builds the mod on load. The constructor registers the game rules, the client
 * and server config files, the raid content, every deferred register (entity types, blocks,
 * fluids, block entities, items, sounds, particles, creative tab) on the mod event bus, the divine
 * and candy-beam techniques, and each network channel. Most of the shown code reaches this class
 * only through MOD_ID, which names its event subscribers and the boss config channel.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.raid.RaidClientConfig;
import com.dramenix.noeabosses.raid.RaidContent;
import com.dramenix.noeabosses.raid.RaidNetwork;
import com.dramenix.noeabosses.raid.RaidSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(NoeaBossesMod.MOD_ID)
public final class NoeaBossesMod {
    /**
     * Also used as the namespace of the boss config channel name and in each event subscriber
     * annotation.
     */
    public static final String MOD_ID = "noeabosses";

    public NoeaBossesMod() {
        NoeaGameRules.register();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // CLIENT files are for each player's own settings; the SERVER files below hold gameplay
        // settings such as the values read through V1Config.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, NoeaClientConfig.SPEC,
                "noeabosses-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, CloseRangeCombatConfig.SPEC,
                "noeabosses-close-range-combat.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, V090Config.SPEC,
                "noeabosses-v090.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, V095Config.SPEC,
                "noeabosses-v095.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, V1Config.SPEC, "noeabosses-v1.toml");
        // Each deferred register must be attached to the mod bus here so its entries are created
        // when the registry events fire.
        RaidContent.ENTITIES.register(modBus);
        RaidContent.ITEMS.register(modBus);
        RaidSounds.SOUNDS.register(modBus);
        RaidNetwork.register();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, RaidClientConfig.SPEC,
                "noeabosses-raids-client.toml");

        NoeaEntities.ENTITY_TYPES.register(modBus);
        NoeaSounds.EVENTS.register(modBus);
        FusionExpertContent.BLOCKS.register(modBus);
        FusionExpertContent.ITEMS.register(modBus);
        DeepSpaceEntities.ENTITY_TYPES.register(modBus);
        DeepSpaceBlocks.BLOCKS.register(modBus);
        HellRiver.TYPES.register(modBus);
        HellRiver.FLUIDS.register(modBus);
        DeepSpaceBlocks.BLOCK_ENTITY_TYPES.register(modBus);
        NoeaItems.ITEMS.register(modBus);
        CandyItems.ITEMS.register(modBus);
        DeepSpaceItems.ITEMS.register(modBus);
        NoeaDestroyerEntities.ENTITY_TYPES.register(modBus);
        NoeaDestroyerItems.ITEMS.register(modBus);
        DivineEntities.ENTITY_TYPES.register(modBus);
        WaifuEntities.ENTITY_TYPES.register(modBus);
        CharacterSpawnEggs.ITEMS.register(modBus);
        DevItems.ITEMS.register(modBus);
        WaifuItems.ITEMS.register(modBus);
        CharacterCreativeTab.TABS.register(modBus);
        DivineTechniques.register();
        CandyBeamTechnique.register();
        GammaArmorItems.ITEMS.register(modBus);
        CloseRangeCombatParticles.TYPES.register(modBus);
        V090Entities.ENTITY_TYPES.register(modBus);
        GammaNetwork.register();
        // The channel must be registered here, before any boss screen is opened or configured.
        NoeaBossConfigNetwork.register();
        FormCreatorNetwork.register();
        DeepSpaceNetwork.register();
        SparringNetwork.register();
        V090Network.register();
        V095Network.register();
    }
}
