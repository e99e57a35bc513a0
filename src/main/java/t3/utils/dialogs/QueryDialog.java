package t3.utils.dialogs;

public class QueryDialog
{
}
