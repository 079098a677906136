/*
 * Collects ContactEntry items on a base response.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.ContactEntry;

import java.util.ArrayList;
import java.util.List;

public class ItemList extends BaseResponse {

    /**
     * Starts empty; addItem appends, and getItems returns this same live list.
     */
    private List<ContactEntry> items = new ArrayList<>();

    public void addItem(ContactEntry item) {
        items.add(item);
    }

    public List<ContactEntry> getItems() {
        return items;
    }
}
