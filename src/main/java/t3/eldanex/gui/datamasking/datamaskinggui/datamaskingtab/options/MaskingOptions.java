package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.options;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * The masking applied by a collection import's preview: the default way of masking fields.
 */
public class MaskingOptions extends DefaultMaskingProvider {
}
