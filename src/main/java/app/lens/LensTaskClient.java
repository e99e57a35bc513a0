package app.lens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.cloud.auth.AccessToken;
import t3.common.cloud.http.HttpClient;
import t3.common.cloud.http.HttpResponse;
import t3.access.SessionManager;

/**
 * Sends tasks to a 3T Lens server and processes its response.
 */
public class LensTaskClient {

	static final String notSignedInMessage = "You're not signed in to Access Manager. Sign in and try again.";
	static final String sessionExpiredMessage = "Your Access Manager session has expired. Sign in again and retry.";
	static final String unexpectedErrorMessage = "Something went wrong while contacting 3T Lens. See the Studio 3T log for details.";
	static final String maybeCreatedMessage = "The task may have been created. Check 3T Lens before sending it again.";
	/**
	 * A read timeout happens after the request was sent, so the task may already exist.
	 */
	static final String timeoutMessage = "3T Lens didn't answer in time. " + maybeCreatedMessage;
	static final String httpsHint =
		" The server address starts with http://. If the server redirects to https://," +
		" the sign-in is dropped, so use the https:// address instead.";

	/**
	 * Connect timeout of 10 s. A read timeout (30 s) is reported as "may have been created", and a
	 * connect timeout is not.
	 */
	private static final int connectTimeoutMillis = 10_000;
	private static final int readTimeoutMillis = 30_000;
	private static final int unauthorizedStatus = 401;
	private static final int badGatewayStatus = 502;
	private static final int gatewayTimeoutStatus = 504;
	/**
	 * The limit for cleanError; longer texts are cut and end with "...".
	 */
	private static final int maxErrorLength = 300;
	private static final Pattern whitespacePattern = Pattern.compile("\\s+");
	/**
	 * These mean the request never reached the server. A connect timeout is detected separately by
	 * its message.
	 */
	private static final List<Class<? extends IOException>> networkExceptions = List.of(
		ConnectException.class,
		UnknownHostException.class,
		NoRouteToHostException.class,
		SSLHandshakeException.class);


	/**
	 * Uses the default suppliers, so the token is read from the session on every send.
	 */
	private static LensTaskClient instance = new LensTaskClient();

	private final Supplier<HttpClient> requestFactory;
	private final Supplier<Optional<String>> accessTokenSupplier;

	public LensTaskClient() {
		this(HttpClient::createClient, LensTaskClient::sessionAccessToken);
	}

	LensTaskClient(
		final Supplier<HttpClient> requestFactory,
		final Supplier<Optional<String>> accessToken
	) {
		this.requestFactory = Objects.requireNonNull(requestFactory, "requestFactory");
		this.accessTokenSupplier = Objects.requireNonNull(accessToken, "accessToken");
	}

	public static LensTaskClient getInstance() {
		return instance;
	}

	/**
	 * @return the access token of the current session or an empty {@link Optional} if there
	 *     is no session access token.
	 */
	private static Optional<String> sessionAccessToken() {
		// A missing token object, a missing access token and a blank one all become empty.
		return Optional.ofNullable(SessionManager.getInstance().getToken())
			.map(AccessToken::getAccessToken)
			.filter(StringUtils::isNotBlank);
	}

	private String getAccessToken() {
		return SessionManager.getInstance().getToken().getAccessToken();
	}

