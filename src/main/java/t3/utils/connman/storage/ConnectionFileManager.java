package t3.utils.connman.storage;

public class ConnectionFileManager {
}
