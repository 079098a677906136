/*
 * Carries a list of VirtualReceptionist transactions on a base response.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.VirtualReceptionist;

import java.util.ArrayList;
import java.util.List;

public class BalanceList extends BaseResponse {

    private List<VirtualReceptionist> transactions;

    /**
     * Returns a new empty list when none was set; items added to that fallback are not kept.
     */
    public List<VirtualReceptionist> getTransactions() {
        return transactions != null ? transactions : new ArrayList<>();
    }

    public void setTransactions(List<VirtualReceptionist> transactions) {
        this.transactions = transactions;
    }
}
