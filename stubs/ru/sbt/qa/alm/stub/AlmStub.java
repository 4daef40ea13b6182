// Стенд: маленький рабочий сервер вместо HP ALM, которого здесь нет. Слушает только localhost.
package ru.sbt.qa.alm.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.hp.alm.rest.Entities;
import com.hp.alm.rest.Entity;
import com.hp.alm.rest.Field;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import ru.sbt.qa.alm.AlmEntityUtils;

/**
 * Стенд REST API ALM. Сущности (test-set, test, test-instance, defect) читаются из XML-файла в формате Entities,
 * созданные и изменённые (прогоны run) хранятся в памяти.
 * Запуск: AlmStub <порт> <файл данных> <пользователь> <пароль>.
 */
public class AlmStub {

	/**
	 * Any domain and project are accepted, and the type is the path segment without its final "s";
	 * a real ALM server answers only for domains and projects that exist.
	 */
	private static final Pattern COLLECTION = Pattern.compile("/qcbin/rest/domains/[^/]+/projects/[^/]+/([a-z-]+)s(?:/(\\d*))?");
	private static final Pattern CONDITION = Pattern.compile("([\\w.-]+)\\[([^\\]]*)\\]");

	private final JAXBContext context = JAXBContext.newInstance(Entities.class, Entity.class);
	private final List<Entity> entities;
	private final String authorization;
	private final Set<String> sessions = new HashSet<>();
	private final HttpServer server;

	public AlmStub(int port, String dataFile, String user, String password) throws IOException, JAXBException {
		entities = ((Entities) context.createUnmarshaller().unmarshal(new File(dataFile))).getEntity();
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/qcbin/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		AlmStub stub = new AlmStub(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("ALM stand-in listens on http://localhost:" + stub.getPort() + "/qcbin");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Matcher collection = COLLECTION.matcher(path);
		try {
			if (path.equals("/qcbin/authentication-point/authenticate")) {
				if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					reply(exchange, 401, null);
					return;
				}
				String session = "LWSSO_COOKIE_KEY=" + UUID.randomUUID();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/qcbin");
				reply(exchange, 200, null);
			} else if (!loggedIn(exchange)) {
				reply(exchange, 401, null);
			} else if (path.equals("/qcbin/rest/site-session") && method.equals("POST")) {
				// Replies 201 with no body and sets no cookie, so the authenticate cookie alone
				// admits later requests, whereas ALM's site-session call sets session cookies of
				// its own.
				reply(exchange, 201, null);
			} else if (!collection.matches()) {
				reply(exchange, 404, null);
			} else if (method.equals("GET")) {
				reply(exchange, 200, find(collection.group(1), params(exchange.getRequestURI().getRawQuery())));
			} else if (method.equals("POST")) {
				Entity posted = ((Entity) context.createUnmarshaller().unmarshal(exchange.getRequestBody())).withType(collection.group(1));
				long next = entities.stream().filter(e -> e.getType().equals(posted.getType())).mapToLong(AlmStub::id).max().orElse(0) + 1;
				set(posted, new Field().withName("id").withValue(new Field.Value().withValue(String.valueOf(next))));
				entities.add(posted);
				reply(exchange, 201, posted);
			} else {
				Entity changes = (Entity) context.createUnmarshaller().unmarshal(exchange.getRequestBody());
				Optional<Entity> stored = entities.stream().filter(e -> e.getType().equals(collection.group(1))
						&& AlmEntityUtils.getFieldValue(e, "id").equals(collection.group(2))).findFirst();
				stored.ifPresent(e -> changes.getFields().getField().forEach(field -> set(e, field)));
				reply(exchange, stored.isPresent() ? 200 : 404, stored.orElse(null));
			}
		} catch (JAXBException ex) {
			throw new IOException(ex);
		}
	}

	private boolean loggedIn(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		return cookies != null && Arrays.stream(cookies.split(";")).map(String::trim).anyMatch(sessions::contains);
	}

	private static Map<String, String> params(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
		}
		return params;
	}

	/**
	 * Сущности типа type, подходящие под query, по порядку id, не больше page-size (по умолчанию 100).
	 */
	private Entities find(String type, Map<String, String> params) {
		List<Entity> found = entities.stream().filter(e -> e.getType().equals(type) && matches(e, params.get("query")))
				.sorted(Comparator.comparingLong(AlmStub::id)).collect(Collectors.toList());
		Entities page = new Entities().withTotalResults(found.size());
		// Only page-size is honoured and start-index is ignored, so later pages cannot be fetched,
		// unlike ALM, which offsets results by start-index.
		page.getEntity().addAll(found.subList(0, Math.min(found.size(), Integer.parseInt(params.getOrDefault("page-size", "100")))));
		return page;
	}

	/**
	 * Условие вида {a[v];b[w]}: все условия должны выполняться.
	 */
	private boolean matches(Entity entity, String query) {
		Matcher condition = CONDITION.matcher(query == null ? "" : query);
		while (condition.find()) {
			String field = condition.group(1);
			String expected = condition.group(2);
			boolean ok;
			switch (field) {
			case "contains-test-set.id":
				ok = test(AlmEntityUtils.getFieldValue(entity, "cycle-id"), expected);
				break;
			case "test-instance.id":
				ok = test(AlmEntityUtils.getFieldValue(entity, "testcycl-id"), expected);
				break;
			case "defect.status":
				ok = entities.stream().anyMatch(d -> d.getType().equals("defect")
						&& AlmEntityUtils.getFieldValue(d, "test-id").equals(AlmEntityUtils.getFieldValue(entity, "id"))
						&& test(AlmEntityUtils.getFieldValue(d, "status"), expected));
				break;
			default:
				ok = test(AlmEntityUtils.getFieldValue(entity, field), expected);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Значение равно expected, а для "NOT (X or Y)" - отлично от X и Y.
	 */
	private static boolean test(String value, String expected) {
		// Only exact equality and the NOT (X or Y) form are understood. ALM's other query forms,
		// such as comparisons, wildcards and OR lists, fall through to exact string equality here.
		if (expected.startsWith("NOT (") && expected.endsWith(")")) {
			return !Arrays.asList(expected.substring(5, expected.length() - 1).split(" or ")).contains(value);
		}
		return value.equals(expected);
	}

	private static long id(Entity entity) {
		return Long.parseLong(AlmEntityUtils.getFieldValue(entity, "id"));
	}

	private static void set(Entity entity, Field field) {
		entity.getFields().getField().removeIf(f -> f.getName().equals(field.getName()));
		entity.getFields().getField().add(field);
	}

	private void reply(HttpExchange exchange, int status, Object body) throws IOException, JAXBException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		if (body != null) {
			context.createMarshaller().marshal(body, xml);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, xml.size() == 0 ? -1 : xml.size());
		try (OutputStream out = exchange.getResponseBody()) {
			xml.writeTo(out);
		}
	}
}
