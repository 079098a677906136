/*
 * Carries a list of Message2 items on a base response; getNumbers returns null until setNumbers is
 * called.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.Message2;

import java.util.List;

public final class NumberList extends BaseResponse {

    private List<Message2> numbers;

    public List<Message2> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<Message2> numbers) {
        this.numbers = numbers;
    }
}
