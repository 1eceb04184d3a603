/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine.uninstaller;

import android.content.Context;

import ru.solrudev.ackpine.session.Session;
import ru.solrudev.ackpine.uninstaller.parameters.UninstallParameters;

/** Uninstalls packages through the system's package installer. */
public class PackageUninstaller {
    private final Context context;

    private PackageUninstaller(Context context) {
        this.context = context;
    }

    public static PackageUninstaller getInstance(Context context) {
        return new PackageUninstaller(context.getApplicationContext());
    }

    public Session createSession(UninstallParameters parameters) {
        Session session = new Session(context, parameters.confirmation);
        context.getPackageManager().getPackageInstaller().uninstall(parameters.packageName, session.statusReceiver());
        return session;
    }
}
