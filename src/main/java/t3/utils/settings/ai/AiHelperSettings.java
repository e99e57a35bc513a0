package t3.utils.settings.ai;

/** TODO */
public class AiHelperSettings {
}
