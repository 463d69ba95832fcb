/*
 * An interface with no members.
 */
package ir.tapsell.mediation.di

interface MediatorComponent
