package app.utils;

public class SortComposite
{
}
