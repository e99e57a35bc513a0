package app.evnorio;

public class DiffRowBase
{
}
