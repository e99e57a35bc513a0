package t3.utils.settings.model;

public class DefaultIdType {
}
