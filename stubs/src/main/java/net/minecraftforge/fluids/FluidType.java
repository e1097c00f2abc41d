// Stand-in for Forge's fluid type: built from properties (swimming, drowning... kept by Forge's physics, not here), with its client extensions hook.
package net.minecraftforge.fluids;

import java.util.function.Consumer;

import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

public class FluidType {
    public FluidType(Properties properties) {
    }

    /** The client asks each fluid type once for its rendering extensions. */
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
    }

    public static final class Properties {
        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties canSwim(boolean value) {
            return this;
        }

        public Properties canDrown(boolean value) {
            return this;
        }

        public Properties canExtinguish(boolean value) {
            return this;
        }

        public Properties supportsBoating(boolean value) {
            return this;
        }

        public Properties pathType(BlockPathTypes value) {
            return this;
        }
    }
}
