package t3.eldanex.gui.chatGPT.service;

/** SKELETON */
public class RequestRegistry {
}
