package t3.utils.proxy;

public class ProxyMode {
}
