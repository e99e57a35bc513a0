package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Map;

import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of the global AI helper panel.
 */
public class PasswordConversionHandler extends TabDescriptorBase {

    public PasswordConversionHandler() {
    }

    public PasswordConversionHandler(Map properties) {
        super(properties);
    }

    @Override
    public String getType() {
        return "GlobalAiHelper";
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
