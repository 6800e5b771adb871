/*
 * Runs the required action as Keycloak would obtain it, through ServiceLoader and the factory,
 * against Mockito mocks for realm, user, session, forms and context, with a FakeDocuseal for HTTP.
 * The realm and user mocks read and write two plain maps, so a test changes settings by putting
 * entries and checks the stored per-template records through entries(). Whatever the action passes
 * to challenge() or success() is caught in fields that runChallenge clears before each call. Two
 * private static helpers are reached by reflection, so group-map parsing and status recording can
 * be tested alone.
 */
package dev.ftb.keycloak.docuseal;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.userprofile.config.UPAttribute;
import org.keycloak.representations.userprofile.config.UPConfig;
import org.keycloak.userprofile.UserProfileProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** The action as Keycloak gets it (factory through META-INF/services), with DocuSeal on 127.0.0.1. */
class DocusealRequiredActionTest {

    private static final String EMAIL = "ann@example.com";
    private static final String ACTION_URL = "http://kc.test/realms/r/login-actions/required-action";

    /**
     * Backs realm.getAttribute; the answer reads the map on each call, so an entry put in the
     * middle of a test applies to the next challenge.
     */
    private final Map<String, String> realmAttributes = new HashMap<>();
    /**
     * Backs the user's attribute reads and writes, standing in for stored user attributes.
     */
    private final Map<String, List<String>> userAttributes = new HashMap<>();
    /**
     * Profile configuration handed out by the mocked provider; it starts with an empty attribute
     * list, so evaluateTriggers has to add the declaration.
     */
    private final UPConfig profile = new UPConfig();
    private FakeDocuseal docuseal;
    private RequiredActionFactory factory;
    private RequiredActionProvider action;
    private RequiredActionContext context;
    private UserProfileProvider profileProvider;
    private UserModel user;
    private Response challenge;
    private boolean succeeded;

    @BeforeEach
    void setUp() throws Exception {
        docuseal = new FakeDocuseal();
        profile.setAttributes(new ArrayList<>());
        realmAttributes.put("docuseal-api-url", docuseal.url());
        realmAttributes.put("docuseal-api-token", FakeDocuseal.TOKEN);
        realmAttributes.put("docuseal-signing-url", "http://sign.test/s");
        // staff names a group at any depth and /legal is a full path; the default user is only in
        // top-level staff, so only template 1 applies until a test adds legal.
        realmAttributes.put("docuseal-group-template-map", "staff=1;/legal=2");
        RealmModel realm = mock(RealmModel.class);
        when(realm.getAttribute(anyString())).thenAnswer(i -> realmAttributes.get(i.<String>getArgument(0)));

        user = mock(UserModel.class);
        when(user.getEmail()).thenReturn(EMAIL);
        when(user.getFirstName()).thenReturn("Ann");
        when(user.getLastName()).thenReturn("Lee");
        // A new stream on each call; a missing attribute gives an empty stream.
        when(user.getAttributeStream(anyString()))
            .thenAnswer(i -> userAttributes.getOrDefault(i.<String>getArgument(0), List.of()).stream());
        // Stores a copy of the list, so the list the action passed in is not kept.
        doAnswer(i -> userAttributes.put(i.getArgument(0), new ArrayList<>(i.<List<String>>getArgument(1))))
            .when(user).setAttribute(anyString(), anyList());
        inGroups(group("staff", null));

        profileProvider = mock(UserProfileProvider.class);
        when(profileProvider.getConfiguration()).thenReturn(profile);
        KeycloakSession session = mock(KeycloakSession.class);
        when(session.getProvider(UserProfileProvider.class)).thenReturn(profileProvider);
        // RETURNS_SELF lets chained setters such as setError return the mock; error pages become a
        // bodiless Response with the status passed in.
        LoginFormsProvider forms = mock(LoginFormsProvider.class, RETURNS_SELF);
        when(forms.createErrorPage(any())).thenAnswer(i -> Response.status(i.<Response.Status>getArgument(0)).build());

        context = mock(RequiredActionContext.class);
        when(context.getRealm()).thenReturn(realm);
        when(context.getUser()).thenReturn(user);
        when(context.getSession()).thenReturn(session);
        when(context.getActionUrl()).thenReturn(URI.create(ACTION_URL));
        when(context.form()).thenReturn(forms);
        // Keeps what the action hands to challenge() and records that success() was called.
        doAnswer(i -> challenge = i.getArgument(0)).when(context).challenge(any());
        doAnswer(i -> succeeded = true).when(context).success();

        // Finds the factory through META-INF/services as Keycloak does; if the service file does
        // not list it, orElseThrow fails every test in setup.
        factory = ServiceLoader.load(RequiredActionFactory.class).stream().map(ServiceLoader.Provider::get)
            .filter(f -> f.getId().equals("docuseal-required-action")).findFirst().orElseThrow();
        action = factory.create(session);
    }

