/*
 * Carries SimpleCall items on a base response; getSimpleCalls returns null until setSimpleCalls
 * runs.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.SimpleCall;

import java.util.List;

public final class SimpleCallList extends BaseResponse {

    private List<SimpleCall> simpleCalls;

    public List<SimpleCall> getSimpleCalls() {
        return simpleCalls;
    }

    public void setSimpleCalls(List<SimpleCall> simpleCalls) {
        this.simpleCalls = simpleCalls;
    }
}
