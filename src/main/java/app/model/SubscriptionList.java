/*
 * Carries Tmi subscriptions on a base response.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.Tmi;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionList extends BaseResponse {

    private List<Tmi> subscriptions;

    public List<Tmi> getSubscriptions() {
        // Returns a new empty list when none was set; items added to it are lost.
        return subscriptions != null ? subscriptions : new ArrayList<>();
    }

    public void setSubscriptions(List<Tmi> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
