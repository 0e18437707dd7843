/*
 * Immutable used/total pair for SMS storage; the constructor takes the current count first.
 */
package dorneza.at_command.info;

public class SmsStorageSize {
    private final int maxCapacity;
    private final int currentCapacity;

    public SmsStorageSize(int currentCapacity, int maxCapacity) {
        this.maxCapacity = maxCapacity;
        this.currentCapacity = currentCapacity;
    }

    /**
     * Returns a fraction, not a percentage: 15 of 30 gives 0.5. A zero maximum yields 0 when the
     * current count is also zero, and 1 otherwise.
     */
    public float getCapacityPercent() {
        if (this.maxCapacity == 0) {
            if (currentCapacity == 0) {
                return 0;
            }
            return 1;
        }

        return (currentCapacity * 1.f) / maxCapacity;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

    public int getCurrentCapacity() {
        return currentCapacity;
    }
}
