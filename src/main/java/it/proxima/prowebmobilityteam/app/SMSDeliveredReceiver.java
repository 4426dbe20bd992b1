/*
 * Declares an empty class with no fields or methods.
 */
package it.proxima.prowebmobilityteam.app;

public class SMSDeliveredReceiver{




}
