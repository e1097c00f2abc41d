// Stand-in for the game's inventory screen: its entity drawers pose the entity and draw nothing
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen extends Screen {
    public InventoryScreen() {
        super(Component.m_237115_("container.crafting"));
    }

    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
        // yawAngle goes unused; Minecraft turns the entity's body and head by it during the draw.
        float yawAngle = (float) Math.atan(mouseX / 40.0F);
        float pitchAngle = (float) Math.atan(mouseY / 40.0F);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cameraOrientation = new Quaternionf().rotateX(pitchAngle * 20.0F * ((float) Math.PI / 180F));
        pose.mul(cameraOrientation);
        m_280432_(graphics, x, y, scale, pose, cameraOrientation, entity);
    }

    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x, int y, int scale, float mouseX,
            float mouseY, LivingEntity entity) {
        m_274545_(graphics, x, y, scale, mouseX, mouseY, entity);
    }

    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
            Quaternionf cameraOrientation, LivingEntity entity) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 50.0F);
        graphics.m_280168_().m_85841_(scale, scale, -scale);
        graphics.m_280168_().m_252781_(pose);
        // Pops without drawing; Minecraft renders the entity before this.
        graphics.m_280168_().m_85849_();
    }
}
