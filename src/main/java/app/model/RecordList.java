/*
 * Carries DestinationRate records on a base response.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.DestinationRate;

import java.util.ArrayList;

public class RecordList extends BaseResponse {

    private ArrayList<DestinationRate> records;

    /**
     * Starts with an empty list, though setRecords may later store null.
     */
    public RecordList() {
        records = new ArrayList<>();
    }

    public ArrayList<DestinationRate> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<DestinationRate> records) {
        this.records = records;
    }
}
