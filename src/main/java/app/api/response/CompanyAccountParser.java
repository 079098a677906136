/*
 * Builds a PlanList of Extensions entries from a SAX XML stream. startElement opens a
 * companyAccountType, defaultRoute or todRoute section by setting its flag and allocating a fresh
 * object. handleElement is called per element name and fills the open section's fields from the
 * buffered text; outside any section it fills the entry-level companyAccountId, did and name. An
 * element whose name contains key_ closes the entry: the collected values go into one Extensions
 * object appended to routes, and all per-entry state is nulled. endDocument hands the list to the
 * response, so it must come after createResponse.
 */
package app.api.response;

import com.belrorix.voxox.internal.datatypes.Extensions;

import app.model.PlanList;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class CompanyAccountParser extends BaseResponseParser<PlanList> {

    /**
     * Section flags are set in startElement and cleared when the section's closing name reaches
     * the field parser. handleElement checks them in a fixed order, company account type first.
     */
    private boolean inCompanyAccountType;
    private boolean inDefaultRoute;
    private boolean inTodRoute;

    /**
     * Objects for the current entry. Each is null until its section starts and is nulled again
     * when a key_ element closes the entry, so an entry without that section passes null to the
     * builder.
     */
    private Extensions.CompanyAccountType accountType;
    private Extensions.Route defaultRoute;
    private Extensions.Route todRoute;

    /**
     * Entry-level values read outside any section. They are package-visible and reset to null
     * after each entry.
     */
    String companyAccountId;
    String did;
    String name;

    private final List<Extensions> routes = new ArrayList<Extensions>();

    /**
     * This is a substring test, so key_0, key_12 or any name containing key_ counts as an entry
     * boundary.
     */
    private boolean isKeyNode(String qName) {
        return qName.contains("key_");
    }

    /**
     * Returns true for a known account-type field or for the section's own closing name, which
     * clears inCompanyAccountType. Any other name returns false so the caller reports it as
     * unhandled.
     */
    private boolean parseAccountTypeField(String qName) {
        if ("id".equalsIgnoreCase(qName)) {
            accountType.id = parseInt(getBuffer().toString());
        } else if ("code".equalsIgnoreCase(qName)) {
            accountType.code = getBuffer().toString();
        } else if ("description".equalsIgnoreCase(qName)) {
            accountType.description = getBuffer().toString();
        } else if ("modified".equalsIgnoreCase(qName)) {
            accountType.modified = getBuffer().toString();
        } else if ("created".equalsIgnoreCase(qName)) {
            accountType.created = getBuffer().toString();
        } else if ("companyAccountType".equalsIgnoreCase(qName)) {
            inCompanyAccountType = false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Shared by both route sections: the caller passes defaultRoute or todRoute, and either
     * closing name clears its own flag whichever route was passed.
     */
    private boolean parseRouteField(Extensions.Route route, String qName) {
        if ("routeType".equalsIgnoreCase(qName)) {
            route.routeType = getBuffer().toString();
        } else if ("sendToValue".equalsIgnoreCase(qName)) {
            route.sendToValue = getBuffer().toString();
        } else if ("sendToDisplay".equalsIgnoreCase(qName)) {
            route.sendToDisplay = getBuffer().toString();
        } else if ("monday".equalsIgnoreCase(qName)) {
            route.monday = getBuffer().toString();
        } else if ("tuesday".equalsIgnoreCase(qName)) {
            route.tuesday = getBuffer().toString();
        } else if ("wednesday".equalsIgnoreCase(qName)) {
            route.wednesday = getBuffer().toString();
        } else if ("thursday".equalsIgnoreCase(qName)) {
            route.thursday = getBuffer().toString();
        } else if ("friday".equalsIgnoreCase(qName)) {
            route.friday = getBuffer().toString();
        } else if ("saturday".equalsIgnoreCase(qName)) {
            route.saturday = getBuffer().toString();
        } else if ("sunday".equalsIgnoreCase(qName)) {
            route.sunday = getBuffer().toString();
        } else if ("defaultRoute".equalsIgnoreCase(qName)) {
            inDefaultRoute = false;
        } else if ("todRoute".equalsIgnoreCase(qName)) {
            inTodRoute = false;
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void createResponse() {
        response = new PlanList();
    }

    @Override
    public void endDocument() {
        response.setPlans(routes);
    }

    @Override
    public boolean handleElement(String qName) {
        // A code element inside companyAccountType goes straight to the account-type fields
        // without asking super.handleElement first, unlike every other name, so it always lands in
        // accountType.code.
        if ("code".equalsIgnoreCase(qName) && inCompanyAccountType) {
            final boolean success = parseAccountTypeField(qName);

            // cleanup needed data

            clearBuffer();

            return success;
        }

        // Names the base class accepts are finished here; only the rejected ones fall through to
        // this parser's own fields.
        boolean success = super.handleElement(qName);
        if (!success) {
            success = true;
            if (inCompanyAccountType) {
                success = parseAccountTypeField(qName);
            } else if (inDefaultRoute) {
                success = parseRouteField(defaultRoute, qName);
            } else if (inTodRoute) {
                success = parseRouteField(todRoute, qName);
            } else if ("companyAccountId".equalsIgnoreCase(qName)) {
                companyAccountId = getBuffer().toString();
            } else if ("did".equalsIgnoreCase(qName)) {
                did = getBuffer().toString();
            } else if ("name".equalsIgnoreCase(qName)) {
                name = getBuffer().toString();
            } else if (isKeyNode(qName)) {
                Extensions.ExtensionsBuilder builder = new Extensions.ExtensionsBuilder();
                builder.setCompanyAccountId(companyAccountId);
                builder.setDid(did);
                builder.setName(name);
                builder.setAccountType(accountType);
                builder.setRoute(defaultRoute);
                builder.setBackupRoute(todRoute);
                // Nulling every field after the add keeps the next entry from inheriting this
                // entry's routes or account type.
                routes.add(builder.build());
                companyAccountId = null;
                did = null;
                name = null;
                accountType = null;
                defaultRoute = null;
                todRoute = null;
            } else {
                success = false;
            }
        }

        // cleanup needed data

        clearBuffer();

        return success;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Matches on localName, while handleElement matches on qName.
        if ("companyAccountType".equalsIgnoreCase(localName)) {
            inCompanyAccountType = true;
            accountType = new Extensions.CompanyAccountType();
        } else if ("defaultRoute".equalsIgnoreCase(localName)) {
            inDefaultRoute = true;
            defaultRoute = new Extensions.Route();
        } else if ("todRoute".equalsIgnoreCase(localName)) {
            inTodRoute = true;
            todRoute = new Extensions.Route();
        }

    }

}
