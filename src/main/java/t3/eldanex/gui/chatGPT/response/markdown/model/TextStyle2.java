package t3.eldanex.gui.chatGPT.response.markdown.model;

/** SKELETON */
public enum TextStyle2 {
}
