package tridium.xml.upgrade;

/**
 * Upgrader converts configuration written by an older release. It is handed to each
 * Upgradable's registerUpgradeHandlers; the subsystems of this release register no handlers.
 */
public class Upgrader
{
}
