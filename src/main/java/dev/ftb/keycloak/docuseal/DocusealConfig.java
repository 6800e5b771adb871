/*
 * Holds the settings for the signing integration, built either from an authenticator's config map
 * or from realm attributes. The constructor replaces null or blank values with defaults for the
 * API URL, signing URL, user attribute and declined message. The token, redirect URL and
 * group-to-template map are kept exactly as given and may be null. Instances are immutable and
 * expose the values through plain getters.
 */
package dev.ftb.keycloak.docuseal;

import java.util.Collections;
import java.util.Map;

import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.RealmModel;

public class DocusealConfig {

    /**
     * Fallback values that the constructor and both factories use whenever a setting is absent or
     * blank.
     */
    public static final String DEFAULT_USER_ATTRIBUTE = "docuseal_agreement_signed";
    public static final String DEFAULT_DECLINED_MESSAGE = "You've declined an agreement required to login.";
    public static final String DEFAULT_API_BASE_URL = "https://api.docuseal.com";
    public static final String DEFAULT_SIGNING_BASE_URL = "https://www.docuseal.com/s/";

    private final String apiBaseUrl;
    private final String signingBaseUrl;
    private final String apiToken;
    private final String userAttribute;
    private final String completedRedirectUrl;
    private final String groupTemplateMap;
    private final String declinedMessage;

    public DocusealConfig(String apiBaseUrl, String signingBaseUrl, String apiToken,
                          String userAttribute, String completedRedirectUrl,
                          String groupTemplateMap, String declinedMessage) {
        // Blank counts as missing, so a setting saved as "   " still gets its default.
        this.apiBaseUrl = apiBaseUrl != null && !apiBaseUrl.isBlank() ? apiBaseUrl : DEFAULT_API_BASE_URL;
        this.signingBaseUrl = signingBaseUrl != null && !signingBaseUrl.isBlank() ? signingBaseUrl : DEFAULT_SIGNING_BASE_URL;
        // The token has no default. A null here makes DocusealClient construction fail.
        this.apiToken = apiToken;
        this.userAttribute = userAttribute != null && !userAttribute.isBlank() ? userAttribute : DEFAULT_USER_ATTRIBUTE;
        this.completedRedirectUrl = completedRedirectUrl;
        this.groupTemplateMap = groupTemplateMap;
        this.declinedMessage = declinedMessage != null && !declinedMessage.isBlank() ? declinedMessage : DEFAULT_DECLINED_MESSAGE;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getSigningBaseUrl() {
        return signingBaseUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getUserAttribute() {
        return userAttribute;
    }

    public String getCompletedRedirectUrl() {
        return completedRedirectUrl;
    }

    public String getGroupTemplateMap() {
        return groupTemplateMap;
    }

    public String getDeclinedMessage() {
        return declinedMessage;
    }

    /**
     * A null config yields all defaults and no token. getOrDefault covers only absent keys, while
     * a key present with a blank value is defaulted by the constructor.
     */
    public static DocusealConfig from(AuthenticatorConfigModel authenticatorConfig) {
        Map<String, String> cfg = authenticatorConfig != null
                ? authenticatorConfig.getConfig()
                : Collections.emptyMap();

        return new DocusealConfig(
                cfg.getOrDefault("docuseal-api-url", DEFAULT_API_BASE_URL),
                cfg.getOrDefault("docuseal-signing-url", DEFAULT_SIGNING_BASE_URL),
                cfg.get("docuseal-api-token"),
                cfg.getOrDefault("docuseal-user-attribute", DEFAULT_USER_ATTRIBUTE),
                cfg.get("docuseal-completed-redirect-url"),
                cfg.get("docuseal-group-template-map"),
                cfg.getOrDefault("docuseal-declined-message", DEFAULT_DECLINED_MESSAGE)
        );
    }

    /**
     * Reads the same keys from realm attributes. Any null or blank value falls back to the
     * defaults in the constructor.
     */
    public static DocusealConfig from(RealmModel realm) {
        if (realm == null) {
            // Without a realm, only defaults apply, so there is no token, redirect URL or group
            // map.
            return new DocusealConfig(DEFAULT_API_BASE_URL, DEFAULT_SIGNING_BASE_URL,
                    null, DEFAULT_USER_ATTRIBUTE, null, null, DEFAULT_DECLINED_MESSAGE);
        }

        return new DocusealConfig(
                realm.getAttribute("docuseal-api-url"),
                realm.getAttribute("docuseal-signing-url"),
                realm.getAttribute("docuseal-api-token"),
                realm.getAttribute("docuseal-user-attribute"),
                realm.getAttribute("docuseal-completed-redirect-url"),
                realm.getAttribute("docuseal-group-template-map"),
                realm.getAttribute("docuseal-declined-message")
        );
    }
}
