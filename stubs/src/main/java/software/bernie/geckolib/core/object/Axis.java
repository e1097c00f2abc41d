// Stand-in for GeckoLib's Axis: axes
package software.bernie.geckolib.core.object;

public enum Axis {
    X, Y, Z
}
