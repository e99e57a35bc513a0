package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.fields;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * The masking applied by a SQL import's preview: the default way of masking fields.
 */
public class MaskingProcessor extends DefaultMaskingProvider {
}
