package com.belrorix.voxox.ui.contacts.data;

import com.belrorix.voxox.internal.datatypes.DestinationRate;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the call rates fetched for numbers that are not saved as contacts.
 */
public class ContactsObserver {

    private final Map<String, DestinationRate> callRates = new ConcurrentHashMap<>();

    /**
     * @param e164 the number in E.164 format
     * @return the call rate fetched for the number, or {@code null} if none was fetched yet
     */
    public DestinationRate getRate(String e164) {
        return e164 == null ? null : callRates.get(e164);
    }

    public void updateRates(ArrayList<DestinationRate> rates) {
        for (DestinationRate rate : rates) {
            if (rate.isCallRate() && rate.getDestinationNumber() != null) {
                callRates.put(rate.getDestinationNumber(), rate);
            }
        }
    }
}
