// Stand-in for Minecraft's interaction outcomes: the outcome names and the sided success.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** consumesAction */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
    }

    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    public static InteractionResult sidedSuccess(boolean clientSide) {
        return m_19078_(clientSide);
    }
}
