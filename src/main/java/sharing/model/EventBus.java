package sharing.model;

public class EventBus
{
}
