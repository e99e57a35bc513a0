package app.utils;

public class SearchOperator
{
}
