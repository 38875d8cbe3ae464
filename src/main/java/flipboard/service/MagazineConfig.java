package flipboard.service;

/**
 * The magazine defaults of the remote configuration: the image of a magazine without one, and
 * whether the GDPR consent step is off.
 */
public class MagazineConfig {
    public String defaultMagazineImageURLString = "/images/9e9e9e.png";
    public boolean disableConsentGDPR;

    public String getDefaultMagazineImageURLString() {
        return defaultMagazineImageURLString;
    }

    public boolean getDisableConsentGDPR() {
        return disableConsentGDPR;
    }
}
