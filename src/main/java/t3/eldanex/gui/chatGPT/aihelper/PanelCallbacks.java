/*
 * Supplies a chat input panel with four actions, each fetched as a Runnable for the panel to run.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * What a chat input panel does on Send, Stop, each change of its text, and its prompt-data button.
 */
interface PanelCallbacks {
    Runnable getSendAction();

    Runnable getStopAction();

    Runnable getEnterAction();

    Runnable getPromptAction();
}
