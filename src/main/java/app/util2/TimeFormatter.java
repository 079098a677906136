package app.util2;

/**
 * Utility methods to calculate and then format time (length). Time may be given from different
 * sources.
 */
public final class TimeFormatter {
    /**
     * Calculates percentages from two longs
     *
     * @param n value to use to calculate percentage
     * @param d base value to use to calculate percentage
     * @return percentage
     */
    public static int computePercentage(long n, long d) {
        long n1 = (int) (n / 1000L);
        long d1 = (int) (d / 1000L);
        return Double.valueOf(n1 / (double) d1 * 100).intValue();
    }

    public static String formatElapsedHms(long elapsed) {
        String minutesText;
        String hoursText = "";

        // set timer current status
        final int rest = (int) (elapsed % (1000 * 60 * 60));
        final int hours = (int) (elapsed / (1000 * 60 * 60));
        final int minutes = (int) (rest / (1000 * 60));
        final int seconds = (int) ((elapsed % (1000 * 60)) / 1000);

        if (hours > 0) {
            hoursText = hours + ":";
        }
        if (seconds < 10) {
            minutesText = minutes + ":" + 0 + seconds;

        } else {
            minutesText = minutes + ":" + seconds;
        }
        String result = hoursText + minutesText;
        return result;
    }

    /**
     * Returns the given percentage of a duration, counted in whole seconds.
     *
     * @param recordingTime percentage to take
     * @param recordingDuration duration in milliseconds
     * @return the resulting duration in milliseconds
     */
    public static int estimateSize(int recordingTime, int recordingDuration) {
        int tempCalcTime = (recordingDuration / 1000);
        return (((int) (((double) recordingTime / 100) * (double) tempCalcTime)) * 1000);
    }

    public static String formatElapsedMs(long elapsed) {
        String minutesText;
        String hoursText = "";

        // set timer current status
        final int rest = (int) (elapsed % 3600);
        final int hours = (int) (elapsed / 3600);
        final int minutes = (int) (rest / 60);
        final int seconds = (int) (elapsed % 60);

        if (hours > 0) {
            hoursText = hours + ":";
        }
        if (seconds < 10) {
            minutesText = minutes + ":" + 0 + seconds;

        } else {
            minutesText = minutes + ":" + seconds;
        }
        String result = hoursText + minutesText;
        return result;
    }
}
