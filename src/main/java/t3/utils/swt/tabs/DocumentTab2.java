package t3.utils.swt.tabs;

public class DocumentTab2
{
}
