// Stand-in for the host mod's ki sense scan, named by this add-on's mixins
package com.dragonminez.client.systems.kisense;

public class KiSenseScan {
}
