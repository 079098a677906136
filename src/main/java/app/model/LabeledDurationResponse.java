/*
 * Pairs a label string with a long duration on a base response; duration is 0 until set.
 */
package app.model;

public class LabeledDurationResponse extends BaseResponse {

    private String label;
    private long duration;

    public String getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
