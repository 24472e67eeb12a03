/*
 * Holds the account name and account id from a sign-in. Only the name has a setter, so the private
 * id keeps its default of null here.
 */
package auth.signin;

public final class SignInResult {
    private String accountId;
    private String accountName;

    public final String getAccountName() {
        return this.accountName;
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
