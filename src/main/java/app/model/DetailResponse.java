/*
 * Wraps a single LoginForm detail on a base response; getDetail returns null until setDetail runs.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.LoginForm;

public class DetailResponse extends BaseResponse {

    private LoginForm detail;

    public LoginForm getDetail() {
        return detail;
    }

    public void setDetail(LoginForm detail) {
        this.detail = detail;
    }
}
