package t3.eldanex.gui.chatGPT;

/** SKELETON */
public class AiHelperColors {
}
