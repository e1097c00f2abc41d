// Stand-in for the host mod's Majin absorption, named by this add-on's mixins
package com.dragonminez.common.racial.impl;

public class MajinAbsorption {
}
