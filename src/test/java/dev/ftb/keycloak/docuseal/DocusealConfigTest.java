/*
 * Checks that DocusealConfig falls back to its DEFAULT_* constants when settings are missing or
 * blank, whether they are read from realm attributes or from an authenticator config map.
 */
package dev.ftb.keycloak.docuseal;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.RealmModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class DocusealConfigTest {

    private static void assertDefaults(DocusealConfig config) {
        assertEquals(DocusealConfig.DEFAULT_API_BASE_URL, config.getApiBaseUrl());
        assertEquals(DocusealConfig.DEFAULT_SIGNING_BASE_URL, config.getSigningBaseUrl());
        assertEquals(DocusealConfig.DEFAULT_USER_ATTRIBUTE, config.getUserAttribute());
        assertEquals(DocusealConfig.DEFAULT_DECLINED_MESSAGE, config.getDeclinedMessage());
        // The completed redirect URL has no default and stays null.
        assertNull(config.getCompletedRedirectUrl());
    }

    @Test
    void blankOrAbsentSettingsFallBackToDefaults() {
        RealmModel realm = mock(RealmModel.class);
        // Every realm attribute reads as whitespace, which must count as blank; only the redirect
        // key gives null.
        when(realm.getAttribute(anyString())).thenReturn(" ");
        when(realm.getAttribute("docuseal-completed-redirect-url")).thenReturn(null);
        assertDefaults(DocusealConfig.from(realm));

        AuthenticatorConfigModel absent = new AuthenticatorConfigModel();
        // An empty map leaves every key absent.
        absent.setConfig(Map.of());
        assertDefaults(DocusealConfig.from(absent));
        AuthenticatorConfigModel blank = new AuthenticatorConfigModel();
        blank.setConfig(Map.of("docuseal-api-url", "", "docuseal-user-attribute", "", "docuseal-declined-message", ""));
        assertDefaults(DocusealConfig.from(blank));
        // A null realm is accepted, and the API token has no default.
        assertNull(DocusealConfig.from((RealmModel) null).getApiToken());
    }
}
