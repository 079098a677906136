/*
 * A base response whose two setters accept values and store nothing.
 */
package app.model;

public class LegacyResponse extends BaseResponse {

    public void setLegacyMessage(String id) {
    }

    public void setLegacyId(long id) {
    }
}
