package t3.utils.sqlexport.model;

public class FieldPath
{
}
