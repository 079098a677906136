/*
 * Turns a getMessageHistory XML response into a NumberList of Message2 objects. startElement marks
 * the start of an entry when an element name contains key_. While that flag is set, handleElement
 * sends every closing element to parseKeyField, which stores the buffered text in the per-message
 * fields. The closing key_ element builds an SmsMessage or MessageRecord from those fields and
 * clears the flag. Outside an entry, names go to super.handleElement first, and the closing
 * getMessageHistory element publishes the list. The fields are never reset, so an entry that omits
 * an element keeps the value from the entry before it.
 */
package app.api.response;

import static app.util2.AppLog.info;
import static app.util2.AppLog.warn;

import android.text.TextUtils;

import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;
import com.belrorix.voxox.internal.datatypes.Message2.MessageDirection;
import com.belrorix.voxox.internal.datatypes.Message2.MessageStatus;
import com.belrorix.voxox.internal.datatypes.MessageRecord;
import com.belrorix.voxox.internal.datatypes.SmsMessage;

import app.model.NumberList;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class MessagesHistoryParser extends BaseResponseParser<NumberList> {

    private MessageCategory messageType;
    private MessageDirection direction;
    private String to;
    private String from;
    private String body;
    private boolean isExtCall;
    private long created;
    private String messageId;
    private String clientUid;
    private String filename;
    private MessageStatus status;
    private String duration;
    private String fromName;
    private String dialedName;
    private String dialedNumber;
    private final List<Message2> messages = new ArrayList<Message2>();

    private boolean inMessageNode;

    /**
     * Picks the concrete type from messageType. SMS gives an SmsMessage, VOICEMAIL or RECORDCALLS
     * gives a MessageRecord, and every other category returns null, which parseKeyField drops.
     */
    private Message2 buildMessage() {
        Message2 message = null;

        if (MessageCategory.SMS == messageType) {
            // clientUid is read as a number for the received time. A null or non-numeric value
            // makes Long.parseLong throw, which leaves 0.
            long localMessageId = 0;
            try {
                localMessageId = Long.parseLong(clientUid);
            } catch (NumberFormatException e) {
                // empty
            }

            message = ((SmsMessage.Builder) new SmsMessage.Builder()
                    .setSubject(messageId)
                    .setDirection(direction)
                    .setFromAddress(from)
                    .setToAddress(to)
                    .setReceivedTime(localMessageId)
                    .setSendTime(created)
                    .setBody(body)
                    .setStatus(status))
                    .build();
        } else if (isVoiceOrRecordCalls()) {
            // Duration text is rounded to whole units: "12.6" gives 13 and "12.4" gives 12. Empty
            // or null keeps 0.
            int count = 0;
            if (!TextUtils.isEmpty(duration)) {
                count = Math.round(Float.valueOf(duration));
            }
            message = new MessageRecord.MessageRecordBuilder()
                    .setSubject(messageId)
                    .setCategory(messageType)
                    .setDirection(direction)
                    .setFromAddress(from)
                    .setToAddress(to)
                    .setSendTime(created)
                    .setBody(body)
                    .setStatus(status)
                    .setFileName(filename)
                    .setCount(count)
                    .setExtension(isExtCall)
                    .setFromName(fromName)
                    .setDialedName(dialedName)
                    .setDialedNumber(dialedNumber)
                    .build();
        }

        return message;
    }

    private boolean isVoiceOrRecordCalls() {
        return Message2.MessageCategory.VOICEMAIL == messageType
                || Message2.MessageCategory.RECORDCALLS == messageType;
    }

    private boolean parseKeyField(String qName) {
        // This is the closing tag of the entry. The message is built from whatever fields are set
        // now, then the flag is cleared so later names go back through the base class.
        if (qName.contains("key_")) {
            Message2 message = buildMessage();
            if (message != null) {
                messages.add(message);
            }

            inMessageNode = false;
        } else if ("messageType".equalsIgnoreCase(qName)) {
            messageType = Message2.categoryFromCode(buffer.toString());
        } else if ("messageId".equalsIgnoreCase(qName)){
            messageId = buffer.toString();
        } else if ("inbound".equalsIgnoreCase(qName)) {
            // Only the exact text 1 means inbound; empty or any other value gives OUTBOUND.
            direction = "1".equalsIgnoreCase(buffer.toString()) ? MessageDirection.INBOUND : MessageDirection.OUTBOUND;
        } else if ("isExtCall".equalsIgnoreCase(qName)) {
            isExtCall = "1".equalsIgnoreCase(buffer.toString());
        } else if ("to".equalsIgnoreCase(qName)) {
            to = buffer.toString();
        } else if ("from".equalsIgnoreCase(qName)) {
            from = buffer.toString();
        } else if ("fromName".equalsIgnoreCase(qName)) {
            fromName = buffer.toString();
        } else if ("dialedName".equalsIgnoreCase(qName)) {
            dialedName = buffer.toString();
        } else if ("dialedNumber".equalsIgnoreCase(qName)) {
            dialedNumber = buffer.toString();
        } else if ("body".equalsIgnoreCase(qName)) {
            body = buffer.toString();
        } else if ("created".equalsIgnoreCase(qName)) {
            created = AppUtils.parsePacificToMillis(buffer.toString());
        } else if ("filename".equalsIgnoreCase(qName)) {
            final String filepath = buffer.toString();
            // Keeps the part after the last slash, so "media/vm/abc.wav" becomes "abc.wav". With
            // no slash, lastIndexOf gives -1 and the whole text is kept. For FAX the full text
            // replaces the stripped name.
            filename = filepath.substring(filepath.lastIndexOf("/") + 1);
            if (Message2.MessageCategory.FAX == messageType) {
                filename = buffer.toString();
            }
        } else if (qName.equalsIgnoreCase("duration")) {
            duration = getBuffer().toString();
        } else if ("clientUid".equalsIgnoreCase(qName)) {
            clientUid = getBuffer().toString();
        } else if ("status".equalsIgnoreCase(qName)) {
            final String messageStatus = buffer.toString();

            // The mapping reads messageType and direction, so the status element must come after
            // messageType and inbound within the entry. Otherwise the values left from the
            // previous entry are used.
            if (Message2.MessageCategory.VOICEMAIL == messageType
                    || Message2.MessageCategory.RECORDCALLS == messageType) {
                if ("1".equals(messageStatus)) {
                    status = MessageStatus.NEW;
                } else if ("2".equals(messageStatus)) {
                    status = MessageStatus.READ;
                } else if ("4".equals(messageStatus)) {
                    status = MessageStatus.DELETED;
                } else {
                    warn("MessagesHistoryParser", "parseKeyNode() : WARNING message status will be set localy to UNKNOWN! message status from server = "
                            + messageStatus + ", direction = " + direction + ", type = " + messageType
                            + ", from = " + from + ", body = " + body);
                    status = MessageStatus.UNKNOWN;
                }
            } else {
                // For non-call messages, inbound ones default to NEW for unrecognised codes, while
                // outbound ones are SENT unless the code is 4.
                if (MessageDirection.INBOUND == direction) {
                    if ("1".equals(messageStatus)) {
                        status = MessageStatus.NEW;
                    } else if ("2".equals(messageStatus)) {
                        status = MessageStatus.READ;
                    } else if ("3".equals(messageStatus)) {
                        status = MessageStatus.UNKNOWN;
                    } else if ("4".equals(messageStatus)) {
                        status = MessageStatus.DELETED;
                    } else {
                        status = MessageStatus.NEW;
                    }
                } else {
                    if ("4".equals(messageStatus)) {
                        status = MessageStatus.DELETED;
                    } else {
                        status = MessageStatus.SENT;
                    }
                }
            }

            info("MessagesHistoryParser", "parseKeyNode() : message status = " + status + ", direction = " + direction
                    + ", type = " + messageType + ", from = " + from + ", to =  " + to + ", body = " + body);
        } else if (!"Vxclient23".equalsIgnoreCase(qName)){
            return false;
        }

        return true;
    }

    @Override
    protected void createResponse() {
        response = new NumberList();
    }

    @Override
    public boolean handleElement(String qName) {
        boolean success = false;

        // Inside an entry the base class is skipped, so entry fields whose names the base class
        // would also claim are still read by parseKeyField.
        if (!inMessageNode) {
            success = super.handleElement(qName);
        }

        if (success) {
            return success;
        }

        if (inMessageNode) {
            // The result of parseKeyField is ignored, so inside an entry every name counts as
            // handled.
            parseKeyField(qName);
            success = true;
        } else if (qName.equalsIgnoreCase("getMessageHistory")) {
            // Publishes the list at the closing root element. The messages list itself is never
            // cleared.
            response.setNumbers(messages);
            success = true;
        }

        // cleanup needed data

        clearBuffer();

        return success;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if (localName.contains("key_")) {
            inMessageNode = true;
        }
    }
}