    @AfterEach
    void tearDown() {
        docuseal.close();
    }

    private static GroupModel group(String name, GroupModel parent) {
        GroupModel group = mock(GroupModel.class);
        when(group.getName()).thenReturn(name);
        when(group.getParent()).thenReturn(parent);
        return group;
    }

    private void inGroups(GroupModel... groups) {
        // thenAnswer builds a new stream on each call, since a stream can be consumed only once.
        when(user.getGroupsStream()).thenAnswer(i -> Stream.of(groups));
    }

    /**
     * One GET answer with a single submission for EMAIL, where submission and submitter share the
     * status; the slug is "slug" plus the id, and extra is spliced in after the submitter status,
     * so it must start with a comma.
     */
    private static String submission(int id, String status, String extra) {
        return "{\"data\":[{\"id\":" + id + ",\"status\":\"" + status + "\",\"submitters\":[{\"email\":\"" + EMAIL
            + "\",\"slug\":\"slug" + id + "\",\"status\":\"" + status + "\"" + extra + "}]}]}";
    }

    private Response runChallenge() {
        // Cleared first, so a null result means no challenge was sent in this call.
        challenge = null;
        succeeded = false;
        action.requiredActionChallenge(context);
        return challenge;
    }

    private List<String> entries() {
        // Records are "templateId;submissionId;status" strings, such as "1;7;sent" for template 1
        // and submission 7.
        return userAttributes.get(DocusealConfig.DEFAULT_USER_ATTRIBUTE);
    }

    @Test
    void keycloakLoadsTheActionThroughTheFactory() {
        assertTrue(action instanceof DocusealRequiredAction);
        assertFalse(factory.getDisplayText().isBlank());
    }

    @Test
    void evaluateTriggersDeclaresTheProfileAttributeOnce() {
        action.evaluateTriggers(context);
        // setConfiguration is verified once, so this second call must not declare the attribute
        // again.
        action.evaluateTriggers(context);

        UPAttribute attribute = profile.getAttribute(DocusealConfig.DEFAULT_USER_ATTRIBUTE);
        assertTrue(attribute.isMultivalued());
        assertEquals(List.of("admin"), List.copyOf(attribute.getPermissions().getView()));
        assertEquals(List.of("admin"), List.copyOf(attribute.getPermissions().getEdit()));
        verify(profileProvider, times(1)).setConfiguration(profile);
    }

