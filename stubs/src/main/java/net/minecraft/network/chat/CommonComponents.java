// Stand-in for Minecraft's CommonComponents: the shared yes/no button labels
package net.minecraft.network.chat;

public final class CommonComponents {
    /** GUI_YES */
    public static final Component f_130657_ = Component.m_237115_("gui.yes");
    /** GUI_NO */
    public static final Component f_130658_ = Component.m_237115_("gui.no");

    private CommonComponents() {
    }
}
