/*
 * Makes a user sign the DocuSeal templates that their groups map to before the required action
 * lets them through. requiredActionChallenge reads the template ids from the realm's group map and
 * picks the first one not recorded as completed in a multivalued user attribute. It then finds or
 * creates a DocuSeal submission keyed by the user's email and redirects the user to its signing
 * link. Values of the form templateId;submissionId;status are written by recordStatus and read
 * back through getLatestEntry, so that attribute is the only state carried between requests.
 * markSigned and processAction both re-enter the challenge, so a later request can move on to the
 * next template. Both entry points first make sure the attribute is declared in the user profile
 * configuration.
 */
package dev.ftb.keycloak.docuseal;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jboss.logging.Logger;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.models.GroupModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.userprofile.config.UPAttribute;
import org.keycloak.representations.userprofile.config.UPAttributePermissions;
import org.keycloak.representations.userprofile.config.UPConfig;
import org.keycloak.userprofile.UserProfileProvider;

public class DocusealRequiredAction implements RequiredActionProvider {

    private static final Logger LOG = Logger.getLogger(DocusealRequiredAction.class);

    @Override
    public void evaluateTriggers(RequiredActionContext context) {
        // Only declares the profile attribute; nothing here adds the action to any user.
        ensureUserProfileAttribute(context, DocusealConfig.from(context.getRealm()));
    }

