package t3.common.cloud.auth;

/**
 * A token that grants access to the cloud services (Access Manager, the task server): the bearer string
 * sent with each request.
 */
public interface AccessToken {

    /** The bearer access token (a JWT), or null when there is none. */
    String getAccessToken();
}
