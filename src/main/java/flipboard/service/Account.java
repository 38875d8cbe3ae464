package flipboard.service;

/**
 * One of the user's accounts (the Flipboard account, or a linked service): its name, avatar and
 * email, as the content server reports them.
 */
public class Account {
    public String name;
    public String service;
    public String avatarUrl;
    public String email;
    public AccountUserService userService;

    public Account() {
    }

    public Account(String service, String name, String email, String avatarUrl, boolean confirmedEmail) {
        this.service = service;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.userService = new AccountUserService(email, confirmedEmail);
    }

    /** The Flipboard account of a signed-in user's profile. */
    static Account flipboard(FlapClient.UserProfile profile) {
        return new Account("flipboard", profile.getName(), profile.getEmail(), FlapClient.resolveOrNull(profile.getAvatarUrl()), profile.getConfirmedEmail());
    }

    public String getName() {
        return name;
    }

    /** The service the account belongs to ("flipboard", ...). */
    public String type() {
        return service;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public AccountUserService getUserService() {
        return userService;
    }
}
