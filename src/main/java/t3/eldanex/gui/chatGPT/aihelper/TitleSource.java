/*
 * Read and write access to one title, implemented by TreeSectionBuilder.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * Something with a title that can be read and replaced (the AI helper's header).
 */
interface TitleSource {
    String getTitle();

    void setTitle(String title);
}
