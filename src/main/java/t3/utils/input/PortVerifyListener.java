package t3.utils.input;

public class PortVerifyListener {
}
