/*
 * Collects name, label, read-only, enabled and id through chained setters that each return this.
 * build hands the builder itself to ConnectionDescriptor, which is why the fields are
 * package-private. Fields never set stay null or false.
 */
package t3.access;

public final class ConnectionBuilder {
        String name;
        String label;
        boolean readOnly;
        boolean enabled;
        String id;

        public ConnectionBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public ConnectionBuilder withLabel(String label) {
            this.label = label;
            return this;
        }

        public ConnectionBuilder withReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public ConnectionBuilder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ConnectionBuilder withId(String id) {
            this.id = id;
            return this;
        }

        public ConnectionDescriptor build() {
            return new ConnectionDescriptor(this);
        }
    }
