package t3.utils.codegen;

/** TODO */
public class ShellFormatter {
}
