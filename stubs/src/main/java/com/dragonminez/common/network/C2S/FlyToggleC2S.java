// Stand-in for the host mod's FlyToggleC2S request: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.network.C2S;

public class FlyToggleC2S {
}
