package com.sourcepoint.gdpr_cmplibrary;

/** Stand-in (see GDPRConsentLib): a failure of the consent library. */
public class ConsentLibException extends Exception {
    public ConsentLibException(String message) {
        super(message);
    }
}
