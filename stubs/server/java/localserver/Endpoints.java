/*
 * Stand-in for the app's servers: LocalServer's answers, one method per endpoint, each in the shape the app's parser
 * for it reads (the parser is the spec), worked out from the request and the data set (stubs/server/data). Days in
 * the data ("startDays", "endDays") count from today: a window runs from 00:00:00 of its start day to 23:59:59 of
 * its end day.
 */
package localserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Endpoints {

	/** Tile file under a flyer: {page}_{scale}00_{n}.jpg, page from 0. */
	private static final Pattern TILE = Pattern.compile("index/img/(\\d+)_(\\d+)00_(\\d+)\\.jpg");

	/** Constants field name -> path of its URL. */
	private final Map<String, String> mPaths;

	Endpoints(Map<String, String> paths) {
		mPaths = paths;
	}

	MockResponse answer(String path, Map<String, String> f, RecordedRequest request) {
		try {
			if (path.equals(mPaths.get("URL_NOTICE_DATE"))) {
				return text(200, "text/plain", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			} else if (path.equals(mPaths.get("SERVER_LOG")) || path.equals(mPaths.get("SERVER_ACCESS_LOG"))) {
				return image("gif", 1, 1, Color.WHITE);
			} else if (path.equals(mPaths.get("SERVER_PUSH"))) {
				return push(f);
			} else if (path.equals(mPaths.get("SERVER_APP_INFO"))) {
				return versions();
			} else if (path.equals(mPaths.get("SERVER_POINT_BALANCE"))) {
				return pointBalance(f, request);
			} else if (path.equals(mPaths.get("SERVER_POINT_REGISTER"))) {
				return pointRegister(f, request);
			} else if (path.equals(mPaths.get("URL_OSHIRASE_LIST"))) {
				return information();
			} else if (path.equals(mPaths.get("DELIVERY_CHIRASHI_URL"))) {
				return delivery(f);
			} else if (path.equals(mPaths.get("SERVER_SHOPINFO"))) {
				return shop(f);
			} else if (path.equals(mPaths.get("GEOCODE"))) {
				return geocode(f);
			} else if (path.equals(mPaths.get("SERVER_DM_LIST"))) {
				return dmList(f);
			} else if (path.equals(mPaths.get("SERVER_DM_REGISTER"))) {
				return dmPoint(f);
			} else if (path.equals(mPaths.get("API_CHIRASHI_LIST"))) {
				return chirashiList(f);
			} else if (path.endsWith(mPaths.get("URL_BOTTOM_BANNER").substring(mPaths.get("URL_BOTTOM_BANNER").lastIndexOf('/')))) {
				// APIBottomBanner's own URL differs from URL_BOTTOM_BANNER in its directory: the file name is compared
				return json(200, new JSONObject().put("data", new JSONObject(LocalServer.data("banner.json"))));
			}
			return file(path);
		} catch (Exception e) {
			return text(500, "text/plain", e.toString());
		}
	}

	// ---- push registration (RegistrationUtil, logic/*DeliveryLogic, MyAreaActivity, Common) ----

	private MockResponse push(Map<String, String> f) {
		String token = f.get("devicetoken");
		if (token == null || token.isEmpty()) {
			return text(400, "text/plain", "devicetoken required");
		}
		LocalServer.state().put("push " + token, new LinkedHashMap<String, String>(f));
		return text(200, "text/plain", "OK");
	}

	// ---- update info (APIShufooUpdate) ----

	private MockResponse versions() throws Exception {
		JSONArray in = new JSONArray(LocalServer.data("versions.json"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			out.put(dated(in.getJSONObject(i), "updateStartDate", null));
		}
		return json(200, new JSONObject().put("data", out));
	}

	// ---- points (APIPointBalance, APIPointRegister via Common.sendPostRequestForPoint) ----

	private MockResponse pointBalance(Map<String, String> f, RecordedRequest request) throws Exception {
		JSONObject user = signedUser(f, request);
		if (user == null) {
			return error(401, "ログイン情報を確認できません");
		}
		return json(200, new JSONObject().put("pointTotalValue", points(user, 0)));
	}

	private MockResponse pointRegister(Map<String, String> f, RecordedRequest request) throws Exception {
		JSONObject user = signedUser(f, request);
		if (user == null) {
			return error(401, "ログイン情報を確認できません");
		}
		// slots as the app counts them: 06:00-19:59 is that day's 06 slot, the rest the 20 slot from 20:00
		Calendar slot = Calendar.getInstance();
		int hour = slot.get(Calendar.HOUR_OF_DAY);
		if (hour < 6) {
			slot.add(Calendar.DAY_OF_MONTH, -1);
		}
		String key = "pointslot " + user.getString("userId") + " " + new SimpleDateFormat("yyyy/MM/dd").format(slot.getTime())
				+ (hour >= 6 && hour < 20 ? " 06" : " 20");
		Map<String, Object> state = LocalServer.state();
		if (state.containsKey(key)) {
			return error(409, "この時間帯のポイントは付与済みです");
		}
		state.put(key, Boolean.TRUE);
		return json(200, new JSONObject().put("addedPoint", 1).put("pointTotalValue", points(user, 1)));
	}

	/**
	 * The user whose session header and signature (JWT {"alg":"HS256"} over the claims, HMAC-SHA256 with the user's
	 * key) match the posted user_id, or null.
	 */
	private JSONObject signedUser(Map<String, String> f, RecordedRequest request) throws Exception {
		JSONObject user = find(new JSONArray(LocalServer.data("users.json")), "userId", f.get("user_id"));
		String session = request.getHeader("X-ECNSH-Session");
		String[] jwt = String.valueOf(request.getHeader("X-ECNSH-Signature")).split("\\.");
		if (user == null || !user.getString("sessionId").equals(session) || jwt.length != 3) {
			return null;
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(user.getString("key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String signature = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8)));
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
		if (!signature.equals(jwt[2]) || !user.getString("userId").equals(claims.optString("user_id"))
				|| !session.equals(claims.optString("session"))) {
			return null;
		}
		return user;
	}

	/** The user's balance after adding some points. */
	private int points(JSONObject user, int add) throws Exception {
		String key = "points " + user.getString("userId");
		Map<String, Object> state = LocalServer.state();
		int points = (state.containsKey(key) ? (Integer) state.get(key) : user.getInt("points")) + add;
		state.put(key, points);
		return points;
	}

	// ---- announcements (APIOshiraseList) ----

	private MockResponse information() throws Exception {
		JSONArray in = new JSONArray(LocalServer.data("information.json"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			out.put(dated(in.getJSONObject(i), "startTime", "endTime"));
		}
		return json(200, new JSONObject().put("data", out));
	}

	// ---- flyers near a place (APIChirashiPostJSON) ----

	private MockResponse delivery(Map<String, String> f) throws Exception {
		double lat = Double.parseDouble(f.get("lat"));
		double lng = Double.parseDouble(f.get("lng"));
		int page = f.containsKey("pageNumber") ? Integer.parseInt(f.get("pageNumber")) : 1;
		int size = f.containsKey("pageSize") ? Integer.parseInt(f.get("pageSize")) : 20;

		// the area is the nearest address within 3 km; none means no service there
		JSONObject area = null;
		JSONArray addresses = new JSONArray(LocalServer.data("addresses.json"));
		for (int i = 0; i < addresses.length(); i++) {
			JSONObject a = addresses.getJSONObject(i);
			if (km(a, lat, lng) <= 3 && (area == null || km(a, lat, lng) < km(area, lat, lng))) {
				area = a;
			}
		}

		// flyers not ended (up to those starting tomorrow) with shops within 5 km, higher priority first
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONObject flyers = new JSONObject(LocalServer.data("flyers.json"));
		JSONArray contents = flyers.getJSONArray("contents");
		for (int i = 0; area != null && i < contents.length(); i++) {
			JSONObject content = contents.getJSONObject(i);
			if (!end(content).after(new Date()) || !start(content).before(day(2).getTime())) {
				continue;
			}
			JSONArray shops = new JSONArray();
			for (JSONObject chirashi : chirashisOf(flyers, "contentId", content.getString("contentId"))) {
				JSONObject shop = shop(chirashi.getString("shopId"));
				if (km(shop, lat, lng) <= 5) {
					shops.put(new JSONObject()
							.put("chirashiId", chirashi.getString("chirashiId"))
							.put("chirashiURL", content.getString("contentURI"))
							.put("id", shop.getString("shopId"))
							.put("name", shop.getString("shopName"))
							.put("categoryId", shop.getString("categoryId"))
							.put("newShop", shop.getBoolean("newShop"))
							.put("lat", shop.getDouble("lat"))
							.put("lng", shop.getDouble("lng"))
							.put("coupon", shop.getString("coupon"))
							.put("minichira", shop.getString("minichira")));
				}
			}
			if (shops.length() > 0) {
				String startDay = new SimpleDateFormat("yyyy/MM/dd").format(start(content));
				found.add(new JSONObject()
						.put("contentId", content.getString("contentId"))
						.put("title", content.getString("title"))
						.put("publishStartTime", format(start(content)))
						.put("publishEndTime", format(end(content)))
						.put("publishDisplayTime", displayTime(content))
						.put("timeShowPermit", content.getBoolean("timeShowPermit"))
						.put("contentURI", content.getString("contentURI"))
						.put("ticker", ticker(content))
						.put("blockTicker", startDay.equals(new SimpleDateFormat("yyyy/MM/dd").format(day(0).getTime())) ? "today"
								: startDay.equals(new SimpleDateFormat("yyyy/MM/dd").format(day(1).getTime())) ? "tomorrow" : "")
						.put("priority", content.getInt("priority"))
						.put("shops", new JSONObject().put("shop", shops)));
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("priority") - a.optInt("priority");
			}
		});

		List<JSONObject> slice = found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()));
		JSONObject data = new JSONObject().put("info", new JSONObject()
				.put("available", found.size())
				.put("returned", slice.size())
				.put("pageNumber", page)
				.put("address", area == null ? "" : area.getString("address"))
				.put("zipcode", area == null ? "999-9999" : area.getString("zipCode"))
				.put("date", format(new Date())));
		if (!slice.isEmpty()) {
			data.put("chirashiContents", new JSONObject().put("chirashiContent", new JSONArray(slice)));
		}
		return json(200, new JSONObject().put("data", data));
	}

	// ---- shop detail (APIShop) ----

	private MockResponse shop(Map<String, String> f) throws Exception {
		JSONObject shop = shop(f.get("shopId"));
		if (shop == null) {
			return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shopDetail/>\n");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shopDetail>\n<shop>\n");
		element(xml, "shopId", shop.getString("shopId"));
		element(xml, "shopName", shop.getString("shopName"));
		element(xml, "categoryId", shop.getString("categoryId"));
		element(xml, "zipCode", shop.getString("zipCode"));
		element(xml, "address", shop.getString("address"));
		// the shop's flyers published now
		JSONObject flyers = new JSONObject(LocalServer.data("flyers.json"));
		Date now = new Date();
		for (JSONObject chirashi : chirashisOf(flyers, "shopId", shop.getString("shopId"))) {
			JSONObject content = content(flyers, chirashi.getString("contentId"));
			if (start(content).after(now) || end(content).before(now)) {
				continue;
			}
			xml.append("<chirashi>\n");
			element(xml, "chirashiId", chirashi.getString("chirashiId"));
			element(xml, "contentId", content.getString("contentId"));
			element(xml, "title", content.getString("title"));
			element(xml, "publishStartTime", format(start(content)));
			element(xml, "publishEndTime", format(end(content)));
			element(xml, "publishDisplayTime", displayTime(content));
			element(xml, "timeShowPermit", String.valueOf(content.getBoolean("timeShowPermit")));
			element(xml, "thumb", content.getString("contentURI") + "index/img/thumb/thumb_l.jpg");
			element(xml, "contentURI", content.getString("contentURI"));
			element(xml, "ticker", ticker(content));
			element(xml, "newShop", String.valueOf(shop.getBoolean("newShop")));
			element(xml, "coupon", shop.getString("coupon"));
			element(xml, "minichira", shop.getString("minichira"));
			xml.append("</chirashi>\n");
		}
		xml.append("</shop>\n</shopDetail>\n");
		return text(200, "text/xml", xml.toString());
	}

	// ---- geocoding (APIGetAddress) ----

	private MockResponse geocode(Map<String, String> f) throws Exception {
		String query = String.valueOf(f.get("address")).replaceAll("\\s", "");
		JSONArray addresses = new JSONArray(LocalServer.data("addresses.json"));
		StringBuilder results = new StringBuilder();
		// Matching is a plain substring of a stored address, or an equal zip code with hyphens
		// dropped. Each result carries only formatted_address, one short_name and the location,
		// whereas the Google Geocoding API's XML also gives long_name, types, location_type and a
		// viewport.
		for (int i = 0; i < addresses.length() && query.length() > 0; i++) {
			JSONObject a = addresses.getJSONObject(i);
			if (a.getString("address").contains(query) || a.getString("zipCode").replace("-", "").equals(query.replace("-", ""))) {
				results.append("<result>\n");
				element(results, "formatted_address", "日本、〒" + a.getString("zipCode") + " " + a.getString("address"));
				results.append("<address_component>\n");
				element(results, "short_name", a.getString("shortName"));
				results.append("</address_component>\n<geometry>\n<location>\n");
				element(results, "lat", String.valueOf(a.getDouble("lat")));
				element(results, "lng", String.valueOf(a.getDouble("lng")));
				results.append("</location>\n</geometry>\n</result>\n");
			}
		}
		return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n<status>"
				+ (results.length() > 0 ? "OK" : "ZERO_RESULTS") + "</status>\n" + results + "</GeocodeResponse>\n");
	}

	// ---- DM list and DM point (APIDMList, APIDMTPointRegister) ----

	private MockResponse dmList(Map<String, String> f) throws Exception {
		int page = Integer.parseInt(f.get("pageNumber"));
		int size = Integer.parseInt(f.get("pageSize"));
		// DMs already started, newest first (ended ones too: the app refuses those itself)
		JSONArray all = new JSONArray(LocalServer.data("dms.json"));
		List<JSONObject> started = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			if (!start(all.getJSONObject(i)).after(new Date())) {
				started.add(all.getJSONObject(i));
			}
		}
		Collections.sort(started, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("startDays") - a.optInt("startDays");
			}
		});
		JSONArray dms = new JSONArray();
		for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, started.size()); i++) {
			dms.put(dated(started.get(i), "startDate", "endDate").put("thumb", started.get(i).getString("contentURI") + "thumb.jpg"));
		}
		JSONObject data = new JSONObject().put("info", new JSONObject().put("available", started.size()).put("returned", dms.length()));
		if (dms.length() > 0) {
			data.put("dms", new JSONObject().put("dm", dms));
		}
		return json(200, new JSONObject().put("data", data));
	}

	private MockResponse dmPoint(Map<String, String> f) throws Exception {
		String dmId = f.get("dmId");
		String coid = f.get("cooperationId");
		JSONObject user = find(new JSONArray(LocalServer.data("users.json")), "userId", coid);
		if (user == null) {
			return dmResult("3", "ログインしていません");
		}
		// sec is SHA-1 (hex) of dmId + suid + cooperationId + "shufoo", as APIDMTPointRegister makes it
		byte[] digest = MessageDigest.getInstance("SHA-1")
				.digest((dmId + f.get("suid") + coid + "shufoo").getBytes(StandardCharsets.UTF_8));
		StringBuilder sec = new StringBuilder();
		for (byte b : digest) {
			sec.append(String.format("%02x", b & 0xff));
		}
		if (!sec.toString().equals(f.get("sec"))) {
			return dmResult("2", "不正なリクエストです");
		}
		JSONObject dm = find(new JSONArray(LocalServer.data("dms.json")), "dmId", dmId);
		Date now = new Date();
		if (dm == null || start(dm).after(now) || end(dm).before(now)) {
			return dmResult("4", "ポイント付与の対象外です");
		}
		String key = "dmpoint " + dmId + " " + coid;
		if (LocalServer.state().containsKey(key)) {
			return dmResult("1", "ポイントは付与済みです");
		}
		LocalServer.state().put(key, Boolean.TRUE);
		points(user, dm.getInt("pointValue"));
		return dmResult(null, null);
	}

	/** The answer has one element a line; the app joins the lines, so nested start tags meet with no text between. */
	private static MockResponse dmResult(String errorCode, String errorMessage) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>\n");
		element(xml, "responseStatus", errorCode == null ? "OK" : "NG");
		if (errorCode != null) {
			element(xml, "errorCode", errorCode);
			element(xml, "errorMessage", errorMessage);
		}
		return text(200, "text/xml", xml.append("</result>\n").toString());
	}

	// ---- flyers by id (APIChirashiList) ----

	private MockResponse chirashiList(Map<String, String> f) throws Exception {
		JSONObject flyers = new JSONObject(LocalServer.data("flyers.json"));
		JSONArray valid = new JSONArray();
		JSONArray invalid = new JSONArray();
		for (String id : String.valueOf(f.get("chirashiId")).split(",")) {
			List<JSONObject> chirashi = chirashisOf(flyers, "chirashiId", id);
			JSONObject content = chirashi.isEmpty() ? null : content(flyers, chirashi.get(0).getString("contentId"));
			if (content == null || end(content).before(new Date())) {
				invalid.put(id);
				continue;
			}
			JSONObject shop = shop(chirashi.get(0).getString("shopId"));
			valid.put(new JSONObject()
					.put("chirashiId", id)
					.put("contentId", content.getString("contentId"))
					.put("title", content.getString("title"))
					.put("publishStartTime", format(start(content)))
					.put("publishEndTime", format(end(content)))
					.put("publishDisplayTime", displayTime(content))
					.put("timeShowPermit", content.getBoolean("timeShowPermit"))
					.put("thumb", content.getString("contentURI") + "index/img/thumb/thumb_l.jpg")
					.put("contentURI", content.getString("contentURI"))
					.put("ticker", ticker(content))
					.put("shopId", shop.getString("shopId"))
					.put("shopName", shop.getString("shopName"))
					.put("categoryId", shop.getString("categoryId"))
					.put("newShop", shop.getBoolean("newShop"))
					.put("minichira", Integer.parseInt(shop.getString("minichira"))));
		}
		JSONObject data = new JSONObject().put("chirashis", new JSONObject().put("chirashi", valid));
		if (invalid.length() > 0) {
			data.put("invalidIds", new JSONObject().put("chirashiId", invalid));
		}
		return json(200, new JSONObject().put("data", data));
	}

	// ---- flyer files (APIContents, APILink, viewer tiles, thumbnails) and DM thumbnails ----

	private MockResponse file(String path) throws Exception {
		JSONArray contents = new JSONObject(LocalServer.data("flyers.json")).getJSONArray("contents");
		for (int i = 0; i < contents.length(); i++) {
			JSONObject content = contents.getJSONObject(i);
			String base = new URL(content.getString("contentURI")).getPath();
			if (path.startsWith(base)) {
				return contentFile(content, path.substring(base.length()));
			}
		}
		JSONArray dms = new JSONArray(LocalServer.data("dms.json"));
		for (int i = 0; i < dms.length(); i++) {
			if (path.equals(new URL(dms.getJSONObject(i).getString("contentURI")).getPath() + "thumb.jpg")) {
				return image("jpg", 160, 120, color(dms.getJSONObject(i).getString("dmId"), 0));
			}
		}
		return text(404, "text/plain", "not found");
	}

	private MockResponse contentFile(JSONObject c, String file) throws Exception {
		String id = c.getString("contentId");
		int bookW = c.getInt("bookW");
		int bookH = c.getInt("bookH");
		if (file.equals("index/contents.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book>\n");
			element(xml, "imgPrefix", "index/img");
			element(xml, "opSpread", c.getString("opSpread"));
			element(xml, "totalPages", String.valueOf(c.getInt("totalPages")));
			element(xml, "scaleSize", c.getString("scaleSize"));
			element(xml, "bookW", String.valueOf(bookW));
			element(xml, "bookH", String.valueOf(bookH));
			element(xml, "sliceW", String.valueOf(c.getInt("sliceW")));
			element(xml, "sliceH", String.valueOf(c.getInt("sliceH")));
			element(xml, "pageStyle", String.valueOf(c.getInt("pageStyle")));
			xml.append("<link color=\"0xFF0000\" style=\"6\">").append(c.getJSONArray("links").length() > 0 ? 1 : 0).append("</link>\n");
			return text(200, "text/xml", xml.append("<contents/>\n</book>\n").toString());
		} else if (file.equals("index/link.xml")) {
			// one link element per page (from 0) with items; values go out unescaped: APILink escapes '&' itself
			JSONArray links = c.getJSONArray("links");
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<links>\n");
			for (int page = 0; page < c.getInt("totalPages"); page++) {
				xml.append("<link page=\"").append(page).append("\">\n");
				for (int i = 0; i < links.length(); i++) {
					JSONObject l = links.getJSONObject(i);
					if (l.getInt("page") == page) {
						xml.append("<item adress=\"").append(l.getString("adress")).append("\" x=\"").append(l.getInt("x"))
								.append("\" y=\"").append(l.getInt("y")).append("\" w=\"").append(l.getInt("w"))
								.append("\" h=\"").append(l.getInt("h")).append("\"/>\n");
					}
				}
				xml.append("</link>\n");
			}
			return text(200, "text/xml", xml.append("</links>\n").toString());
		} else if (file.equals("index/img/thumb/thumb_sp.jpg")) {
			return image("jpg", bookW / 4, bookH / 4, color(id, 0));
		} else if (file.equals("index/img/thumb/thumb_l.jpg")) {
			return image("jpg", bookW / 2, bookH / 2, color(id, 0));
		}
		Matcher tile = TILE.matcher(file);
		if (tile.matches()) {
			// the slice size the viewer computes (APIContents.horizontalTiles/verticalTiles/endSliceSize)
			int page = Integer.parseInt(tile.group(1));
			int scale = Integer.parseInt(tile.group(2));
			int n = Integer.parseInt(tile.group(3));
			int sliceW = c.getInt("sliceW");
			int sliceH = c.getInt("sliceH");
			int across = (int) Math.ceil((float) bookW / ((float) sliceW / (float) scale));
			int down = (int) Math.ceil((float) bookH / ((float) sliceH / (float) scale));
			if (page < c.getInt("totalPages") && Integer.bitCount(scale) == 1
					&& scale < (1 << c.getString("scaleSize").split(",").length) && n < across * down) {
				float endW = ((float) bookW * (float) scale) % (float) sliceW;
				float endH = ((float) bookH * (float) scale) % (float) sliceH;
				int w = n % across == across - 1 && endW != 0f ? (int) endW : sliceW;
				int h = n / across == down - 1 && endH != 0f ? (int) endH : sliceH;
				return image("jpg", w, h, color(id, page));
			}
		}
		return text(404, "text/plain", "not found");
	}

	// ---- data ----

	private static JSONObject shop(String shopId) throws Exception {
		return find(new JSONArray(LocalServer.data("shops.json")), "shopId", shopId);
	}

	private static JSONObject content(JSONObject flyers, String contentId) throws Exception {
		return find(flyers.getJSONArray("contents"), "contentId", contentId);
	}

	private static List<JSONObject> chirashisOf(JSONObject flyers, String key, String value) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray chirashis = flyers.getJSONArray("chirashis");
		for (int i = 0; i < chirashis.length(); i++) {
			if (chirashis.getJSONObject(i).getString(key).equals(value)) {
				list.add(chirashis.getJSONObject(i));
			}
		}
		return list;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	/** Distance in km from a data entry's lat/lng. */
	private static double km(JSONObject o, double lat, double lng) throws Exception {
		double dLat = Math.toRadians(o.getDouble("lat") - lat);
		double dLng = Math.toRadians(o.getDouble("lng") - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(o.getDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	// ---- time ----

	/** 00:00:00 of today plus some days. */
	private static Calendar day(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	private static Date start(JSONObject o) throws Exception {
		return day(o.getInt("startDays")).getTime();
	}

	private static Date end(JSONObject o) throws Exception {
		Calendar c = day(o.getInt("endDays"));
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		return c.getTime();
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
	}

	/** A copy with startDays / endDays replaced by dates under the names the app reads. */
	private static JSONObject dated(JSONObject o, String startName, String endName) throws Exception {
		JSONObject copy = new JSONObject(o.toString());
		copy.remove("startDays");
		copy.remove("endDays");
		copy.put(startName, format(start(o)));
		if (endName != null) {
			copy.put(endName, format(end(o)));
		}
		return copy;
	}

	private static String displayTime(JSONObject content) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("M/d(E)", Locale.JAPAN);
		return f.format(start(content)) + "～" + f.format(end(content));
	}

	/** todayLimit: starts and ends today; todayEnd: ends today; new: starts today. */
	private static String ticker(JSONObject content) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		String today = f.format(new Date());
		boolean startsToday = today.equals(f.format(start(content)));
		boolean endsToday = today.equals(f.format(end(content)));
		return startsToday && endsToday ? "todayLimit" : endsToday ? "todayEnd" : startsToday ? "new" : "";
	}

	// ---- responses ----

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append(">\n");
	}

	private static MockResponse text(int code, String contentType, String body) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", contentType + "; charset=UTF-8").setBody(body);
	}

	private static MockResponse json(int code, JSONObject json) {
		return text(code, "application/json", json.toString());
	}

	private static MockResponse error(int code, String message) throws Exception {
		return json(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	/** A plain solid image of the given size, made on request. */
	private static MockResponse image(String format, int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return new MockResponse().setHeader("Content-Type", "image/" + (format.equals("jpg") ? "jpeg" : format))
				.setBody(new Buffer().write(out.toByteArray()));
	}

	/** A light colour per flyer and page. */
	private static Color color(String id, int page) {
		return Color.getHSBColor(((id.hashCode() & 0xffff) * 0.618f + page * 0.15f) % 1f, 0.3f, 0.95f);
	}
}
