package app.utils;

public class QueryHandle
{
}
