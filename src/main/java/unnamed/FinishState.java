/*
 * A plain boolean that stays false until a source of the read sets it.
 */
package unnamed;

/**
 * Shared by the sources of one DeviceIds.read, so that only the first one answers.
 */
public final class FinishState {
    public boolean finished;
}
