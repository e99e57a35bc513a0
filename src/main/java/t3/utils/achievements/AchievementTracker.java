package t3.utils.achievements;

public class AchievementTracker {
}
