package t3.utils.text;

public class Escapers {
}
