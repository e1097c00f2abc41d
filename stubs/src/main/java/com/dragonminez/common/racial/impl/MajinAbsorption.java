// Stand-in for the host mod's Majin absorption: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.racial.impl;

public class MajinAbsorption {
}