    @Test
    void firstChallengeCreatesASubmissionAndRedirectsToSigning() {
        // There is no found entry, so the lookup gets {"data":[]} and the action has to create a
        // submission.
        docuseal.created = "[{\"submission_id\":7,\"email\":\"" + EMAIL + "\",\"slug\":\"abc\",\"status\":\"sent\"}]";

        Response response = runChallenge();

        assertEquals(303, response.getStatus());
        // The signing base plus "/" plus the slug abc from the POST answer, sent as a 303 with
        // no-store.
        assertEquals("http://sign.test/s/abc", response.getLocation().toString());
        assertTrue(((CacheControl) response.getMetadata().getFirst("Cache-Control")).isNoStore());
        assertEquals(List.of("1;7;sent"), entries());
        // Index 1, since index 0 is the lookup GET.
        String post = docuseal.requests.get(1);
        assertTrue(post.startsWith("POST /submissions "), post);
        assertTrue(post.contains("\"template_id\":1"), post);
        assertTrue(post.contains("\"name\":\"Ann Lee\""), post);
        assertTrue(post.contains("\"completed_redirect_url\":\"" + ACTION_URL + "\""), post);
        assertFalse(succeeded);
    }

    @Test
    void pendingSubmissionIsReusedNotCreatedAgain() {
        docuseal.found.put("1", submission(5, "pending", ""));

        Response response = runChallenge();

        assertEquals("http://sign.test/s/slug5", response.getLocation().toString());
        // The record says sent although both statuses in the answer are pending, and a single
        // recorded request means no POST was made.
        assertEquals(List.of("1;5;sent"), entries());
        assertEquals(1, docuseal.requests.size());
    }

    @Test
    void returnAfterSigningRecordsCompletedAndRemovesTheAction() {
        docuseal.found.put("1", submission(7, "completed", ""));

        // A null challenge with success set is the finished path; the action is also removed from
        // the user.
        assertNull(runChallenge());

        assertEquals(List.of("1;7;completed"), entries());
        assertTrue(succeeded);
        verify(user).removeRequiredAction("docuseal-required-action");
    }

    @Test
    void severalTemplatesAreAskedForOneAtATime() {
        inGroups(group("staff", null), group("legal", null));
        docuseal.found.put("1", submission(7, "completed", ""));
        docuseal.created = "[{\"submission_id\":8,\"email\":\"" + EMAIL + "\",\"slug\":\"second\",\"status\":\"sent\"}]";

        // Template 1 is already completed, so the action moves on to template 2, creates
        // submission 8 and stops there.
        Response response = runChallenge();

        assertEquals("http://sign.test/s/second", response.getLocation().toString());
        assertEquals(List.of("1;7;completed", "2;8;sent"), entries());
        assertFalse(succeeded);
        verify(user, never()).removeRequiredAction(anyString());

        docuseal.found.put("2", submission(8, "completed", ""));
        // On the second visit both templates are completed, so success and removal happen only
        // now.
        assertNull(runChallenge());
        assertEquals(List.of("1;7;completed", "2;8;completed"), entries());
        assertTrue(succeeded);
        verify(user).removeRequiredAction("docuseal-required-action");
    }

    @Test
    void declinedAgreementGivesTheForbiddenPage() {
        // declined_at on the submitter, with its status still sent, is enough to count as
        // declined.
        docuseal.found.put("1", submission(7, "sent", ",\"declined_at\":\"2026-01-01T00:00:00Z\""));

        assertEquals(403, runChallenge().getStatus());

        verify(context.form()).setError(DocusealConfig.DEFAULT_DECLINED_MESSAGE);
        assertEquals(List.of("1;7;declined"), entries());
        assertFalse(succeeded);
    }

    @Test
    void nothingToSignClearsTheActionWithoutCallingDocuseal() {
        inGroups(group("other", null));
        // Group other is not in the map, and after that a blank map gives no templates; both end
        // the action with no HTTP request.
        assertNull(runChallenge());
        realmAttributes.put("docuseal-group-template-map", " ");
        inGroups(group("staff", null));
        assertNull(runChallenge());

        assertTrue(succeeded);
        verify(user, times(2)).removeRequiredAction("docuseal-required-action");
        assertTrue(docuseal.requests.isEmpty());
    }

