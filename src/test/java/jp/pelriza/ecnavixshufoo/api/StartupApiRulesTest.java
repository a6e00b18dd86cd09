package jp.pelriza.ecnavixshufoo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;

import jp.pelriza.ecnavixshufoo.AppTestBase;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;

/** Rules of the start-up jobs' API layer: server time on a load error, XML parsing of bad input. */
public class StartupApiRulesTest extends AppTestBase {

	@Test
	public void serverTimeLoadErrorStillAnswersTheWaitingHolders() throws Exception {
		Constructor<APIServerTime> create = APIServerTime.class.getDeclaredConstructor();
		create.setAccessible(true);
		APIServerTime running = create.newInstance();
		Field instance = APIServerTime.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, running); // a request is under way: the holder waits for it
		Object[] heard = new Object[2];
		APIServerTime.getServerTime((error, time) -> {
			heard[0] = error;
			heard[1] = time;
		});
		IOException offline = new IOException("unreachable");
		running.apiBaseDidLoad("", offline); // as APIBase's worker reports a load error
		running.onResponse(offline, ""); // then on the main thread
		assertSame(offline, heard[0]);
		assertNotNull(heard[1]); // the local time instead
		assertNull(instance.get(null));
	}

	@Test
	public void xmlParsingOfNullAndIllFormedInput() {
		assertNotNull(new XmlParserBase().doSaxPaser(null));

		Chirashi chirashi = new Chirashi();
		chirashi.contentURI_ = "https://flyer.example/c/5001/";
		Exception[] heard = new Exception[1];
		new APILink((error, extra) -> heard[0] = error, chirashi).onResponse(null, "<links><link page=");
		assertNotNull(heard[0]);

		APILink link = new APILink((error, extra) -> heard[0] = error, chirashi);
		link.onResponse(null, "<links><link page=\"1\"><item adress=\"tel:0312345678\" x=\"1\" y=\"2\" w=\"3\" h=\"4\"/>"
				+ "<item adress=\"ftp://x\"/></link></links>");
		assertNull(heard[0]);
		assertEquals(1, link.getPageList(1).size());
		assertEquals("tel:0312345678", link.getPageList(1).get(0).get("adress"));
	}
}
