package app.utils;

public class QueryBuilderComponent
{
}
