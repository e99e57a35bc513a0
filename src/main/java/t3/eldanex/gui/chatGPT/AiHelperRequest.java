package t3.eldanex.gui.chatGPT;

/** TODO */
public class AiHelperRequest {
}
