package t3.utils.editor;

/** TODO saved-queries */
public class ContentLanguage {
}
