/*
 * SAX handler base: doSaxPaser parses an XML string with a namespace-aware parser and sends the
 * element callbacks to this object. characters() adds all text to mStringBuilder, which subclasses
 * clear when they need to.
 */
package jp.pelriza.ecnavixshufoo.api;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAXでXMLを解析するAPIの基底
 * 要素のテキストはmStringBuilderに溜まる(クリアはサブクラスで行う)
 */
public class XmlParserBase extends DefaultHandler {

	/** 要素のテキスト */
	protected StringBuilder mStringBuilder = new StringBuilder();

	/**
	 * XMLを解析する
	 * @param xml XML文字列
	 * @return 成功時はnull、失敗時は発生した例外(xmlがnullの場合を含む)
	 */
	public Exception doSaxPaser(String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// サブクラスはlocalNameで要素を判定する
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
		} catch (Exception e) {
			return e;
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several calls, so pieces are appended, not assigned.
		mStringBuilder.append(ch, start, length);
	}
}
