/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine.session;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.solrudev.ackpine.DisposableSubscriptionContainer;
import ru.solrudev.ackpine.session.parameters.Confirmation;

/**
 * A session of the system's package installer. It ends once, when the system reports success,
 * the user's cancelling, or a failure, and its listeners hear that end whenever they are bound.
 */
public class Session {
    private static final int RUNNING = 0;
    private static final int SUCCEEDED = 1;
    private static final int CANCELLED = 2;
    private static final int FAILED = 3;

    private final Context context;
    private final Confirmation confirmation;
    private final UUID id = UUID.randomUUID();
    private final List<TerminalStateListener> listeners = new ArrayList<>();
    private int state = RUNNING;
    private String failure;

    public Session(Context context, Confirmation confirmation) {
        this.context = context;
        this.confirmation = confirmation;
    }

    /** Returns the IntentSender that the system's installer sends this session's status to. */
    public IntentSender statusReceiver() {
        String action = context.getPackageName() + ".SESSION_STATUS." + id;
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (onStatus(intent)) {
                    context.unregisterReceiver(this);
                }
            }
        }, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The system adds the status to the intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, flags).getIntentSender();
    }

    /** Handles one status from the system, and returns whether it ended the session. */
    private boolean onStatus(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        switch (status) {
            case Integer.MIN_VALUE:
                // An intent without a status reports nothing.
                return false;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                if (confirmation == Confirmation.IMMEDIATE) {
                    Intent confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmationIntent != null) {
                        context.startActivity(confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                return false;
            case PackageInstaller.STATUS_SUCCESS:
                end(SUCCEEDED, null);
                return true;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                end(CANCELLED, null);
                return true;
            default:
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                fail(message != null ? message : "Session failed with status " + status + ".");
                return true;
        }
    }

    /** Ends the session with a failure, when the system can't take it. */
    public void fail(String message) {
        end(FAILED, message);
    }

    private synchronized void end(int state, String failure) {
        if (this.state != RUNNING) return;
        this.state = state;
        this.failure = failure;
        for (TerminalStateListener listener : listeners) {
            listener.notifyEnd();
        }
    }

    /** Hears how a session ends: its callbacks hear it whenever they are added. */
    public static final class TerminalStateListener {

        public interface Listener {
            void onEnd(UUID sessionId);
        }

        public interface FailureListener {
            void onFailure(UUID sessionId, String failure);
        }

        private final Session session;
        private final List<Listener> cancelListeners = new ArrayList<>();
        private final List<Listener> successListeners = new ArrayList<>();
        private final List<FailureListener> failureListeners = new ArrayList<>();

        private TerminalStateListener(Session session) {
            this.session = session;
        }

        public static TerminalStateListener bind(Session session, DisposableSubscriptionContainer container) {
            TerminalStateListener listener = new TerminalStateListener(session);
            synchronized (session) {
                session.listeners.add(listener);
            }
            return listener;
        }

        public TerminalStateListener addOnCancelListener(Listener listener) {
            synchronized (session) {
                cancelListeners.add(listener);
                if (session.state == CANCELLED) listener.onEnd(session.id);
            }
            return this;
        }

        public TerminalStateListener addOnSuccessListener(Listener listener) {
            synchronized (session) {
                successListeners.add(listener);
                if (session.state == SUCCEEDED) listener.onEnd(session.id);
            }
            return this;
        }

        public TerminalStateListener addOnFailureListener(FailureListener listener) {
            synchronized (session) {
                failureListeners.add(listener);
                if (session.state == FAILED) listener.onFailure(session.id, session.failure);
            }
            return this;
        }

        /** Called with the session's lock held, once it has ended. */
        private void notifyEnd() {
            if (session.state == CANCELLED) {
                for (Listener listener : cancelListeners) listener.onEnd(session.id);
            } else if (session.state == SUCCEEDED) {
                for (Listener listener : successListeners) listener.onEnd(session.id);
            } else {
                for (FailureListener listener : failureListeners) listener.onFailure(session.id, session.failure);
            }
        }
    }
}
