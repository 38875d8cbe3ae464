package flipboard.model;

import java.util.List;

import flipboard.service.Account;

/**
 * The content server's answer to account calls (e.g. changing the e-mail address): whether it
 * worked, the user's service accounts as they now are, and the server's message when it did not.
 */
public class UserInfo {
    public boolean success;
    public List<Account> myServices;
    public String errormessage;

    public boolean getSuccess() {
        return success;
    }

    public List<Account> getMyServices() {
        return myServices;
    }

    public String getErrormessage() {
        return errormessage;
    }
}
