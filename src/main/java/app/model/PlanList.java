/*
 * Carries Extensions plans on a base response.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.Extensions;

import java.util.ArrayList;
import java.util.List;

public class PlanList extends BaseResponse {

    private List<Extensions> plans;

    /**
     * Returns a new empty list when none was set; items added to it are not kept.
     */
    public List<Extensions> getPlans() {
        return plans != null ? plans : new ArrayList<>();
    }

    public void setPlans(List<Extensions> plans) {
        this.plans = plans;
    }
}
