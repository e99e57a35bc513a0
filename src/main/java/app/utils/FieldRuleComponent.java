package app.utils;

public class FieldRuleComponent
{
}
