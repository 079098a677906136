/*
 * Builds subscription keyword entries (Tmi) from a streamed SAX response and stores them on a
 * SubscriptionList when the document ends. Each keyword carries its welcome messages, and each
 * message carries the list attached to it. Three flags pick the builder. startElement sets
 * inTmiList, inWelcomeMessage and inKeywordEntry as tmiList, tmiWelcomeMessageDto and key_
 * elements open. handleElement sends each closing element's text to the list, message or keyword
 * fields, checking the flags in that order. A tmiList sits inside a message key, which sits inside
 * a tmiWelcomeMessageDto inside a keyword key.
 */
package app.api.response;

import app.model.SubscriptionList;
import com.belrorix.voxox.internal.datatypes.Tmi;
import com.belrorix.voxox.internal.datatypes.TmiList;
import com.belrorix.voxox.internal.datatypes.TmiWelcomeMessage;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class TmiListResponseParser extends BaseResponseParser<SubscriptionList> {
    private TmiList.Builder listBuilder;
    private TmiWelcomeMessage.Builder messageBuilder;
    private Tmi.Builder keywordBuilder;

    /**
     * Welcome messages of the keyword being parsed. A new list is made when a keyword key or a
     * tmiWelcomeMessageDto opens.
     */
    private List<TmiWelcomeMessage> messages;
    private final List<Tmi> keywords = new ArrayList<>();

    private boolean inTmiList;
    private boolean inWelcomeMessage;
    private boolean inKeywordEntry;

    private boolean isKeyElement(final String name) {
        return name.contains("key_");
    }

    /**
     * Shared names such as id, timezone, created or modified reach the list builder only while
     * inTmiList is set, because handleElement checks that flag first. The closing tmiList element
     * clears the flag.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean handleListField(final String name) {
        if ("id".equalsIgnoreCase(name)) {
            listBuilder.setListId(getBuffer().toString());
        } else if ("listName".equalsIgnoreCase(name)) {
            listBuilder.setListName(getBuffer().toString());
        } else if ("engagementType".equalsIgnoreCase(name)) {
            listBuilder.setEngagementType(getBuffer().toString());
        } else if ("timezone".equalsIgnoreCase(name)) {
            listBuilder.setTimezone(getBuffer().toString());
        } else if ("deleted".equalsIgnoreCase(name)) {
            listBuilder.setDeleted(getBuffer().toString());
        } else if ("modified".equalsIgnoreCase(name)) {
            listBuilder.setModified(getBuffer().toString());
        } else if ("created".equalsIgnoreCase(name)) {
            listBuilder.setCreated(getBuffer().toString());
        } else if ("tmiList".equalsIgnoreCase(name)) {
            inTmiList = false;
        } else {
            return false;
        }
        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean handleWelcomeField(String name) {
        if ("id".equalsIgnoreCase(name)) {
            messageBuilder.setWelcomeMessageId(getBuffer().toString());
        } else if ("subject".equalsIgnoreCase(name)) {
            messageBuilder.setSubject(getBuffer().toString());
        } else if ("body".equalsIgnoreCase(name)) {
            messageBuilder.setBody(getBuffer().toString());
        } else if ("sendDelayDays".equalsIgnoreCase(name)) {
            messageBuilder.setSendDelayDays(getBuffer().toString());
        } else if ("sendDelayTime".equalsIgnoreCase(name)) {
            messageBuilder.setSendDelayTime(getBuffer().toString());
        } else if ("timezone".equalsIgnoreCase(name)) {
            messageBuilder.setTimezone(getBuffer().toString());
        } else if ("deleted".equalsIgnoreCase(name)) {
            messageBuilder.setDeleted(getBuffer().toString());
        } else if ("created".equalsIgnoreCase(name)) {
            messageBuilder.setCreated(getBuffer().toString());
        } else if ("modified".equalsIgnoreCase(name)) {
            messageBuilder.setModified(getBuffer().toString());
        } else if (isKeyElement(name)) {
            messageBuilder.setTmiList(listBuilder.build());
            messages.add(messageBuilder.build());
        } else if ("tmiWelcomeMessageDto".equalsIgnoreCase(name)) {
            inWelcomeMessage = false;
        } else {
            return false;
        }
        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean handleKeywordField(String name) {
        // A closing keyword key attaches the gathered messages and stores the keyword. Trace:
        // <key_0><listName>A</listName><tmiWelcomeMessageDto><key_0><tmiList><id>7</id></tmiList></key_0></tmiWelcomeMessageDto></key_0>
        // yields one keyword named A with one message whose list id is 7.
        if (isKeyElement(name)) {
            keywordBuilder.setWelcomeMessages(messages);
            keywords.add(keywordBuilder.build());
            inKeywordEntry = false;
        } else if ("tmiListId".equalsIgnoreCase(name)) {
            keywordBuilder.setTmiListId(getBuffer().toString());
        } else if ("companyId".equalsIgnoreCase(name)) {
            keywordBuilder.setCompanyId(getBuffer().toString());
        } else if ("listName".equalsIgnoreCase(name)) {
            keywordBuilder.setListName(getBuffer().toString());
        } else if ("tmiKeywordId".equalsIgnoreCase(name)) {
            keywordBuilder.setTmiKeywordId(getBuffer().toString());
        } else if ("joinKeyword".equalsIgnoreCase(name)) {
            keywordBuilder.setJoinKeyword(getBuffer().toString());
        } else if ("subscriberCount".equalsIgnoreCase(name)) {
            keywordBuilder.setSubscriberCount(getBuffer().toString());
        } else if ("manualSubscriberCount".equalsIgnoreCase(name)) {
            keywordBuilder.setManualSubscriberCount(getBuffer().toString());
        } else if ("companyName".equalsIgnoreCase(name)) {
            keywordBuilder.setCompanyName(getBuffer().toString());
        } else if ("sendStatus".equalsIgnoreCase(name)) {
            keywordBuilder.setSendStatus(getBuffer().toString());
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void createResponse() {
        response = new SubscriptionList();
    }

    @Override
    public void endDocument() {
        response.setSubscriptions(keywords);
    }

    @Override
    public boolean handleElement(String name) {
        boolean handled = super.handleElement(name);

        if (!handled) {
            // The order matters: a message's key_ closes while inWelcomeMessage is set, so it is
            // read as the end of a message, not of a keyword.
            if (inTmiList) {
                handled = handleListField(name);
            } else if (inWelcomeMessage) {
                handled = handleWelcomeField(name);
            } else if (inKeywordEntry) {
                handled = handleKeywordField(name);
            }
        }

        // Cleared after each closing element so the buffered text belongs only to the element just
        // closed.
        clearBuffer();
        return handled;
    }

    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes) {
        final String startElement = localName;
        // Inside a tmiList, no start element changes state.
        if (!inTmiList) {
            // Tested before inWelcomeMessage so a tmiList nested in a message is still recognised.
            if ("tmiList".equalsIgnoreCase(startElement)) {
                inTmiList = true;
                listBuilder = new TmiList.Builder();
            } else if (inWelcomeMessage) {
                // Within a welcome message block, each key_ start begins a new message builder.
                if (startElement.contains("key_")) {
                    messageBuilder = new TmiWelcomeMessage.Builder();
                }
            } else if ("tmiWelcomeMessageDto".equalsIgnoreCase(startElement)) {
                inWelcomeMessage = true;
                messages = new ArrayList<>();
            } else if (isKeyElement(startElement)) {
                keywordBuilder = new Tmi.Builder();
                messages = new ArrayList<>();
                inKeywordEntry = true;
            }
        }
    }
}
