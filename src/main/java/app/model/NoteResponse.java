/*
 * Adds one note string to a base response.
 */
package app.model;

public class NoteResponse extends BaseResponse {

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
