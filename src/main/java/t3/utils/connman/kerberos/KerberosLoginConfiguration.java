package t3.utils.connman.kerberos;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * An overridden JAAS or Java SE Configuration object. Provides merely enough
 * configuration entries for Kerberos authentication.
 */
public class KerberosLoginConfiguration extends Configuration {
    // Overridden JAAS configuration.
    private AppConfigurationEntry loginEntry;
    // A Java Map to contain configuration options for our overriding
    // JAAS configuration.
    Map loginOptions;

    public KerberosLoginConfiguration() {
        this.loginOptions = new HashMap();
        // The existing ticket cache is tried first. With doNotPrompt false, the Krb5 module may
        // fall back to the callback handler for the name and password.
        this.loginOptions.put("useTicketCache", "true");
        this.loginOptions.put("doNotPrompt", "false");
        this.loginEntry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, this.loginOptions);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
        final AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
        entries[0] = this.loginEntry;
        return entries;
    }
}
