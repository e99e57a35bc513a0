package t3.common.connection.proxy;

public class ProxyType {
}
