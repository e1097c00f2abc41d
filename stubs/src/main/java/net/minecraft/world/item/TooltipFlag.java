// Stand-in for Minecraft's tooltip flag: normal or advanced.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** NORMAL */
    TooltipFlag f_256752_ = () -> false;

    boolean m_7050_();
}
