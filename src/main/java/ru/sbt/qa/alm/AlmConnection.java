/*
 * Wraps the ALM REST API on top of the JDK HTTP client. login sends HTTP Basic credentials to the
 * authentication point and then opens a site session. The cookies the server sets in those replies
 * are stored by the client's CookieManager and sent with every later request. getEntities,
 * postEntity and putEntity build URLs under the project path, and all of them go through send,
 * which adds XML headers, rejects any status outside 2xx and unmarshals the body into Entities or
 * Entity with the shared JAXB context. login must run before the entity methods, or their requests
 * carry no session cookie.
 */
package ru.sbt.qa.alm;

import com.hp.alm.rest.Entities;
import com.hp.alm.rest.Entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import ru.sbt.qa.alm.exception.AlmException;

/**
 * Соединение с REST API ALM по HTTP. Тела запросов и ответов - XML сущностей ALM,
 * куки, выданные при входе, отправляются с каждым запросом.
 */
public class AlmConnection {

	/**
	 * The CookieManager belongs to this instance, so a session is bound to one AlmConnection and a
	 * new connection has to log in again.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String almUrl;
	private final String projectUrl;
	private final JAXBContext context;

	/**
	 * @param - almUrl - адрес ALM, например http://localhost:8181/qcbin, domain и project - домен и проект ALM
	 */
	public AlmConnection(String almUrl, String domain, String project) {
		this.almUrl = almUrl;
		this.projectUrl = almUrl + "/rest/domains/" + domain + "/projects/" + project;
		try {
			// The context is built once and shared, and a new marshaller or unmarshaller is
			// created for each call, because JAXB contexts may be shared across threads but
			// marshallers may not.
			context = JAXBContext.newInstance(Entities.class, Entity.class);
		} catch (JAXBException ex) {
			// The checked JAXBException is wrapped so that the constructor declares no checked
			// exception.
			throw new IllegalStateException("Cannot create JAXB context for ALM entities", ex);
		}
	}

	/**
	 * Метод выполняет вход в ALM: аутентификация по HTTP Basic, затем открытие сессии.
	 */
	public void login(String user, String password) throws AlmException {
		// Base64 of "user:password" in UTF-8, so user a with password b gives "a:b", which encodes
		// to "YTpi".
		String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// No method is set, so this is a GET. The Authorization header goes only on this request,
		// and later requests rely on the cookie this reply sets.
		send(HttpRequest.newBuilder(URI.create(almUrl + "/authentication-point/authenticate"))
				.header("Authorization", "Basic " + credentials));
		// Must come after authenticate, since it is sent with the cookie that authenticate
		// obtained. Any reply outside 2xx stops login with an AlmException from send.
		send(HttpRequest.newBuilder(URI.create(almUrl + "/rest/site-session")).POST(BodyPublishers.noBody()));
	}

	/**
	 * Метод читает сущности проекта.
	 * @param - path - путь относительно проекта, например /tests; params - параметры запроса (query, page-size)
	 */
	public Entities getEntities(String path, Map<String, String> params) throws AlmException {
		// The first pair gets "?" and each later pair gets "&", in the map's iteration order. An
		// empty map adds nothing, and {page-size=10} gives "?page-size=10", with braces, brackets
		// and spaces in values percent- or plus-encoded.
		StringBuilder query = new StringBuilder();
		params.forEach((name, value) -> query.append(query.length() == 0 ? "?" : "&")
				.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append("=")
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
		// path is appended without encoding. An empty response body makes this return null.
		return (Entities) send(HttpRequest.newBuilder(URI.create(projectUrl + path + query)));
	}

	/**
	 * Метод создаёт сущность в коллекции path, например /runs/.
	 */
	public Entity postEntity(String path, Entity entity) throws AlmException {
		// Returns the entity from the server's reply, for example with the id the server assigned,
		// not the argument.
		return (Entity) send(HttpRequest.newBuilder(URI.create(projectUrl + path)).POST(xml(entity)));
	}

	/**
	 * Метод меняет поля сущности по пути path, например /runs/42.
	 */
	public Entity putEntity(String path, Entity entity) throws AlmException {
		return (Entity) send(HttpRequest.newBuilder(URI.create(projectUrl + path)).PUT(xml(entity)));
	}

	/**
	 * The whole entity is marshalled into memory before sending. JAXB writes UTF-8 by default.
	 */
	private HttpRequest.BodyPublisher xml(Entity entity) throws AlmException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			context.createMarshaller().marshal(entity, body);
		} catch (JAXBException ex) {
			throw new AlmException("Ошибка при формировании XML сущности для ALM", ex);
		}
		return BodyPublishers.ofByteArray(body.toByteArray());
	}

	/**
	 * Метод отправляет запрос и разбирает XML ответа. Ответ ALM в UTF-8 читается как ISO-8859-1:
	 * строки переводит в UTF-8 вызывающий код.
	 */
	private Object send(HttpRequest.Builder request) throws AlmException {
		HttpResponse<String> response;
		try {
			// Accept and Content-Type are set on every request, GET included. ISO-8859-1 maps each
			// byte to one char, so the UTF-8 bytes of the reply survive in the string unchanged.
			response = client.send(request.header("Accept", "application/xml").header("Content-Type", "application/xml").build(),
					BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
		} catch (IOException | InterruptedException ex) {
			throw new AlmException("Ошибка при обращении к ALM", ex);
		}
		// Only 2xx passes: 201 / 100 is 2, while 401 gives 4 and 304 gives 3. The error message
		// names the status, the method and the URI, and has no cause.
		if (response.statusCode() / 100 != 2) {
			throw new AlmException("ALM ответил статусом " + response.statusCode() + " на "
					+ response.request().method() + " " + response.uri(), null);
		}
		try {
			// An empty body, such as the reply to site-session, gives null. Otherwise the root
			// element chooses Entities or Entity.
			return response.body().isEmpty() ? null : context.createUnmarshaller().unmarshal(new StringReader(response.body()));
		} catch (JAXBException ex) {
			throw new AlmException("Ошибка при разборе ответа ALM", ex);
		}
	}
}
