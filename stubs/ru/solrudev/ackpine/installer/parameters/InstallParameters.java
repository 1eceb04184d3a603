/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine.installer.parameters;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.solrudev.ackpine.session.parameters.Confirmation;

/** What an install session installs: a base APK and its splits, and how it is confirmed. */
public final class InstallParameters {
    public final List<Uri> apks;
    public final Confirmation confirmation;

    private InstallParameters(Builder builder) {
        this.apks = Collections.unmodifiableList(new ArrayList<>(builder.apks));
        this.confirmation = builder.confirmation;
    }

    public static final class Builder {
        private final List<Uri> apks = new ArrayList<>();
        private Confirmation confirmation;

        public Builder(Uri baseApk) {
            apks.add(baseApk);
        }

        public Builder addApks(List<Uri> apks) {
            this.apks.addAll(apks);
            return this;
        }

        public Builder setConfirmation(Confirmation confirmation) {
            this.confirmation = confirmation;
            return this;
        }

        public InstallParameters build() {
            return new InstallParameters(this);
        }
    }
}
