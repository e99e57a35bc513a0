package app.eldanex.gui;

public class ObjectType
{
}
