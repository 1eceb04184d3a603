/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine.uninstaller.parameters;

import ru.solrudev.ackpine.session.parameters.Confirmation;

/** Which package an uninstall session removes, and how it is confirmed. */
public final class UninstallParameters {
    public final String packageName;
    public final Confirmation confirmation;

    private UninstallParameters(Builder builder) {
        this.packageName = builder.packageName;
        this.confirmation = builder.confirmation;
    }

    public static final class Builder {
        private final String packageName;
        private Confirmation confirmation;

        public Builder(String packageName) {
            this.packageName = packageName;
        }

        public Builder setConfirmation(Confirmation confirmation) {
            this.confirmation = confirmation;
            return this;
        }

        public UninstallParameters build() {
            return new UninstallParameters(this);
        }
    }
}