    @Override
    public void requiredActionChallenge(RequiredActionContext context) {
        DocusealConfig config = DocusealConfig.from(context.getRealm());
        ensureUserProfileAttribute(context, config);
        UserModel user = context.getUser();
        // Ids come back in group-map order and may repeat if several matching groups list the same
        // template.
        List<String> templateIds = resolveTemplateIdsFromGroupMap(user, config);

        // An empty list means the user is in no mapped group, so the action is dropped without any
        // DocuSeal call.
        if (templateIds.isEmpty()) {
            user.removeRequiredAction(DocusealRequiredActionFactory.PROVIDER_ID);
            context.success();
            return;
        }

        // The token is checked only after a mapped template exists, so a realm without a group map
        // passes even with no token.
        if (config.getApiToken() == null || config.getApiToken().isBlank()) {
            LOG.error("DocuSeal required action missing configuration (token/template)");
            context.challenge(Response.serverError().entity("DocuSeal required action is not configured").build());
            return;
        }

        // Only the local attribute is consulted here; DocuSeal is queried for this one template,
        // and for the next one only once this one is found completed (see markSigned).
        String templateId = nextUnsignedTemplate(user, config, templateIds);
        // Null means every mapped template already has a completed entry locally, so DocuSeal is
        // not contacted.
        if (templateId == null) {
            user.removeRequiredAction(DocusealRequiredActionFactory.PROVIDER_ID);
            context.success();
            return;
        }

        String email = user.getEmail();
        // The email is the lookup key for existing submissions and the recipient of new ones, so
        // nothing can proceed without it.
        if (email == null || email.isBlank()) {
            context.challenge(Response.status(Response.Status.BAD_REQUEST).entity("User does not have an email address").build());
            return;
        }

        DocusealClient client;
        try {
            // Any construction failure, such as a malformed base URL, is reported as a
            // configuration error instead of propagating.
            client = new DocusealClient(config.getApiBaseUrl(), config.getApiToken());
        } catch (Exception e) {
            LOG.error("Failed to initialize DocuSeal client", e);
            context.challenge(Response.serverError().entity("DocuSeal configuration is invalid").build());
            return;
        }

        try {
            Optional<DocusealSubmission> existing = client.findSubmission(templateId, email);
            if (existing.isPresent()) {
                DocusealSubmission submission = existing.get();
                // A declined submission keeps the user on a 403 page, and every retry lands here
                // again while DocuSeal still reports declined; skipIfCompleted keeps an earlier
                // completed entry intact.
                if (submission.isDeclined()) {
                    recordStatus(user, config, templateId, submission.getId(), "declined", true);
                    context.challenge(context.form()
                        .setError(config.getDeclinedMessage())
                        .createErrorPage(Response.Status.FORBIDDEN));
                    return;
                }

                // skipIfCompleted is false here, but recordStatus still ignores a submission id
                // lower than the stored one.
                if (submission.isCompleted()) {
                    recordStatus(user, config, templateId, submission.getId(), "completed", false);
                    markSigned(context, user, config, templateId, templateIds);
                    return;
                }

                // Record as sent, but don't overwrite completed states.
                recordStatus(user, config, templateId, submission.getId(), "sent", true);
            }

            // A submission is created only when none was found; checked exceptions from creation
            // are wrapped so they fit the lambda and reach the RuntimeException handler below.
            DocusealSubmission submission =
                existing.orElseGet(() -> {
                    try {
                        String completedRedirect = resolveCompletedRedirectUrl(context, config);
                        return client.createSubmission(templateId, email, buildName(user), completedRedirect);
                    } catch (IOException | InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                });

            // A newly created submission can already report completed, so it is handled the same
            // way as an existing one.
            if (submission.isCompleted()) {
                recordStatus(user, config, templateId, submission.getId(), "completed", false);
                markSigned(context, user, config, templateId, templateIds);
                return;
            }

            // With no signing base configured this is the bare slug, which the URI in
            // redirectChallenge must still accept.
            String signingUrl = submission.signingUrl(config.getSigningBaseUrl());
            if (signingUrl == null) {
                context.challenge(Response.serverError().entity("DocuSeal signing link is unavailable").build());
                return;
            }

            // Record as sent, but don't overwrite completed states.
            recordStatus(user, config, templateId, submission.getId(), "sent", true);

            LOG.debugf("Redirecting user %s to DocuSeal signing at %s (required action)", email, signingUrl);
            context.challenge(redirectChallenge(signingUrl));
        } catch (DocusealApiException apiEx) {
            LOG.error("DocuSeal API error", apiEx);
            context.challenge(Response.serverError().entity("DocuSeal API error: " + apiEx.getMessage()).build());
        } catch (IOException e) {
            LOG.error("DocuSeal communication error", e);
            context.challenge(Response.serverError().entity("Unable to reach DocuSeal").build());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and fails the action rather than showing an error page.
            Thread.currentThread().interrupt();
            LOG.error("DocuSeal call interrupted", e);
            context.failure();
        } catch (RuntimeException e) {
            LOG.error("DocuSeal submission error", e);
            context.challenge(Response.serverError().entity("DocuSeal submission failed").build());
        } catch (URISyntaxException e) {
            LOG.error("Invalid DocuSeal signing URL", e);
            context.challenge(Response.serverError().entity("Invalid DocuSeal signing URL").build());
        }
    }

    @Override
    public void processAction(RequiredActionContext context) {
        // On POST, re-run challenge to either mark complete (if already signed) or keep waiting.
        requiredActionChallenge(context);
    }

    /**
     * no-store and no-cache stop the browser from replaying a cached redirect to a signing link
     * that may no longer be current.
     */
    private static Response redirectChallenge(String signingUrl) throws URISyntaxException {
        CacheControl cc = new CacheControl();
        cc.setNoStore(true);
        cc.setNoCache(true);

        return Response.seeOther(new URI(signingUrl))
            .cacheControl(cc)
            .build();
    }

    /**
     * Falling back to the action URL sends the user back into this required action after signing,
     * which re-checks the status.
     */
    private static String resolveCompletedRedirectUrl(RequiredActionContext context, DocusealConfig config) {
        String configured = config.getCompletedRedirectUrl();
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        return context.getActionUrl().toString();
    }

    /**
     * Adds the attribute only when absent, as multivalued with view and edit limited to admin; an
     * existing attribute with that name is left as it is. A missing provider or configuration
     * skips the step silently.
     */
    private static void ensureUserProfileAttribute(RequiredActionContext context, DocusealConfig config) {
        String attributeName = attributeKey(config);
        UserProfileProvider userProfileProvider = context.getSession().getProvider(UserProfileProvider.class);
        if (userProfileProvider == null) {
            return;
        }
        UPConfig upConfig = userProfileProvider.getConfiguration();
        if (upConfig == null) {
            return;
        }

        UPAttributePermissions permissions = new UPAttributePermissions(Set.of("admin"), Set.of("admin"));
        if (upConfig.getAttribute(attributeName) == null) {
            UPAttribute attribute = new UPAttribute(attributeName, permissions);
            attribute.setMultivalued(true);
            attribute.setDisplayName("DocuSeal Signed Templates");
            upConfig.addOrReplaceAttribute(attribute);
            userProfileProvider.setConfiguration(upConfig);
        }
    }

    /**
     * Only the entry with the highest submission id for the template counts, and its status is
     * compared case-insensitively.
     */
    private static boolean alreadySigned(UserModel user, DocusealConfig config, String templateId) {
        StatusEntry entry = getLatestEntry(user, config, templateId);
        return entry != null && "completed".equalsIgnoreCase(entry.status);
    }

    /**
     * Keycloak removes the action from the user on success(), so while another mapped template is
     * unsigned the same challenge moves on to it. When the same template comes out again (its
     * completed entry was older than the stored one), success is reported so it cannot loop.
     */
    private void markSigned(RequiredActionContext context, UserModel user, DocusealConfig config, String templateId, List<String> templateIds) {
        // Re-evaluate against the full list of templates
        String next = nextUnsignedTemplate(user, config, templateIds);
        // A different unsigned template makes the challenge run again in the same request, which
        // then redirects the user to that template.
        if (next != null && !next.equals(templateId)) {
            requiredActionChallenge(context);
            return;
        }
        if (next == null) {
            user.removeRequiredAction(DocusealRequiredActionFactory.PROVIDER_ID);
        }
        context.success();
    }

    /**
     * Example: first name null and last name "Doe" give "Doe"; if both are empty, the username is
     * used.
     */
    private static String buildName(UserModel user) {
        String firstName = user.getFirstName() == null ? "" : user.getFirstName();
        String lastName = user.getLastName() == null ? "" : user.getLastName();
        String combined = (firstName + " " + lastName).trim();
        return combined.isEmpty() ? user.getUsername() : combined;
    }

    /**
     * Returns the first unsigned id in list order, so templates are signed in group-map order.
     */
    private static String nextUnsignedTemplate(UserModel user, DocusealConfig config, List<String> templateIds) {
        for (String templateId : templateIds) {
            if (!alreadySigned(user, config, templateId)) {
                return templateId;
            }
        }
        return null;
    }

    /**
     * A blank configured name falls back to the default, so readers and writers always use the
     * same key.
     */
    private static String attributeKey(DocusealConfig config) {
        String base = config.getUserAttribute();
        if (base == null || base.isBlank()) {
            base = DocusealConfig.DEFAULT_USER_ATTRIBUTE;
        }
        return base;
    }

    private static List<String> getStatusEntries(UserModel user, DocusealConfig config) {
        // Copied into a mutable list because recordStatus builds its replacement from it.
        return new ArrayList<>(user.getAttributeStream(attributeKey(config)).toList());
    }

    /**
     * Example: with "t1;5;sent" stored, recording t1 with id 7 as completed leaves
     * "t1;7;completed". Recording id 4 is ignored, and with id 5 the stored entry is replaced. A
     * sent or declined write with skipIfCompleted never replaces a completed entry.
     */
    private static void recordStatus(UserModel user, DocusealConfig config, String templateId, int submissionId, String status, boolean skipIfCompleted) {
        List<String> entries = getStatusEntries(user, config);
        StatusEntry current = getLatestEntry(entries, templateId);

        if (skipIfCompleted && current != null && "completed".equalsIgnoreCase(current.status)) {
            // Do not overwrite a completed status with less-final state.
            return;
        }

        if (current != null && submissionId < current.submissionId) {
            // Ignore older submissions to avoid regressing state.
            return;
        }

        // Drops every entry for this template, so after a write the attribute holds one entry per
        // template; unparseable values and other templates' entries are kept.
        List<String> updated = new ArrayList<>();
        for (String value : entries) {
            StatusEntry parsed = parseEntry(value);
            if (parsed == null || !templateId.equals(parsed.templateId)) {
                updated.add(value);
            }
        }

        updated.add(templateId + ";" + submissionId + ";" + status);
        user.setAttribute(attributeKey(config), updated);
    }

    private static StatusEntry getLatestEntry(UserModel user, DocusealConfig config, String templateId) {
        return getLatestEntry(getStatusEntries(user, config), templateId);
    }

    /**
     * The highest submission id wins; on a tie the first entry seen is kept.
     */
    private static StatusEntry getLatestEntry(List<String> entries, String templateId) {
        StatusEntry latest = null;
        for (String entry : entries) {
            StatusEntry parsed = parseEntry(entry);
            if (parsed != null && templateId.equals(parsed.templateId)) {
                if (latest == null || parsed.submissionId > latest.submissionId) {
                    latest = parsed;
                }
            }
        }
        return latest;
    }

    private static StatusEntry parseEntry(String value) {
        // A limit of -1 keeps trailing empty fields, so "t1;5;" parses with an empty status;
        // fields after the third are ignored.
        String[] parts = value.split(";", -1);
        if (parts.length < 3) {
            return null;
        }
        int submissionId;
        try {
            submissionId = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return null;
        }
        return new StatusEntry(parts[0], submissionId, parts[2]);
    }

    /**
     * Parsed form of one attribute value; only instances built by parseEntry are used.
     */
    private static class StatusEntry {
        private final String templateId;
        private final int submissionId;
        private final String status;

        private StatusEntry(String templateId, int submissionId, String status) {
            this.templateId = templateId;
            this.submissionId = submissionId;
            this.status = status;
        }
    }

    /**
     * Example: "/staff/eng=12,13" and "contractors=14" on separate lines, for a user in both
     * groups, give [12, 13, 14]. Entries without '=', or with '=' first or last, are skipped.
     */
    private static List<String> resolveTemplateIdsFromGroupMap(UserModel user, DocusealConfig config) {
        String mapValue = config.getGroupTemplateMap();
        if (mapValue == null || mapValue.isBlank()) {
            return List.of();
        }

        List<String> ids = new ArrayList<>();
        // Newlines and semicolons both end an entry, so ids inside an entry can be separated only
        // by commas; a trailing carriage return is removed by trim.
        String[] entries = mapValue.split("[\\n;]+");
        for (String entry : entries) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int sep = trimmed.indexOf('=');
            // sep is -1 when there is no '=', and that case is also caught by the check for a
            // value less than or equal to zero.
            if (sep <= 0 || sep == trimmed.length() - 1) {
                continue;
            }
            String groupKey = trimmed.substring(0, sep).trim();
            String idList = trimmed.substring(sep + 1).trim();
            if (groupKey.isEmpty() || idList.isEmpty() || !userInGroup(user, groupKey)) {
                continue;
            }
            for (String part : idList.split(",")) {
                String id = part.trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * A leading '/' means the full group path must match; otherwise a group's own name matches at
     * any depth.
     */
    private static boolean userInGroup(UserModel user, String groupKey) {
        boolean matchByPath = groupKey.startsWith("/");
        return user.getGroupsStream().anyMatch(group -> matchByPath
            ? groupKey.equals(groupPath(group))
            : groupKey.equals(group.getName()));
    }

    /**
     * Walks from the group up through its parents, then writes the names root first: a group "eng"
     * under "staff" yields "/staff/eng".
     */
    private static String groupPath(GroupModel group) {
        List<String> segments = new ArrayList<>();
        GroupModel current = group;
        while (current != null) {
            segments.add(current.getName());
            current = current.getParent();
        }
        StringBuilder path = new StringBuilder();
        for (int i = segments.size() - 1; i >= 0; i--) {
            path.append('/').append(segments.get(i));
        }
        return path.toString();
    }

    @Override
    public void close() {
        // No-op
    }
}
