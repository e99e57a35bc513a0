package task.model;

public class ManagedJob
{
}
