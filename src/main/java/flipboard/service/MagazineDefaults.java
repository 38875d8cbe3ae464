package flipboard.service;

/**
 * The magazine part of the remote configuration (see AppSettings, which loads it).
 */
public class MagazineDefaults {
    public static MagazineConfig getConfig() {
        return AppSettings.magazineConfig();
    }

    public static MagazineConfig getInstance() {
        return AppSettings.magazineConfig();
    }
}
