/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine.session;

import android.content.Context;

import ru.solrudev.ackpine.session.parameters.Confirmation;

/** An install session. */
public class ProgressSession extends Session {

    public ProgressSession(Context context, Confirmation confirmation) {
        super(context, confirmation);
    }
}
