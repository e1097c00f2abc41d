// Stand-in for the host mod's ki sense scan: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.systems.kisense;

public class KiSenseScan {
}
