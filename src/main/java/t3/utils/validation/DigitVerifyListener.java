package t3.utils.validation;

public class DigitVerifyListener {
}
