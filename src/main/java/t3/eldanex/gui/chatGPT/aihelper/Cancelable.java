/*
 * Declares a single no-argument cancel operation for implementers to supply.
 */
package t3.eldanex.gui.chatGPT.aihelper;

interface Cancelable {
    void cancel();
}
