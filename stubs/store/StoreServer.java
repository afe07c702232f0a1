// Stand-in for the comic store's web server (not available): a small HTTP server on
// localhost:8780 that computes every answer from the catalogue kept beside it
// (stubs/store/catalogue.json, images in stubs/store/images), in the JSON shapes the app reads.
package store;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Requests are routed by path: /images/<name> serves that file from the images folder, and
 * /<language>/<kind>/<arg> answers with JSON built from the catalogue, or 404 when the language is
 * not listed, the kind is unknown or an id matches nothing. Text fields are picked for the
 * requested language, and tag searches keep only tags named in it. Downloads are zips holding
 * comic.json and pages 01.png, 02.png and on; a paid comic comes only through a POSTed receipt
 * whose productId matches, with a non-empty signature. A runtime error while handling becomes a
 * 500 reply.
 */
public class StoreServer {
	public static final int PORT = 8780;
	private static final String BASE = "http://localhost:" + PORT + "/";
	private static final String[] SEARCH_TYPES = { "genres", "authors", "series", "tags" };
	private static HttpServer running;

	private final File dir;
	private final JsonObject catalogue;

	public StoreServer(File dir) throws IOException {
		this.dir = dir;
		this.catalogue = JsonObject.readFrom(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()),
				StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/store"));
		System.out.println("Store stand-in on " + BASE);
	}

