package app.utils.docsview;

public class ColumnResizeListener
{
}
