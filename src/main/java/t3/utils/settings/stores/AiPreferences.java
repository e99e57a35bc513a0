package t3.utils.settings.stores;

public class AiPreferences {
}