    @Test
    void refusalsAnswerWithTheirMessages() {
        realmAttributes.put("docuseal-api-token", "");
        assertRefused(500, "DocuSeal required action is not configured");

        realmAttributes.put("docuseal-api-token", "wrong");
        // The fake answers 401, and the client's exception message is wrapped in the response
        // text.
        assertRefused(500, "DocuSeal API error: DocuSeal API error (401): {\"error\":\"Not authenticated\"}");

        realmAttributes.put("docuseal-api-token", FakeDocuseal.TOKEN);
        // The created row lacks a slug, so no signing link can be built.
        docuseal.created = "[{\"submission_id\":7,\"email\":\"" + EMAIL + "\",\"status\":\"sent\"}]";
        assertRefused(500, "DocuSeal signing link is unavailable");

        realmAttributes.put("docuseal-group-template-map", "staff=abc");
        assertRefused(500, "DocuSeal API error: Template ID must be a number");

        when(user.getEmail()).thenReturn(" ");
        // A blank email gives a 400 even while the map still holds the bad template id.
        assertRefused(400, "User does not have an email address");

        when(user.getEmail()).thenReturn(EMAIL);
        docuseal.close();
        // The map still reads staff=abc, yet the message is "Unable to reach DocuSeal", so the
        // failed lookup comes before the id check that gave the message two steps earlier.
        assertRefused(500, "Unable to reach DocuSeal");
    }

    /**
     * A refusal must carry its message as the entity and must never mark success.
     */
    private void assertRefused(int status, String message) {
        Response response = runChallenge();
        assertEquals(status, response.getStatus());
        assertEquals(message, response.getEntity());
        assertFalse(succeeded);
    }

    @Test
    @SuppressWarnings("unchecked")
    void groupMapMatchesNamesAtAnyDepthAndFullPaths() throws Exception {
        GroupModel legal = group("legal", null);
        inGroups(group("eu", group("staff", null)), legal);
        // The user is in eu under staff and in top-level legal. eu matches by name, giving 1 and
        // 2, and /legal matches its full path, giving 4; /staff=3 and /eu=6 miss because eu's path
        // is /staff/eu, and broken, =5 and eu= are skipped.
        realmAttributes.put("docuseal-group-template-map", "eu=1, 2\n/staff=3;/legal=4;broken;=5;eu=;/eu=6");
        Method resolve = DocusealRequiredAction.class.getDeclaredMethod("resolveTemplateIdsFromGroupMap",
            UserModel.class, DocusealConfig.class);
        resolve.setAccessible(true);

        Object ids = resolve.invoke(null, user, DocusealConfig.from(context.getRealm()));

        assertEquals(List.of("1", "2", "4"), ids);
    }

    @Test
    void recordStatusNeverRegresses() throws Exception {
        Method record = DocusealRequiredAction.class.getDeclaredMethod("recordStatus", UserModel.class,
            DocusealConfig.class, String.class, int.class, String.class, boolean.class);
        record.setAccessible(true);
        DocusealConfig config = DocusealConfig.from(context.getRealm());
        // Seeds an unparseable legacy entry, template 1 sent as submission 9, and template 2
        // completed as submission 4.
        userAttributes.put(DocusealConfig.DEFAULT_USER_ATTRIBUTE, List.of("legacy", "1;9;sent", "2;4;completed"));

        record.invoke(null, user, config, "1", 7, "completed", false);
        // A completed status for another submission of template 1 leaves the list unchanged when
        // the last argument is false.
        assertEquals(List.of("legacy", "1;9;sent", "2;4;completed"), entries());

        record.invoke(null, user, config, "2", 5, "sent", true);
        record.invoke(null, user, config, "2", 5, "declined", true);
        // Neither sent nor declined replaces template 2's completed record.
        assertEquals(List.of("legacy", "1;9;sent", "2;4;completed"), entries());

        record.invoke(null, user, config, "1", 9, "completed", false);
        // The same submission 9 moves from sent to completed; its entry is dropped and added again
        // at the end, while legacy stays.
        assertEquals(List.of("legacy", "2;4;completed", "1;9;completed"), entries());
    }
}
