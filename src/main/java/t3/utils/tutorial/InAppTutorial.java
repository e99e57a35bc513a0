package t3.utils.tutorial;

public class InAppTutorial {
}
