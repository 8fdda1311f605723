package regions;

/**
 * Posted once the reward place has its ad sources, so a screen can offer the rewarded video.
 */
public class RewardEvent {
}
