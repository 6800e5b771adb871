package dev.ftb.keycloak.docuseal;

import org.keycloak.Config;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Registers the DocuSeal required action with Keycloak. Settings are read from realm attributes by
 * the action itself, so the factory has no config properties.
 */
public class DocusealRequiredActionFactory implements RequiredActionFactory {

    /**
     * Tests find the factory by this id and expect the action to remove itself from the user under
     * it. Keycloak keeps this id on users who still have the action pending.
     */
    public static final String PROVIDER_ID = "docuseal-required-action";

    @Override
    public String getDisplayText() {
        return "Sign DocuSeal agreements";
    }

    @Override
    public RequiredActionProvider create(KeycloakSession session) {
        // Each session gets a new action. Settings come from realm attributes, not from this
        // factory.
        return new DocusealRequiredAction();
    }

    @Override
    public void init(Config.Scope config) {
        // No-op
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
        // No-op
    }

    @Override
    public void close() {
        // No-op
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
