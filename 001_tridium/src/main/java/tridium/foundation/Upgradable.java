/*
 * Implementing types register their upgrade handlers with a given Upgrader.
 */
package tridium.foundation;

import tridium.xml.upgrade.Upgrader;

public interface Upgradable {
    public void registerUpgradeHandlers(Upgrader u);
}
