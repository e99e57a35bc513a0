package t3.utils.binding;

public class PreferenceBinder {
}
