package app.utils;

public class FieldsSection
{
}
