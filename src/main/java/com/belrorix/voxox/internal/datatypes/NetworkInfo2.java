/*
 * Read-only description of a network with a name, a class name and capabilities, created only
 * through NetworkInfoBuilder because the constructor is private. The builder starts with all three
 * set to unknown; withNoNetwork and withUnknown overwrite all three at once, and setters called
 * afterwards override single values.
 */
package com.belrorix.voxox.internal.datatypes;

public class NetworkInfo2 {

    private final String name;
    private final String className;
    private final String capabilities;

    public String getCapabilities() {
        return capabilities;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "name = " + name + ", class = " + className + ", capabilities = " + capabilities;
    }

    /**
     * Copies the three builder values.
     */
    private NetworkInfo2(final NetworkInfoBuilder builder) {
        name = builder.name;
        className = builder.className;
        capabilities = builder.capabilities;
    }

    public static class NetworkInfoBuilder {
        /**
         * These defaults mean a bare build() yields unknown for every field rather than null.
         */
        private String name = "unknown";
        private String className = "unknown";

        private String capabilities = "unknown";

        public NetworkInfo2 build() {
            return new NetworkInfo2(this);
        }

        public NetworkInfoBuilder setCapabilities(final String capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public NetworkInfoBuilder setClassName(final String className) {
            this.className = className;
            return this;
        }

        public NetworkInfoBuilder setName(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Order matters: setName followed by withNoNetwork loses the name, while withNoNetwork
         * followed by setName keeps it.
         */
        public NetworkInfoBuilder withNoNetwork() {
            capabilities =  "no network available";
            className =  "no network available";
            name =  "no network available";
            return this;
        }

        public NetworkInfoBuilder withUnknown() {
            capabilities = "unknown";
            className = "unknown";
            name = "unknown";
            return this;
        }

    }

}
