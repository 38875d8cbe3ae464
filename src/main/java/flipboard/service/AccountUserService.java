package flipboard.service;

/**
 * The account's state at its service: the email it is registered under and whether that email
 * has been confirmed.
 */
public class AccountUserService {
    public String email;
    public boolean confirmedEmail;

    public AccountUserService() {
    }

    public AccountUserService(String email, boolean confirmedEmail) {
        this.email = email;
        this.confirmedEmail = confirmedEmail;
    }

    public String getEmail() {
        return email;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }
}
