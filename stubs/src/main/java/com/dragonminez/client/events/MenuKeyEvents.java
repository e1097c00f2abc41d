// Stand-in for the host mod's menu keys: with no screen open, each opens its menu: the character menu (the destinations while riding a space pod), the utility menu, the form wheel, the actions wheel
package com.dragonminez.client.events;

import com.dragonminez.client.gui.SpacePodScreen;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.radial.RadialMenuScreen;
import com.dragonminez.client.gui.radial.nodes.ActionsNode;
import com.dragonminez.client.gui.radial.nodes.KiActionsNode;
import com.dragonminez.client.gui.radial.nodes.RadialForms;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class MenuKeyEvents {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        if (stats == null) return;
        if (KeyBinds.MENU.m_90859_() && minecraft.f_91080_ == null) {
            minecraft.m_91152_(minecraft.f_91074_.m_20202_() instanceof SpacePodEntity ? new SpacePodScreen() : new CharacterStatsScreen());
        }
        if (KeyBinds.UTILITY_MENU.m_90859_() && minecraft.f_91080_ == null) minecraft.m_91152_(new UtilityMenuScreen());
        if (KeyBinds.FORM_RADIAL.m_90859_() && minecraft.f_91080_ == null) {
            minecraft.m_91152_(new RadialMenuScreen(Component.m_237115_("dmz.radial.forms"), RadialForms.root(stats)));
        }
        if (KeyBinds.ACTION_RADIAL.m_90859_() && minecraft.f_91080_ == null) {
            minecraft.m_91152_(new RadialMenuScreen(Component.m_237115_("dmz.radial.actions"), List.of(new ActionsNode(), new KiActionsNode())));
        }
    }
}