	/** Starts the store once in this process; a store already listening on the port is kept. */
	public static synchronized void ensureRunning() {
		if (running != null) {
			return;
		}
		try {
			start(new File(System.getProperty("store.dir", "stubs/store")));
		} catch (BindException e) {
			// another store stand-in already answers on this machine
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void start(File dir) throws IOException {
		final StoreServer store = new StoreServer(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			try {
				store.handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		running = server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
		if (path[0].equals("images") && path.length == 2 && path[1].matches("[\\w.-]+")) {
			File image = new File(new File(dir, "images"), path[1]);
			if (image.isFile()) {
				send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
			return;
		}
		String lang = path[0];
		String what = path.length > 1 ? path[1] : "";
		String arg = path.length > 2 ? path[2] : "";
		if (!contains(catalogue.get("languages").asArray(), lang)) {
			notFound(exchange);
			return;
		}
		JsonObject answer = null;
		switch (what) {
		case "featured":
			answer = new JsonObject().add("comics", comicList(lang, "featured", null))
					.add("boxes", boxes());
			break;
		case "free":
			answer = new JsonObject().add("comics", comicList(lang, "free", null));
			break;
		case "latest":
			answer = new JsonObject().add("comics", comicList(lang, "latest", null));
			break;
		case "search":
			if (arg.equals("values")) {
				answer = new JsonObject().add("all", searchValues(lang));
			} else if (path.length == 4 && Arrays.asList(SEARCH_TYPES).contains(arg)) {
				answer = new JsonObject().add("comics", comicList(lang, arg, path[3]));
			}
			break;
		case "comics":
			answer = new JsonObject().add("comics", comicList(lang, "ids", arg));
			break;
		case "comic":
			JsonObject comic = find("comics", "storeproductid", arg);
			answer = comic == null ? null : new JsonObject().add("comic", comicDetail(lang, comic, false));
			break;
		case "editor":
			JsonObject editor = find("editors", "id", arg);
			answer = editor == null ? null : new JsonObject().add("editor", editorDetail(lang, editor));
			break;
		case "serie":
			JsonObject serie = find("series", "id", arg);
			answer = serie == null ? null : new JsonObject().add("serie", serieDetail(lang, serie));
			break;
		case "download":
		case "transaction":
			download(exchange, lang, what, find("comics", "storeproductid", arg));
			return;
		default:
			break;
		}
		if (answer == null) {
			notFound(exchange);
		} else {
			send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * A free comic downloads as it is; a paid one only through a transaction whose receipt is a
	 * signed purchase of that product.
	 */
	private void download(HttpExchange exchange, String lang, String what, JsonObject comic) throws IOException {
		if (comic == null) {
			notFound(exchange);
			return;
		}
		boolean free = text(comic, "price").equals("0");
		if (what.equals("transaction")) {
			if (!exchange.getRequestMethod().equals("POST")
					|| !receiptCovers(readForm(exchange), text(comic, "storeproductid"))) {
				send(exchange, 403, "text/plain", "no purchase of this item".getBytes(StandardCharsets.UTF_8));
				return;
			}
		} else if (!free) {
			send(exchange, 403, "text/plain", "this item must be bought".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("comic.json"));
			zip.write(new JsonObject().add("comic", comicDetail(lang, comic, true)).toString()
					.getBytes(StandardCharsets.UTF_8));
			int n = 1;
			for (JsonValue page : catalogue.get("pages").asArray()) {
				zip.putNextEntry(new ZipEntry(pageName(n++)));
				zip.write(Files.readAllBytes(new File(new File(dir, "images"), text(page.asObject(), "image")).toPath()));
			}
		}
		send(exchange, 200, "application/zip", bytes.toByteArray());
	}

	private static boolean receiptCovers(String[] receiptAndSignature, String productId) {
		if (receiptAndSignature[0] == null || receiptAndSignature[1] == null || receiptAndSignature[1].isEmpty()) {
			return false;
		}
		try {
			JsonValue product = JsonObject.readFrom(receiptAndSignature[0]).get("productId");
			return product != null && product.isString() && product.asString().equals(productId);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String[] readForm(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] values = new String[2];
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
			String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (key.equals("receipt")) {
				values[0] = value;
			} else if (key.equals("signature")) {
				values[1] = value;
			}
		}
		return values;
	}

	/** The comics of a listing: featured, free, latest (newest first), by ids, or by a search value. */
	private JsonArray comicList(String lang, String kind, String arg) {
		List<JsonObject> comics = new ArrayList<JsonObject>();
		List<String> ids = new ArrayList<String>();
		if (kind.equals("ids")) {
			for (String id : arg.split("&")) {
				ids.add(id);
			}
		}
		for (JsonValue value : catalogue.get("comics").asArray()) {
			JsonObject comic = value.asObject();
			boolean take;
			switch (kind) {
			case "featured":
				take = comic.get("featured").asBoolean();
				break;
			case "free":
				take = text(comic, "price").equals("0");
				break;
			case "latest":
				take = true;
				break;
			case "ids":
				take = ids.contains(text(comic, "storeproductid"));
				break;
			case "series":
				take = text(comic, "serie").equals(arg);
				break;
			default:
				take = contains(comic.get(kind).asArray(), arg) && (!kind.equals("tags") || named(kind, arg, lang));
			}
			if (take) {
				comics.add(comic);
			}
		}
		if (kind.equals("latest")) {
			comics.sort(Comparator.comparing((JsonObject c) -> text(c, "published")).reversed());
		}
		JsonArray list = new JsonArray();
		for (JsonObject comic : comics) {
			list.add(new JsonObject().add("comic", comicSummary(lang, comic)));
		}
		return list;
	}

	private JsonObject comicSummary(String lang, JsonObject comic) {
		JsonObject serie = find("series", "id", text(comic, "serie"));
		JsonObject editor = find("editors", "id", text(serie, "editor"));
		return new JsonObject().add("ID", comic.get("id").asInt())
				.add("title", local(comic, "title", lang))
				.add("episode", text(comic, "number"))
				.add("price", text(comic, "price"))
				.add("cover", image(text(comic, "cover")))
				.add("storeproductid", text(comic, "storeproductid"))
				.add("editor", new JsonObject().add("editor_id", text(editor, "id"))
						.add("editor_name", text(editor, "name")).add("editor_url", ""))
				.add("serie", new JsonObject().add("serie_id", text(serie, "id"))
						.add("serie_name", text(serie, "name")).add("serie_number", text(comic, "number"))
						.add("serie_url", ""));
	}

	/** The comic's detail; the copy inside a download also lists its pages. */
	private JsonObject comicDetail(String lang, JsonObject comic, boolean withPages) {
		JsonObject serie = find("series", "id", text(comic, "serie"));
		JsonObject editor = find("editors", "id", text(serie, "editor"));
		String productId = text(comic, "storeproductid");
		JsonObject detail = new JsonObject().add("id", comic.get("id").asInt())
				.add("title", local(comic, "title", lang))
				.add("storeproductid", productId)
				.add("price", text(comic, "price"))
				.add("cover", image(text(comic, "cover")))
				.add("share_url", "http://www.example.com/comics/" + productId)
				.add("published", text(comic, "published"))
				.add("updated", text(comic, "published"))
				.add("serie", new JsonObject().add("serie_ID", text(serie, "id"))
						.add("serie_name", text(serie, "name")).add("serie_url", "")
						.add("serie_number", text(comic, "number")).add("summary", local(serie, "summary", lang)))
				.add("editor", new JsonObject().add("editor_ID", text(editor, "id"))
						.add("editor_name", text(editor, "name")).add("editor_url", "")
						.add("summary", local(editor, "summary", lang)))
				.add("summary", local(comic, "summary", lang))
				.add("body", "");
		JsonArray authors = new JsonArray();
		for (JsonValue id : comic.get("authors").asArray()) {
			JsonObject author = find("authors", "id", id.toString());
			authors.add(new JsonObject().add("author", new JsonObject().add("id", text(author, "id"))
					.add("name", text(author, "name")).add("url", "")));
		}
		detail.add("authors", authors);
		detail.add("tags", namedList("tags", comic.get("tags").asArray(), lang));
		detail.add("genres", namedList("genres", comic.get("genres").asArray(), lang));
		JsonArray previews = new JsonArray();
		for (JsonValue preview : catalogue.get("previews").asArray()) {
			previews.add(new JsonObject().add("preview_image", image(preview.asString())));
		}
		detail.add("previews", previews);
		if (withPages) {
			JsonArray pages = new JsonArray();
			int n = 1;
			for (JsonValue page : catalogue.get("pages").asArray()) {
				pages.add(new JsonObject().add("page", new JsonObject().add("filename", pageName(n++))
						.add("link_url", text(page.asObject(), "link"))));
			}
			detail.add("pages_count", pages.size()).add("pages", pages);
		}
		return detail;
	}

	private JsonObject editorDetail(String lang, JsonObject editor) {
		JsonArray series = new JsonArray();
		for (JsonValue value : catalogue.get("series").asArray()) {
			JsonObject serie = value.asObject();
			if (text(serie, "editor").equals(text(editor, "id"))) {
				series.add(new JsonObject().add("serie", new JsonObject().add("ID", text(serie, "id"))
						.add("name", text(serie, "name")).add("cover", image(text(serie, "cover")))));
			}
		}
		return new JsonObject().add("ID", text(editor, "id")).add("name", text(editor, "name"))
				.add("cover", image(text(editor, "cover"))).add("summary", local(editor, "summary", lang))
				.add("series", series);
	}

	private JsonObject serieDetail(String lang, JsonObject serie) {
		JsonObject editor = find("editors", "id", text(serie, "editor"));
		JsonArray comics = new JsonArray();
		for (JsonValue value : catalogue.get("comics").asArray()) {
			JsonObject comic = value.asObject();
			if (text(comic, "serie").equals(text(serie, "id"))) {
				comics.add(new JsonObject().add("comic", new JsonObject().add("ID", text(comic, "id"))
						.add("title", local(comic, "title", lang)).add("cover", image(text(comic, "cover")))
						.add("storeproductid", text(comic, "storeproductid"))));
			}
		}
		return new JsonObject().add("ID", text(serie, "id")).add("name", text(serie, "name"))
				.add("cover", image(text(serie, "cover"))).add("summary", local(serie, "summary", lang))
				.add("body", "").add("published", text(serie, "published")).add("updated", text(serie, "updated"))
				.add("editor", new JsonObject().add("editor_ID", text(editor, "id"))
						.add("editor_name", text(editor, "name")).add("editor_url", "")
						.add("summary", local(editor, "summary", lang)))
				.add("comics", comics);
	}

	private JsonArray boxes() {
		JsonArray boxes = new JsonArray();
		for (JsonValue value : catalogue.get("boxes").asArray()) {
			JsonObject box = value.asObject();
			boxes.add(new JsonObject().add("box", new JsonObject().add("image_url", image(text(box, "image")))
					.add("box_type", text(box, "type")).add("box_url", text(box, "url"))
					.add("box_filter_ID", text(box, "filter")).add("box_filter_type", text(box, "filter_type"))));
		}
		return boxes;
	}

	/** Every value of each search type that has a name in this language. */
	private JsonObject searchValues(String lang) {
		JsonObject all = new JsonObject();
		for (String type : SEARCH_TYPES) {
			JsonArray values = new JsonArray();
			for (JsonValue value : catalogue.get(type).asArray()) {
				JsonObject entry = value.asObject();
				if (named(type, text(entry, "id"), lang)) {
					values.add(new JsonObject().add("id", entry.get("id").asInt()).add("name", local(entry, "name", lang)));
				}
			}
			all.add(type, values);
		}
		return all;
	}

	private JsonArray namedList(String type, JsonArray ids, String lang) {
		JsonArray list = new JsonArray();
		for (JsonValue id : ids) {
			if (named(type, id.toString(), lang)) {
				list.add(new JsonObject().add("id", id.toString())
						.add("name", local(find(type, "id", id.toString()), "name", lang)));
			}
		}
		return list;
	}

	private boolean named(String type, String id, String lang) {
		JsonObject entry = find(type, "id", id);
		return entry != null && !local(entry, "name", lang).isEmpty();
	}

	private JsonObject find(String list, String key, String value) {
		for (JsonValue entry : catalogue.get(list).asArray()) {
			if (text(entry.asObject(), key).equals(value)) {
				return entry.asObject();
			}
		}
		return null;
	}

	private static boolean contains(JsonArray array, String value) {
		for (JsonValue entry : array) {
			if ((entry.isString() ? entry.asString() : entry.toString()).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** A field as text: strings as they are, numbers as written, absent as "". */
	private static String text(JsonObject object, String key) {
		JsonValue value = object == null ? null : object.get(key);
		return value == null ? "" : value.isString() ? value.asString() : value.toString();
	}

	/** A field that is either plain text or one text per language. */
	private static String local(JsonObject object, String key, String lang) {
		JsonValue value = object.get(key);
		if (value != null && value.isObject()) {
			JsonValue text = value.asObject().get(lang);
			return text == null ? "" : text.asString();
		}
		return text(object, key);
	}

	private static String image(String name) {
		return BASE + "images/" + name;
	}

	private static String pageName(int n) {
		return String.format("%02d.png", n);
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