	public void sendAggregation(AggregationRequest aggregationRequest) {
		// Errors and non-2xx responses are only logged; the caller gets no result.
		try {
			final URI url = URI.create(aggregationRequest.serverUrl() + "/task-api/tasks");

			final JsonObject task = new JsonObject();
			task.addProperty("name", "Desktop Aggregation");
			task.addProperty("description", "Aggregation task from Studio 3T Desktop");

			final JsonObject studioConfig = new JsonObject();
			studioConfig.addProperty("type", "AGGREGATION");
			studioConfig.addProperty("projectId", aggregationRequest.connection().getConnectionData().getProjectId().toString());
			studioConfig.addProperty("connectionId", aggregationRequest.connection().getConnectionData().getId().toString());
			studioConfig.addProperty("database", aggregationRequest.database());
			studioConfig.addProperty("collection", aggregationRequest.collection());
			studioConfig.addProperty("pipeline", aggregationRequest.pipeline());

			task.add("config", studioConfig);

			final HttpResponse response = createClient().post(url, task).bearerToken(getAccessToken()).execute();
			if (!isSuccess(response)) {
				Logger.error("Error while sending aggregation request", response.body());
			}
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Sends the task to the 3T Lens server.
	 *
	 * @param baseUrl the URL of the 3T Lens server
	 * @param request the task to send
	 * @return the outcome of the request. Returns a {@link SendSuccess} if the server
	 *     accepted the task and a {@link SendFailure} otherwise.
	 */
	public SendResult send(final String baseUrl, final LensTask request) {

		// A null request is reported as an unexpected error without contacting the server.
		final var target = new SendRequest(baseUrl);
		if (request == null) {
			return runtimeFailure(null, new IllegalArgumentException("request"));
		}

		try {
			final var result = sendRequest(target, request);
			return result;
		} catch (final IOException e) {
			return ioFailure(target, e);
		} catch (final RuntimeException e) {
			return runtimeFailure(request, e);
		}
	}

	/**
	 * Performs the request: resolves the token and the target URL, posts the task and
	 * processes the response. A missing token or URL is returned as {@link SendFailure}.
	 *
	 * @throws IOException if the request fails before the server answers
	 */
	private SendResult sendRequest(
		final SendRequest target, final LensTask request
	) throws IOException {

		// The token is checked before the URL, so a signed-out user sees the sign-in message even
		// with an invalid address.
		final var token = findAccessToken();
		if (token.isEmpty()) {
			return notSent(request, notSignedInMessage);
		}

		final var uri = target.taskUri();
		if (uri.isEmpty()) {
			return notSent(request, target.invalidReason());
		}

		final var response = postTask((URI) uri.get(), (String) token.get(), request);
		return handleResponse(response, (URI) uri.get(), target, request);
	}

	/**
	 * @return the Access Manager access token of the current session or an empty
	 *     {@link Optional} if the user is not signed in.
	 */
	private Optional findAccessToken() {
		final var token = accessTokenSupplier.get();
		// A null Optional from the supplier is treated as no token.
		return (token == null) ? Optional.empty() : token.filter(StringUtils::isNotBlank);
	}

	/**
	 * Sends the tasks to the 3T Lens server in order.
	 *
	 * @param requests the tasks to send
	 * @return the outcome of every request. Stops with a {@link SendFailure} and does not
	 *     send the rest if a request fails.
	 */
	public List sendAll(final String baseUrl, final List requests) {

		// A null list sends nothing and returns an empty list.
		final var tasks = (requests == null) ? List.<LensTask>of() : requests;
		final List results = new ArrayList<>();

		for (final LensTask request : (List<LensTask>) tasks) {
			final var result = send(baseUrl, request);
			results.add(result);
			if (result instanceof SendFailure) {
				break; // no further task is sent after a failure
			}
		}

		// Holds the results up to and including the first failure; the list is unmodifiable.
		return List.copyOf(results);
	}


	/**
	 * @return the task as the JSON body of the 3T Lens task API.
	 */
	static JsonObject taskBody(final LensTask request) {

		final var body = new JsonObject();
		body.addProperty("name", request.code());
		body.addProperty("description", request.description());
		body.add("config", configJson(request));

		return body;
	}

	/**
	 * @return the task-type specific config of the request for the 3T Lens task API.
	 */
	private static JsonObject configJson(final LensTask request) {

		// An unknown task type throws, and send reports it as an unexpected error.
		if (request instanceof final CollectionImportTask collectionImport) {
			return collectionImportConfig(collectionImport);
		}
		if (request instanceof final CsvExportTask csvExport) {
			return LensExportJson.toJson(csvExport);
		}
		if (request instanceof final BsonExportTask bsonExport) {
			return ExportJsonMapper.toJson(bsonExport);
		}
		if (request instanceof final JsonExportTask jsonExport) {
			return LensCompareJson.toJson(jsonExport);
		}

		throw new IllegalArgumentException("Unsupported 3T Lens task type: " + request.detail());
	}

	private static JsonObject collectionImportConfig(final CollectionImportTask request) {

		final var config = new JsonObject();
		config.addProperty("type", request.detail());
		// Skipped when null, so the key is left out rather than sent as JSON null.
		if (request.projectId() != null) {
			config.addProperty("projectId", request.projectId());
		}
		config.addProperty("connectionId", request.connectionId());
		config.addProperty("database", request.database());
		config.addProperty("collection", request.collection());
		// The enum constant name: JSON, CSV or BSON.
		config.addProperty("format", request.format().name());
		config.addProperty("source", request.source());
		config.addProperty("dropCollection", request.dropCollection());

		return config;
	}

	/**
	 * @throws IOException if the request fails before the server answers
	 */
	private HttpResponse postTask(
		final URI uri, final String token, final LensTask request
	) throws IOException {

		Logger.debug("Sending {} task to {}", request.detail(), uri);

		// A new client per request, from requestFactory.
		final var httpRequest = createClient().post(uri, taskBody(request));
		return httpRequest.bearerToken(token)
			.connectTimeout(connectTimeoutMillis)
			.readTimeout(readTimeoutMillis)
			.execute();
	}

	private SendResult handleResponse(
		final HttpResponse response, final URI uri, final SendRequest request, final LensTask task
	) {

		if (isSuccess(response)) {
			// Any 2xx counts as created, even when the body has no id and this is "".
			final String taskId = createdTaskId(response);
			Logger.info("{} task created on 3T Lens at {} (task id '{}')", task.detail(), uri, taskId);
			return new SendSuccess(taskId);
		}

		return failureResult(response, uri, request);
	}

	/**
	 * Converts an error response of the 3T Lens task API into a {@link SendFailure} with an
	 * actionable text that supports the user during troubleshooting.
	 *
	 * @param response the failed response of the 3T Lens task API
	 * @param uri the task API endpoint that was called
	 * @param request the request, used for protocol specific recommendations
	 * @return the result containing the failure reason
	 */
	private static SendResult failureResult(
		final HttpResponse response, final URI uri, final SendRequest request
	) {

		final var statusCode = response.statusCode();
		final var serverMessage = errorMessageOf(response).orElse("");

		Logger.warn("3T Lens at {} answered HTTP {}", uri, statusCode);

		return new SendFailure(failureMessage(statusCode, serverMessage, request));
	}

	/**
	 * @return the actionable failure text of an error response. Expired sessions, gateway
	 *     failures and unexpected responses are converted into actionable troubleshooting
	 *     hints.
	 */
	private static String failureMessage(final int statusCode, final String difference, final SendRequest request) {

		// 401 is handled before every other status, so an expired session always gets the sign-in
		// text.
		if (statusCode == unauthorizedStatus) {
			return sessionMessage(difference, request);
		}

		// The server's message wins; otherwise it reads, for example, "3T Lens returned HTTP 500".
		final var fallback = difference.isEmpty() ? "3T Lens returned HTTP " + statusCode : difference;

		// Example: "Bad gateway" becomes "Bad gateway. The task may have been created. ...". A
		// gateway error doesn't prove the server didn't process the task.
		return isGatewayStatus(statusCode) ? withPeriod(fallback) + " " + maybeCreatedMessage : fallback;
	}

	/**
	 * @return {@code true} if the status is {@code 502} or {@code 504}
	 */
	private static boolean isGatewayStatus(final int statusCode) {
		return (statusCode == badGatewayStatus) || (statusCode == gatewayTimeoutStatus);
	}

	/**
	 * @return the text with a trailing period, unless it already ends with {@code .}, {@code !}
	 *     or {@code ?}
	 */
	private static String withPeriod(final String text) {
		return StringUtils.endsWithAny(text, ".", "!", "?") ? text : text + ".";
	}

	private static String sessionMessage(final String serverMessage, final SendRequest request) {

		// Example: "token expired" becomes " 3T Lens replied: token expired.".
		final var detail = serverMessage.isEmpty() ? "" : " 3T Lens replied: " + withPeriod(serverMessage);
		final var hint = request.isPlainHttp() ? httpsHint : "";

		return sessionExpiredMessage + detail + hint;
	}

	/**
	 * @return the generated id of a created task or an empty string if the response doesn't
	 *     contain one
	 */
	private static String createdTaskId(final HttpResponse response) {

		// The id must be a JSON string; a numeric id or no id gives "".
		return parseBody(response)
			.map(body -> body.get("id"))
			.filter(LensTaskClient::isStringValue)
			.map(JsonElement::getAsString)
			.orElse("");
	}

	/**
	 * @return the 3T Lens error message of the response or an empty {@link Optional} if the
	 *     response has none
	 */
	private static Optional<String> errorMessageOf(final HttpResponse response) {

		return parseBody(response)
			.map(body -> body.get("error"))
			.filter(LensTaskClient::isStringValue)
			.map(JsonElement::getAsString)
			.map(LensTaskClient::cleanError)
			.filter(StringUtils::isNotEmpty);
	}

	/**
	 * @return the response body as {@link JsonObject} or an empty {@link Optional} if the
	 *     body isn't a JSON object
	 */
	private static Optional<JsonObject> parseBody(final HttpResponse response) {

		try {
			return Optional.of(response.jsonBody());
		} catch (final JsonParseException | IllegalStateException e) {
			Logger.warn("The response of 3T Lens isn't a JSON object");
			return Optional.empty();
		}
	}

	private static boolean isStringValue(final JsonElement element) {
		return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
	}

	/**
	 * @return the error text condensed to a single line, stripped and abbreviated to at most
	 *     {@value #maxErrorLength} characters
	 */
	private static String cleanError(final String s) {
		// Example: "Bad\n\trequest  " becomes "Bad request"; abbreviation keeps the result at 300
		// characters at most.
		return StringUtils.abbreviate(whitespacePattern.matcher(s).replaceAll(" ").strip(), maxErrorLength);
	}

	/**
	 * @return the local failure result with an actionable text
	 */
	private static SendResult ioFailure(final SendRequest request, final IOException e) {

		Logger.warn(e, "Could not reach 3T Lens at {}", request.displayAddress());

		// Checked first because a read timeout is also a SocketTimeoutException.
		if (isReadTimeout(e)) {
			// the server may be alive but unresponsive; the task could already exist
			return new SendFailure(timeoutMessage);
		}

		// A blank exception message falls back to the class name, for example "ConnectException".
		final var detail = cleanError(StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
		// Any other IOException means the request may have reached the server.
		if (!isNetworkError(e)) {
			// the connection broke while the server processed the task
			return new SendFailure("The connection to 3T Lens was interrupted before it answered (" +
				detail + "). " + maybeCreatedMessage);
		}

		// the server was unreachable before it could create the task
		return new SendFailure("Couldn't reach 3T Lens at " + request.displayAddress() + ": " + detail);
	}

	/**
	 * @return {@code true} if the error is a network error that occurs before the task
	 *     is created.
	 */
	private static boolean isNetworkError(final IOException e) {

		return isConnectTimeout(e) || networkExceptions.stream().anyMatch(type -> type.isInstance(e));
	}

	/**
	 * @return {@code true} if the socket timed out and its message mentions connecting
	 */
	private static boolean isConnectTimeout(final IOException e) {
		return (e instanceof SocketTimeoutException) && !isReadTimeout(e);
	}

	/**
	 * @return {@code true} if the socket timed out and its message doesn't mention connecting
	 */
	private static boolean isReadTimeout(final IOException e) {
		// Decided only by the message: a null message, or one without "connect" in any case,
		// counts as a read timeout.
		return (e instanceof SocketTimeoutException) && !StringUtils.containsIgnoreCase(e.getMessage(), "connect");
	}

	/**
	 * Handles a runtime error which is not expected during normal operation.
	 *
	 * @return the local failure result
	 */
	private static SendResult runtimeFailure(final LensTask request, final RuntimeException e) {

		Logger.error(e, "Unexpected error while sending {} task to 3T Lens", taskTypeName(request));

		return new SendFailure(unexpectedErrorMessage);
	}

	private static String taskTypeName(final LensTask request) {
		return (request == null) ? "unknown" : request.detail();
	}

	/**
	 * Logs a request that was not sent and creates the matching {@link SendFailure}.
	 */
	private static SendResult notSent(final LensTask request, final String message) {

		Logger.warn("{} task not sent to 3T Lens: {}", taskTypeName(request), message);

		return new SendFailure(message);
	}

	private HttpClient createClient() {
		return requestFactory.get();
	}

	private boolean isSuccess(final HttpResponse response) {
		final var code = response.statusCode();
		// Only 200 to 299 counts as success; redirects are failures.
		return (code >= 200) && (code < 300);
	}

}
