package t3.eldanex.gui.chatGPT.aihelper;

/** SKELETON */
public class SideDialogArgs {
}
