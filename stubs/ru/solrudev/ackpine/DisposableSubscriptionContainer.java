/*
 * Stands in for the Ackpine installer library, which no registry here serves: only what
 * AppManagerPlugin calls, written from its calls.
 */
package ru.solrudev.ackpine;

/**
 * Owns the listeners bound to sessions. The app never disposes them, so it needs nothing more.
 */
public class DisposableSubscriptionContainer {
}
