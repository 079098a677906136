/*
 * Adds one name string to a base response.
 */
package app.model;

public class NameResponse extends BaseResponse {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
