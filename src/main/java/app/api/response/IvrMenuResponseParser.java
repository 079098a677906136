/*
 * Builds a list of menus (VirtualReceptionist), each with its options (IvrMenuOption), from a
 * streamed SAX response, and stores the list on a BalanceList through setTransactions when the
 * document ends. Entries are elements whose names contain "key_". startElement creates builders
 * and sets the inMenu and inOptions flags. handleElement sends each closing element's buffered
 * text to the option builder while inOptions is set, and otherwise to the menu builder while
 * inMenu is set. A closing key_ element finishes the current option or menu, so option keys sit
 * inside an options element inside a menu key.
 */
package app.api.response;

import app.model.BalanceList;
import com.belrorix.voxox.internal.datatypes.IvrMenuOption;
import com.belrorix.voxox.internal.datatypes.VirtualReceptionist;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class IvrMenuResponseParser extends BaseResponseParser<BalanceList> {
    /**
     * Every finished menu in the whole document; it reaches the response only in endDocument.
     */
    private final List<VirtualReceptionist> menus = new ArrayList<>();

    private VirtualReceptionist.Builder menuBuilder;
    private IvrMenuOption.Builder optionBuilder;

    /**
     * Options of the menu being parsed. A new list is made whenever a menu key or an options
     * element opens, so each built menu is given its own list.
     */
    private List<IvrMenuOption> options;

    private boolean inMenu;
    private boolean inOptions;
    /**
     * Matches any name containing "key_" anywhere, such as key_0 or key_12, not only as a prefix.
     */
    private boolean isKeyElement(final String name) {
        return name.contains("key_");
    }

    /**
     * Returns false for names it does not know, so handleElement can report them as unhandled.
     * Shared names such as name, created or ivrMenuId land here, not on the menu, because
     * handleElement checks inOptions first.
     */
    private boolean handleOptionField(final String name) {
        if ("ivrMenuOptionId".equalsIgnoreCase(name)) {
            optionBuilder.setIvrMenuOptionId(getBuffer().toString());
        } else if ("ivrMenuId".equalsIgnoreCase(name)) {
            optionBuilder.setIvrMenuId(getBuffer().toString());
        } else if ("name".equalsIgnoreCase(name)) {
            optionBuilder.setName(getBuffer().toString());
        } else if ("optionKey".equalsIgnoreCase(name)) {
            optionBuilder.setOptionKey(getBuffer().toString());
        } else if ("ivrActionTypeId".equalsIgnoreCase(name)) {
            optionBuilder.setIvrActionTypeId(getBuffer().toString());
        } else if ("actionCommand".equalsIgnoreCase(name)) {
            optionBuilder.setActionCommand(getBuffer().toString());
        } else if ("promptFileId".equalsIgnoreCase(name)) {
            optionBuilder.setPromptFileId(getBuffer().toString());
        } else if ("created".equalsIgnoreCase(name)) {
            optionBuilder.setCreated(getBuffer().toString());
        } else if ("modified".equalsIgnoreCase(name)) {
            optionBuilder.setModified(getBuffer().toString());
        } else if ("promptFilepath".equalsIgnoreCase(name)) {
            optionBuilder.setPromptFilepath(getBuffer().toString());
        } else if ("promptDisplayName".equalsIgnoreCase(name)) {
            optionBuilder.setPromptDisplayName(getBuffer().toString());
        } else if ("promptExtension".equalsIgnoreCase(name)) {
            optionBuilder.setPromptExtension(getBuffer().toString());
        } else if ("promptText".equalsIgnoreCase(name)) {
            optionBuilder.setPromptText(getBuffer().toString());
        } else if (isKeyElement(name)) {
            // A closing key_ inside options appends the option built from the fields seen since
            // that key opened.
            options.add(optionBuilder.build());
        } else if ("options".equalsIgnoreCase(name)) {
            inOptions = false;
        } else {
            return false;
        }
        return true;
    }

    private boolean handleMenuField(final String name) {
        if ("companyAccountId".equalsIgnoreCase(name)) {
            menuBuilder.setCompanyAccountId(getBuffer().toString());
        } else if ("ivrMenuId".equalsIgnoreCase(name)) {
            menuBuilder.setIvrMenuId(getBuffer().toString());
        } else if ("companyId".equalsIgnoreCase(name)) {
            menuBuilder.setCompanyId(getBuffer().toString());
        } else if ("name".equalsIgnoreCase(name)) {
            menuBuilder.setName(getBuffer().toString());
        } else if ("promptFileId".equalsIgnoreCase(name)) {
            menuBuilder.setPromptFileId(getBuffer().toString());
        } else if ("digitalGreetingFileId".equalsIgnoreCase(name)) {
            menuBuilder.setDigitalGreetingFileId(getBuffer().toString());
        } else if ("personalGreetingFileId".equalsIgnoreCase(name)) {
            menuBuilder.setPersonalGreetingFileId(getBuffer().toString());
        } else if ("uploadGreetingFileId".equalsIgnoreCase(name)) {
            menuBuilder.setUploadGreetingFileId(getBuffer().toString());
        } else if ("ttsVoice".equalsIgnoreCase(name)) {
            menuBuilder.setExtraValue(getBuffer().toString());
        } else if ("ttsLanguage".equalsIgnoreCase(name)) {
            menuBuilder.setTtsLanguage(getBuffer().toString());
        } else if ("faxEmail".equalsIgnoreCase(name)) {
            menuBuilder.setFaxEmail(getBuffer().toString());
        } else if ("repeatCount".equalsIgnoreCase(name)) {
            menuBuilder.setRepeatCount(getBuffer().toString());
        } else if ("created".equalsIgnoreCase(name)) {
            menuBuilder.setCreated(getBuffer().toString());
        } else if ("modified".equalsIgnoreCase(name)) {
            menuBuilder.setModified(getBuffer().toString());
        } else if ("promptFilepath".equalsIgnoreCase(name)) {
            menuBuilder.setPromptFilepath(getBuffer().toString());
        } else if ("promptDisplayName".equalsIgnoreCase(name)) {
            menuBuilder.setPromptDisplayName(getBuffer().toString());
        } else if ("promptExtension".equalsIgnoreCase(name)) {
            menuBuilder.setPromptExtension(getBuffer().toString());
        } else if ("promptText".equalsIgnoreCase(name)) {
            menuBuilder.setPromptText(getBuffer().toString());
        } else if (isKeyElement(name)) {
            menuBuilder.setPrompts(options);
            menus.add(menuBuilder.build());
            inMenu = false;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void createResponse() {
        response = new BalanceList();
    }

    @Override
    public void endDocument () {
        response.setTransactions(menus);
    }

    @Override
    public boolean handleElement(String name) {
        boolean handled = super.handleElement(name);

        // While inOptions is set, a name the option fields do not know is not retried against the
        // menu fields.
        if (!handled) {
            if (inOptions) {
                handled = handleOptionField(name);
            } else if(inMenu) {
                handled = handleMenuField(name);
            }
        }

        // Cleared after each closing element so the next element's text does not add onto this
        // one's.
        clearBuffer();
        return handled;
    }

    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes) {
        // While inOptions is set, only key_ starts matter, and each one begins a new option
        // builder.
        if (inOptions) {
            if (localName.contains("key_")) {
                optionBuilder = new IvrMenuOption.Builder();
            }
        } else if ("options".equalsIgnoreCase(localName)) {
            inOptions = true;
            options = new ArrayList<>();
        } else if (isKeyElement(localName)) {
            menuBuilder = new VirtualReceptionist.Builder();
            options = new ArrayList<>();
            inMenu = true;
        }
    }
}
