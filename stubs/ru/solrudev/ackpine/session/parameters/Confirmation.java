/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine.session.parameters;

/** When the system's confirmation screen is shown. */
public enum Confirmation {
    /** As soon as the system asks for the user's confirmation. */
    IMMEDIATE
}
