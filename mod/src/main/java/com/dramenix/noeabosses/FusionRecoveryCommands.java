/*
 * Adds the command noea recovery fusion <player>, which Forge registers automatically through the
 * event bus whenever commands are registered.
 */
package com.dramenix.noeabosses;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionRecoveryCommands {
    private FusionRecoveryCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("noea")
                .then(Commands.m_82127_("recovery").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("fusion")
                                // Operator-only recovery of a single player's fusion state.
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> {
                                            // FusionLifecycleService does the recovery for the one
                                            // targeted player. Its report string is sent back to
                                            // the command source, and returning 1 tells Brigadier
                                            // the command succeeded.
                                            String report = FusionLifecycleService.recoverForOperator(
                                                    EntityArgument.m_91474_(context, "player"));
                                            context.getSource().m_288197_(() ->
                                                    Component.m_237113_(report), true);
                                            return 1;
                                        })))));
    }
}
