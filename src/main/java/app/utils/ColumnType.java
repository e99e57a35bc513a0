package app.utils;

public class ColumnType
{
}
