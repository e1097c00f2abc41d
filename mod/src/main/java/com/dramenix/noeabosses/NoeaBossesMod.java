/*
 * Mod entry point, built once by Forge when the mod loads. The constructor registers game rules,
 * server and client config files, and network channels through their own static methods. It then
 * attaches each deferred register of entities, items, blocks, block entities, fluids, sounds,
 * particles and creative tabs to the mod event bus, so their entries are created during registry
 * events. Nothing else is kept; every later hook comes from other classes' registrations and event
 * subscribers.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.raid.RaidClientConfig;
import com.dramenix.noeabosses.raid.RaidContent;
import com.dramenix.noeabosses.raid.RaidNetwork;
import com.dramenix.noeabosses.raid.RaidSounds;
import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SenseNetwork;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Must equal MOD_ID, which other classes such as the event subscribers use to bind to this mod.
 */
@Mod(NoeaBossesMod.MOD_ID)
public final class NoeaBossesMod {
    public static final String MOD_ID = "noeabosses";

    public NoeaBossesMod() {
        // Game rules are registered before any config, network or registry setup.
        NoeaGameRules.register();
        // Only the deferred registers use this bus. Config and network setup go through the
        // loading context or static calls.
        final IEventBus bus =
                FMLJavaModLoadingContext.get().getModEventBus();
        final ModLoadingContext loader = ModLoadingContext.get();
        // Server-type configs are loaded per world and client-type ones per game install. Each
        // file name here must be unique across the mod.
        loader.registerConfig(ModConfig.Type.SERVER,
                StoryRoamingConfig.SPEC,
                "noeabosses-story-encounters.toml");
        loader.registerConfig(ModConfig.Type.SERVER, SenseConfig.SERVER,
                "noeabosses-sense-server.toml");
        loader.registerConfig(ModConfig.Type.CLIENT, SenseConfig.CLIENT,
                "noeabosses-sense-client.toml");
        // Network channels are set up during construction, before any connection can use them.
        SenseNetwork.register();
        UniverseCombatNetwork.register();
        UniversePressureNetwork.register();
        loader.registerConfig(ModConfig.Type.CLIENT,
                UniverseEffectsConfig.SPEC,
                "noeabosses-universe-effects.toml");
        loader.registerConfig(ModConfig.Type.CLIENT,
                NoeaClientConfig.SPEC, "noeabosses-client.toml");
        loader.registerConfig(ModConfig.Type.SERVER,
                CloseRangeCombatConfig.SPEC,
                "noeabosses-close-range-combat.toml");
        loader.registerConfig(ModConfig.Type.SERVER,
                V090Config.SPEC, "noeabosses-v090.toml");
        loader.registerConfig(ModConfig.Type.SERVER,
                V095Config.SPEC, "noeabosses-v095.toml");
        loader.registerConfig(ModConfig.Type.SERVER,
                V1Config.SPEC, "noeabosses-v1.toml");
        // Each register() call only hooks the deferred register onto the bus. Its entries are
        // created later, when Forge fires its registry events.
        RaidContent.ENTITIES.register(bus);
        RaidContent.ITEMS.register(bus);
        RaidSounds.SOUNDS.register(bus);
        RaidNetwork.register();
        loader.registerConfig(ModConfig.Type.CLIENT,
                RaidClientConfig.SPEC,
                "noeabosses-raids-client.toml");
        NoeaEntities.ENTITY_TYPES.register(bus);
        NoeaSounds.EVENTS.register(bus);
        FusionExpertContent.BLOCKS.register(bus);
        FusionExpertContent.ITEMS.register(bus);
        DeepSpaceEntities.ENTITY_TYPES.register(bus);
        DeepSpaceBlocks.BLOCKS.register(bus);
        HellRiver.TYPES.register(bus);
        HellRiver.FLUIDS.register(bus);
        DeepSpaceBlocks.BLOCK_ENTITY_TYPES.register(bus);
        NoeaItems.ITEMS.register(bus);
        CandyItems.ITEMS.register(bus);
        DeepSpaceItems.ITEMS.register(bus);
        NoeaDestroyerEntities.ENTITY_TYPES.register(bus);
        NoeaDestroyerItems.ITEMS.register(bus);
        DivineEntities.ENTITY_TYPES.register(bus);
        WaifuEntities.ENTITY_TYPES.register(bus);
        CharacterSpawnEggs.ITEMS.register(bus);
        DevItems.ITEMS.register(bus);
        WaifuItems.ITEMS.register(bus);
        CharacterCreativeTab.TABS.register(bus);
        // These technique registrations take no bus, so they run right away as plain static calls.
        DivineTechniques.register();
        CandyBeamTechnique.register();
        GammaArmorItems.ITEMS.register(bus);
        CloseRangeCombatParticles.TYPES.register(bus);
        V090Entities.ENTITY_TYPES.register(bus);
        GammaNetwork.register();
        NoeaBossConfigNetwork.register();
        FormCreatorNetwork.register();
        DeepSpaceNetwork.register();
        SparringNetwork.register();
        V090Network.register();
        // Final step; the constructor keeps no state, so everything must be wired by the time it
        // returns.
        V095Network.register();
    }
}
