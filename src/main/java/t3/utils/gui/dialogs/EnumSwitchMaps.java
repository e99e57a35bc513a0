/*
 * Empty package-private class with no members or behaviour.
 */
package t3.utils.gui.dialogs;

class EnumSwitchMaps {
}
