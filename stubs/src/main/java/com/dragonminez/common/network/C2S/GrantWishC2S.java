// Stand-in for the host mod's GrantWishC2S request, named by this add-on's mixins
package com.dragonminez.common.network.C2S;

public class GrantWishC2S {
}
