/*
 * Holds one extension record as an immutable object built through the nested ExtensionsBuilder.
 * Callers chain its setters, each of which returns the same builder, and then call build(), which
 * hands the builder to the protected constructor; that constructor copies all six fields. Two
 * nested data classes, CompanyAccountType and Route, carry public mutable fields, and the built
 * object keeps references to them. Route serves as the type of both the primary and the backup
 * route. Only companyAccountId and did have getters, while toString prints every field.
 */
package com.belrorix.voxox.internal.datatypes;

public final class Extensions
{
    public final static class CompanyAccountType
    {
        public int id;
        public String code;
        public String description;
        public String modified;
        public String created;

        @Override
        public String toString()
        {
            return "CompanyAccountType: id = + " + id + ", code = " + code
                    + ", description = " + description + ", modified = "
                    + modified + ", created = " + created;
        }
    }

    /**
     * One routing target: a route type, the value to send to and its display form, plus a separate
     * String for each weekday.
     */
    public final static class Route
    {
        public String routeType;
        public String sendToValue;
        public String sendToDisplay;
        public String monday;
        public String tuesday;
        public String wednesday;
        public String thursday;
        public String friday;
        public String saturday;
        public String sunday;

        @Override
        public String toString()
        {
            return "Route: routeType = + " + routeType + ", sendToValue = "
                    + sendToValue + ", sendToDisplay = " + sendToDisplay
                    + ", monday = " + monday + ", tuesday = " + tuesday
                    + ", wednesday = " + wednesday + ", thursday = " + thursday
                    + ", friday = " + friday + ", saturday = " + saturday
                    + ", sunday = " + sunday;
        }
    }

    public static final class ExtensionsBuilder
    {
        /**
         * Each field stays null until its setter is called, and build() runs no checks, so any of
         * them can reach the built object as null.
         */
        private String companyAccountId;
        private String did;
        private String name;
        private CompanyAccountType accountType;
        private Route route;
        private Route backupRoute;

        /**
         * The constructor reads the builder's fields at this moment, so later setter calls on the
         * builder don't change an object already built. The CompanyAccountType and Route objects
         * are shared rather than copied, so edits to their public fields still show through.
         */
        public Extensions build()
        {
            return new Extensions(this);
        }

        public ExtensionsBuilder setCompanyAccountId(String companyAccountId)
        {
            this.companyAccountId = companyAccountId;
            return this;
        }

        public ExtensionsBuilder setAccountType(CompanyAccountType accountType)
        {
            this.accountType = accountType;
            return this;
        }

        public ExtensionsBuilder setRoute(Route route)
        {
            this.route = route;
            return this;
        }

        public ExtensionsBuilder setDid(String did)
        {
            this.did = did;
            return this;
        }

        public ExtensionsBuilder setName(String name)
        {
            this.name = name;
            return this;
        }

        public ExtensionsBuilder setBackupRoute(Route backupRoute)
        {
            this.backupRoute = backupRoute;
            return this;
        }
    }

    private final CompanyAccountType accountType;
    private final Route backupRoute;
    private final String companyAccountId;
    private final String did;
    private final String name;
    private final Route route;

    /**
     * Being protected, this constructor can't be called from unrelated code outside the package,
     * so the builder is the normal way in. It can read the builder's private fields because both
     * classes are nested in the same top-level class.
     */
    protected Extensions(ExtensionsBuilder aBuilder)
    {
        this.companyAccountId = aBuilder.companyAccountId;
        this.did = aBuilder.did;
        this.name = aBuilder.name;
        this.accountType = aBuilder.accountType;
        this.route = aBuilder.route;
        this.backupRoute = aBuilder.backupRoute;
    }

    public String getCompanyAccountId()
    {
        return companyAccountId;
    }

    public String getDid()
    {
        return did;
    }

    @Override
    public String toString()
    {
        // The three nested objects are dereferenced directly, so this throws NullPointerException
        // unless accountType, route and backupRoute were all set. A null string field just prints
        // as "null".
        return "Extensions: companyAccountId = + " + companyAccountId
                + ", did = " + did + ", name = " + name + ", "
                + accountType.toString() + ", " + route.toString() + ", "
                + backupRoute.toString();
    }
}
