/*
 * Holds a title and a subtitle, neither ever null because null becomes an empty string, and builds
 * the header text from them.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The AI helper header's text: a title and a subtitle (the AI endpoint or model in use), formatted
 * for the status label and the tab tooltip.
 */
public class TreeSectionBuilder implements TitleSource {
    private String title;
    private String subtitle;

    public TreeSectionBuilder(String title, String subtitle) {
        this.title = StringUtils.defaultString(title);
        this.subtitle = StringUtils.defaultString(subtitle);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = StringUtils.defaultString(title);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = StringUtils.defaultString(subtitle);
    }

    /**
     * The status label text: docked, the subtitle follows the title in parentheses; popped out,
     * the window carries the title, so only the subtitle (or the title when there is none) shows.
     */
    public String formatTitle(boolean poppedOut) {
        // A blank subtitle, including one of white space only, shows the title alone in both
        // modes.
        if (StringUtils.isBlank(subtitle)) {
            return title;
        }
        // With title "AI Helper" and subtitle "local", docked gives "AI Helper (local)" and popped
        // out gives "local".
        return poppedOut ? subtitle : title + " (" + subtitle + ")";
    }

    /**
     * "title - subtitle", or the title alone when there is no subtitle.
     */
    public String getTooltipText() {
        // With the same values this gives "AI Helper - local".
        return StringUtils.isBlank(subtitle) ? title : title + " - " + subtitle;
    }
}
