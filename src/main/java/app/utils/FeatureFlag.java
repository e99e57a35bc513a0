/*
 * Feature switches with built-in defaults that can be overridden from two sources read once, when
 * the enum loads: the variable from AiHelperSupport and then the 3t.featureFlags system property.
 * Both sources are comma-separated key=value lists stored in one shared map, so the property wins
 * for keys that appear in both. isEnabled looks up the flag's key there and falls back to the
 * default, with extra conditions for TEAM_SHARING.
 */
package app.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import t3.common.core.team.EldeRexService;
import t3.utils.ai.AiHelperSupport;
import t3.utils.settings.AppSettings;

/**
 * Feature flags allow us to conditionally enable various features.
 */
public enum FeatureFlag {
    STARRED_ITEMS("starredItems", false),
    ITEM_ANNOTATIONS("itemAnnotations", true),
    ITEM_ALIASES("itemAliases", true),
    ITEM_LABELS("itemLabels", false),
    INTELLISHELL_MULTI_SCRIPT_MODE("imsm", false),
    TEAM_SHARING("ts", true),
    TEAM_SHARING_COPY_CONNECTION_PASSWORD("tsCopyPassword", false),
    BOOKMARK_MANAGER_TAB("bmt", true),
    SHAREABLE_TASKS("st", false),
    MONGODB_OIDC("oidc", true),
    ROBO("robo", false),
    PUSH_NOTIFICATIONS("pushNotifications", true),
    AUTOMATION_ACCESSIBILITY("accessibility", false),
    GIT_INTEGRATION("git", true),
    CLAUDE_AI_INTEGRATION("claudeAiIntegration", false),
    ACCESS_MANAGER("accessManager", false),
    TOOLS_INTEGRATION("toolsIntegration", false),

    AI_HELPER_GLOBAL("aiHelperGlobal", true),
    AI_HELPER_LEGACY("aiHelperLegacy", false),
    AI_HELPER_LANGCHAIN4J_MIGRATION("aiHelperUseLangChain", true),
    AI_HELPER_PLUS("aiHelperPlus", false),

    STUDIO3T_MCP_SERVER("s3tMcp", true),
    ENTERPRISE_GLOBAL_TOOLBAR("enterpriseGlobalToolBar", false),
    PLAINTEXT_CONNECTIONS("plaintTextConnections", true),
    SEARCH_INDEXES("searchIndexes", false),

    VIEWER_PII_MASKING("vpm", false),
            ;

    /**
     * Filled by the static initialiser. Boolean.valueOf makes any value other than "true", in any
     * case, false.
     */
    private static final Map<String, Boolean> flagValues = new HashMap<>();
    public static void init(){
        final var consoleVariable = Localizer.emptyIfNull(AiHelperSupport.getFeatureFlagsVariable());
        parseFlags(consoleVariable);
        final var javaVariable = Localizer.emptyIfNull(System.getProperties().getProperty("3t.featureFlags"));
        parseFlags(javaVariable);
    }
    private static void parseFlags(String value) {
        Arrays.stream(value.split(",")).filter(Predicate.not(String::isBlank)).forEach(conf -> {
            // The limit of 2 keeps any further '=' inside the value, and an entry with no '=' is
            // skipped: "git=false,robo" sets git to false and ignores robo.
            var vals = conf.split("=", 2);
            if(vals.length == 2) {
                flagValues.put(vals[0], Boolean.valueOf(vals[1]));
            }
        });
    }
    static {
        // Runs after flagValues is initialised, because that field's declaration comes before this
        // block.
        init();
    }

    private final String flagKey;

    private final boolean defaultValue;

    FeatureFlag(String flagKey, boolean defaultValue) {
        this.flagKey = flagKey;
        this.defaultValue = defaultValue;
    }

    /**
     * Checks whether this feature flag is enabled, either by its configured value
     * or by its default value.
     */
    public boolean isEnabled() {
        // TEAM_SHARING also needs settings enabled, the team-sharing feature licensed and a
        // present, enabled connection; if any of these fails, the result is false whatever the
        // flag value.
        if(equals(TEAM_SHARING)){
            var conn = EldeRexService.getInstance().getConnection();
            return isEnabled(AppSettings.getInstance().isEnabled() &&
                    AppRuntime.hasFeature(Feature.TEAM_SHARING) &&
                    conn != null &&
                    conn.isEnabled());
        }
        return isEnabled(true);
    }

    /**
     * Checks whether this feature flag is enabled, either by its configured value
     * or by its default value.
     * @param condition also check this condition
     */
    public boolean isEnabled(boolean condition) {
        // This guard also covers direct calls with a condition, not only the no-argument form.
        if(equals(TEAM_SHARING) && AiHelperSupport.isEldeRexDisabled())
            return false;
        if(condition) {
            // A configured value wins over the default even when it is false.
            if (flagValues.containsKey(flagKey))
                return flagValues.get(flagKey);
            else
                return defaultValue;
        } else {
            return false;
        }

    }
}
