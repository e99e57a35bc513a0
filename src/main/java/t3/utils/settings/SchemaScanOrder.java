package t3.utils.settings;

public class SchemaScanOrder {
}
