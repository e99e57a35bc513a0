package t3.eldanex.gui.chatGPT.response.rendering;

/** SKELETON */
public class RenderedResponse {
}
