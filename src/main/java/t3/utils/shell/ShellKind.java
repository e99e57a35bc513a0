package t3.utils.shell;

public class ShellKind
{
}
