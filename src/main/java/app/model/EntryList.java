/*
 * Carries ExtensionInfo entries on a base response.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.ExtensionInfo;

import java.util.ArrayList;
import java.util.List;

public class EntryList extends BaseResponse {

    private List<ExtensionInfo> entries;

    /**
     * Returns a new empty list if none was set; items added to it are lost.
     */
    public List<ExtensionInfo> getEntries() {
        return entries != null ? entries : new ArrayList<>();
    }

    public void setEntries(List<ExtensionInfo> entries) {
        this.entries = entries;
    }
}
