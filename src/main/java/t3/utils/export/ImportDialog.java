package t3.utils.export;

public class ImportDialog
{
}
