package t3.eldanex.gui.chatGPT.model;

/** SKELETON */
public class PromptDataEntry {
}
