/*
 * A mutable set of public fields that the caller fills one by one; the string fields start as
 * null.
 */
package unnamed;

/**
 * One game event for the ad log. Zero (or -1 for purchaseAmount) means unset.
 */
public final class GameEventData {
    public String actionType;
    public double purchaseAmount = -1.0d;
    public int gameDuration;
    public String gameRoleName;
    public int gameGrade;
    public int vipLevel;
    public int serverType;
    public String actionName;
}
