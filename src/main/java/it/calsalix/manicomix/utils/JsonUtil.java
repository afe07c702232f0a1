/*
 * Converts objects parsed by the minimal-json library into the app's plain model objects, one
 * static method per model type. Scalar strings are read through the two private getAsString
 * helpers, which turn a missing or JSON-null member into a default and render non-string values as
 * their JSON text. Members read with get(...).asObject(), asArray(), asString() or asInt() without
 * a null check are required: if one is missing, the chained call throws. Nested arrays are copied
 * into fixed-size model arrays in the same order as the JSON.
 */
package it.calsalix.manicomix.utils;

import it.calsalix.manicomix.objects.Author;
import it.calsalix.manicomix.objects.Box;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.objects.Editor;
import it.calsalix.manicomix.objects.EditorDetail;
import it.calsalix.manicomix.objects.EditorDetailSerie;
import it.calsalix.manicomix.objects.Genres;
import it.calsalix.manicomix.objects.SearchType;
import it.calsalix.manicomix.objects.Serie;
import it.calsalix.manicomix.objects.SerieDetail;
import it.calsalix.manicomix.objects.SerieDetailComic;
import it.calsalix.manicomix.objects.Tag;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class JsonUtil {

	/**
	 * Builds a full comic from a detail response; "serie", "editor", "authors" and "summary" must
	 * be present, while "tags", "genres", "previews", "body" and "pages_count" are optional.
	 */
	public static ComicDetail JsonObject2ComicDetail(JsonObject obj) {

		ComicDetail comicDetail = new ComicDetail();

		comicDetail.updated = getAsString(obj, "updated");
		comicDetail.published = getAsString(obj, "published");
		// The id must be a JSON number when present; a missing id becomes 0.
		comicDetail.id = obj.get("id") != null ? obj.get("id").asInt() : 0;
		comicDetail.title = getAsString(obj, "title");
		comicDetail.storeproductid = getAsString(obj, "storeproductid");
		// A missing or null price becomes "0" rather than the empty string used for the other
		// fields.
		comicDetail.price = getAsString(obj, "price", "0");
		comicDetail.cover = getAsString(obj, "cover");
		comicDetail.share_url = getAsString(obj, "share_url");

		comicDetail.serie = new Serie();
		JsonObject serieJson = obj.get("serie").asObject();
		// Keys are matched case-sensitively, so this detail form expects "serie_ID" and
		// "editor_ID", while JsonObject2Comic reads "serie_id" and "editor_id".
		comicDetail.serie.serie_id = getAsString(serieJson, "serie_ID");
		comicDetail.serie.serie_name = getAsString(serieJson, "serie_name");
		comicDetail.serie.serie_url = getAsString(serieJson, "serie_url");
		comicDetail.serie.serie_number = getAsString(serieJson, "serie_number");
		comicDetail.serie.summary = getAsString(serieJson, "summary");

		comicDetail.editor = new Editor();
		JsonObject editorJson = obj.get("editor").asObject();
		comicDetail.editor.editor_id = getAsString(editorJson, "editor_ID");
		comicDetail.editor.editor_name = getAsString(editorJson, "editor_name");
		comicDetail.editor.editor_url = getAsString(editorJson, "editor_url");
		comicDetail.editor.summary = getAsString(editorJson, "summary");

		JsonArray authorsJson = obj.get("authors").asArray();
		comicDetail.authors = new Author[authorsJson.size()];
		for (int i = 0; i < authorsJson.size(); i++) {
			// Each authors element wraps its data in an "author" object, which has to be unwrapped
			// before url, name and id can be read.
			JsonObject authorJson = authorsJson.get(i).asObject()
					.get("author").asObject();
			Author author = new Author();
			author.url = getAsString(authorJson, "url");
			author.name = getAsString(authorJson, "name");
			author.id = getAsString(authorJson, "id");
			comicDetail.authors[i] = author;
		}

		// When "tags" is absent the tags field is not assigned here; the same holds for genres
		// below, and for pages and links when "pages_count" is absent.
		if (obj.get("tags") != null) {
			JsonArray tagsJson = obj.get("tags").asArray();
			comicDetail.tags = new Tag[tagsJson.size()];
			for (int i = 0; i < tagsJson.size(); i++) {
				JsonObject tagJson = tagsJson.get(i).asObject();
				Tag tag = new Tag();
				tag.name = getAsString(tagJson, "name");
				tag.id = getAsString(tagJson, "id");
				comicDetail.tags[i] = tag;
			}
		}

		if (obj.get("genres") != null) {
			JsonArray genresJson = obj.get("genres").asArray();
			comicDetail.genres = new Genres[genresJson.size()];
			for (int i = 0; i < genresJson.size(); i++) {
				JsonObject genJson = genresJson.get(i).asObject();
				Genres gen = new Genres();
				gen.name = getAsString(genJson, "name");
				gen.id = getAsString(genJson, "id");
				comicDetail.genres[i] = gen;
			}
		}

		if (obj.get("previews") != null) {
			JsonArray previewsJson = obj.get("previews").asArray();
			comicDetail.previews = new String[previewsJson.size()];
			for (int i = 0; i < previewsJson.size(); i++) {
				JsonObject previewJson = previewsJson.get(i).asObject();
				String preview = getAsString(previewJson, "preview_image");

				comicDetail.previews[i] = preview;
			}
		} else {
			// Absent previews yield an empty array, so callers can take its length without a null
			// check.
			comicDetail.previews = new String[0];
		}
		// The summary is read with asString, so it must be present and a JSON string; unlike most
		// fields it has no default.
		comicDetail.summary = obj.get("summary").asString();
		// A missing body becomes "".
		comicDetail.body = obj.get("body") != null ? obj.get("body").asString()
				: "";
		// Once "pages_count" is present, "pages" must be present too. pages and links are parallel
		// arrays: index i holds the filename and link_url of the same page, each "" when absent.
		if (obj.get("pages_count") != null) {
			comicDetail.pages_count = obj.get("pages_count").asInt();
			JsonArray pagesJson = obj.get("pages").asArray();
			comicDetail.pages = new String[pagesJson.size()];
			comicDetail.links = new String[pagesJson.size()];
			for (int i = 0; i < pagesJson.size(); i++) {
				JsonObject pageJson = pagesJson.get(i).asObject();

				JsonObject page = pageJson.get("page").asObject();

				String pg = getAsString(page, "filename");
				String link = getAsString(page, "link_url");
				comicDetail.pages[i] = pg;
				comicDetail.links[i] = link;
			}
		}

		return comicDetail;
	}

	public static Comic JsonObject2Comic(JsonObject obj) {
		Comic comic = new Comic();

		// List responses may spell the key "id" or "ID"; "id" wins when both exist, and the value
		// must be a number.
		comic.id = obj.get("id") != null ? obj.get("id").asInt() : obj
				.get("ID").asInt();
		comic.title = getAsString(obj, "title");
		comic.episode = getAsString(obj, "episode");
		comic.price = getAsString(obj, "price");
		comic.cover = getAsString(obj, "cover");
		comic.storeproductid = getAsString(obj, "storeproductid");

		comic.editor = new Editor();
		JsonObject editorJson = obj.get("editor").asObject();
		comic.editor.editor_id = getAsString(editorJson, "editor_id");
		comic.editor.editor_name = getAsString(editorJson, "editor_name");
		comic.editor.editor_url = getAsString(editorJson, "editor_url");

		comic.serie = new Serie();
		JsonObject serieJson = obj.get("serie").asObject();
		comic.serie.serie_id = getAsString(serieJson, "serie_id");
		comic.serie.serie_name = getAsString(serieJson, "serie_name");
		comic.serie.serie_number = getAsString(serieJson, "serie_number");
		comic.serie.serie_url = getAsString(serieJson, "serie_url");

		return comic;
	}

	public static EditorDetail JsonObject2EditorDetail(JsonObject editorJson) {
		EditorDetail detail = new EditorDetail();
		// Here ID is read as a string, so a numeric 42 becomes "42".
		detail.id = getAsString(editorJson, "ID");
		detail.name = getAsString(editorJson, "name");
		detail.cover = getAsString(editorJson, "cover");
		detail.summary = getAsString(editorJson, "summary");

		JsonArray seriesJson = editorJson.get("series").asArray();
		detail.series = new EditorDetailSerie[seriesJson.size()];
		for (int i = 0; i < seriesJson.size(); i++) {
			// Each series element wraps its data in a "serie" object; likewise each comics element
			// below wraps a "comic" object.
			JsonObject serieJson = seriesJson.get(i).asObject().get("serie")
					.asObject();
			EditorDetailSerie serie = new EditorDetailSerie();
			serie.id = getAsString(serieJson, "ID");
			serie.name = getAsString(serieJson, "name");
			serie.cover = getAsString(serieJson, "cover");

			detail.series[i] = serie;
		}
		return detail;
	}

	public static SerieDetail JsonObject2SerieDetail(JsonObject serieJson) {
		SerieDetail detail = new SerieDetail();
		detail.updated = getAsString(serieJson, "updated");
		detail.published = getAsString(serieJson, "published");
		detail.id = getAsString(serieJson, "ID");
		detail.name = getAsString(serieJson, "name");
		detail.cover = getAsString(serieJson, "cover");
		detail.summary = getAsString(serieJson, "summary");
		detail.body = getAsString(serieJson, "body");

		detail.editor = new Editor();
		JsonObject editorJson = serieJson.get("editor").asObject();
		detail.editor.editor_id = getAsString(editorJson, "editor_ID");
		detail.editor.editor_name = getAsString(editorJson, "editor_name");
		detail.editor.editor_url = getAsString(editorJson, "editor_url");
		detail.editor.summary = getAsString(editorJson, "summary");

		JsonArray comicsJson = serieJson.get("comics").asArray();
		detail.comics = new SerieDetailComic[comicsJson.size()];
		for (int i = 0; i < comicsJson.size(); i++) {

			JsonObject comicJson = comicsJson.get(i).asObject().get("comic")
					.asObject();
			SerieDetailComic comic = new SerieDetailComic();
			comic.id = getAsString(comicJson, "ID");
			comic.title = getAsString(comicJson, "title");
			comic.cover = getAsString(comicJson, "cover");
			comic.storeproductid = getAsString(comicJson, "storeproductid");

			detail.comics[i] = comic;
		}
		return detail;
	}

	public static Box JsonObject2Box(JsonObject obj) {

		Box box = new Box();
		// image_url and box_type are required strings; the other three box fields stay unset when
		// their keys are absent.
		box.image_url = obj.get("image_url").asString();
		box.box_type = obj.get("box_type").asString();
		if (obj.get("box_url") != null) {

			box.box_url = obj.get("box_url").asString();
		}
		// box_filter_ID may arrive as a number or a string, and both end up as a string: the
		// number 7 becomes "7".
		if (obj.get("box_filter_ID") != null
				&& obj.get("box_filter_ID").isNumber()) {

			box.box_filter_ID = "" + obj.get("box_filter_ID").asInt();
		} else if (obj.get("box_filter_ID") != null) {
			box.box_filter_ID = obj.get("box_filter_ID").asString();
		}
		if (obj.get("box_filter_type") != null) {

			box.box_filter_type = obj.get("box_filter_type").asString();
		}
		return box;
	}

	public static SearchType JsonObject2SearchType(JsonObject obj) {
		SearchType searchType = new SearchType();

		// The same normalisation applies to id: the number 3 and the string "3" both give "3". The
		// name is required.
		searchType.id = obj.get("id").isNumber() ? "" + obj.get("id").asInt()
				: "" + obj.get("id").asString();
		searchType.name = obj.get("name").asString();
		return searchType;
	}

	private static String getAsString(JsonObject json, String property) {
		return getAsString(json, property, "");
	}

	/**
	 * Returns def when the property is missing or JSON null. A JSON string is returned without
	 * quotes; any other value, such as a number, boolean, object or array, is returned as its JSON
	 * text, so 12.5 gives "12.5" and true gives "true".
	 */
	private static String getAsString(JsonObject json, String property,
			String def) {

		if (json.get(property) != null && !json.get(property).isNull()) {

			if (json.get(property).isString()) {
				def = json.get(property).asString();
			} else {
				def = json.get(property).toString();
			}

		}
		return def;
	}
}
