/*
 * Collects the per-message status results from a batch update response and adds them to a
 * ParticipantCollection when the closing updateMessageStatusBatch element arrives. The messageId,
 * messageType and updated values are held in parser fields, and each closing key_ element turns
 * the current values into a PendingMessage.
 */
package app.api.response;

import app.model.ParticipantCollection;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi.PendingMessage;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi.PendingMessage.UpdateState;
import app.util2.AppLog;

import java.util.ArrayList;
import java.util.List;

public class UpdateMessageStatusBatchResponseParser extends BaseResponseParser<ParticipantCollection> {
    private final List<PendingMessage> statuses = new ArrayList<>();
    private Message2.MessageCategory messageType;
    /**
     * These fields are not reset between entries, so a field missing from one entry keeps the
     * previous entry's value.
     */
    private String messageId;
    private UpdateState updateStatus;

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean handleField(String name) {
        // A new status received
        if (name.contains("key_")) {
            statuses.add(new PendingMessage(messageId, messageType, updateStatus));
        } else if ("messageId".equalsIgnoreCase(name)) {
            messageId = getBuffer().toString();
        } else if ("messageType".equalsIgnoreCase(name)) {
            messageType = Message2.categoryFromCode(buffer.toString());
        } else if ("updated".equalsIgnoreCase(name)) {
            // Only "0" and "1" are mapped; any other text leaves updateStatus as it was.
            if ("0".equalsIgnoreCase(getBuffer().toString())) {
                updateStatus = UpdateState.NOT_UPDATED;
            } else if ("1".equalsIgnoreCase(getBuffer().toString())) {
                updateStatus = UpdateState.UPDATED;
            }
        } else if (!"Vxclient23".equalsIgnoreCase(name)) { // Ignore "Vxclient23"
            return false;
        }
        return true;
    }

    @Override
    protected void createResponse() {
        response = new ParticipantCollection();
    }

    @Override
    public boolean handleElement(final String name) {
        boolean result = super.handleElement(name);
        if (result) {
            // Returns before clearBuffer when the base parser handles the name.
            return result;
        }

        boolean handled = true;
        // Checked before handleField, so the whole collection is added once, when the batch
        // element closes.
        if ("updateMessageStatusBatch".equalsIgnoreCase(name)) {
            response.addParticipants(statuses);
        } else if (!handleField(name)) {
            handled = false;
            AppLog.warn(UpdateMessageStatusBatchResponseParser.class.getSimpleName(), "setValues() : Node not handled: " + name);
        }
        clearBuffer();
        return handled;
    }
}
