package com.sourcepoint.gdpr_cmplibrary;

import java.util.HashMap;

/** Stand-in (see GDPRConsentLib): the user's consent choice. */
public class GDPRUserConsent {
    public String consentString;
    public HashMap<String, Object> TCData = new HashMap<>();
}
