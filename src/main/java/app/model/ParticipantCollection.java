/*
 * Accumulates PendingMessage participants on a base response, starting from an empty list.
 */
package app.model;

import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParticipantCollection extends BaseResponse {

    private ArrayList<UserAccountRestfulApi.PendingMessage> participants;

    public ParticipantCollection() {
        participants = new ArrayList<>();
    }

    /**
     * Appends rather than replaces, so repeated calls grow the list and keep duplicates; a null
     * argument throws from addAll.
     */
    public void addParticipants(List<UserAccountRestfulApi.PendingMessage> participants) {
        this.participants.addAll(participants);
    }

    public Collection<UserAccountRestfulApi.PendingMessage> getParticipants() {
        return participants;
    }
}
