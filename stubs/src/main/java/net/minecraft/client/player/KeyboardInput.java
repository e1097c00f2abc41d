// Stand-in for Minecraft's KeyboardInput: the player's movement input read from the movement keys
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }

    @Override
    public void m_214106_(boolean isSneaking, float sneakingSpeedMultiplier) {
        this.f_108568_ = this.options.f_92085_.m_90857_();
        this.f_108569_ = this.options.f_92087_.m_90857_();
        this.f_108570_ = this.options.f_92086_.m_90857_();
        this.f_108571_ = this.options.f_92088_.m_90857_();
        this.f_108567_ = impulse(this.f_108568_, this.f_108569_);
        this.f_108566_ = impulse(this.f_108570_, this.f_108571_);
        this.f_108572_ = this.options.f_92089_.m_90857_();
        this.f_108573_ = this.options.f_92090_.m_90857_();
        if (isSneaking) {
            this.f_108566_ *= sneakingSpeedMultiplier;
            this.f_108567_ *= sneakingSpeedMultiplier;
        }
    }
}
