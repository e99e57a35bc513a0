package t3.utils.connman.ai;

public class ProviderConfig {
}
