/*
 * Sends a DM point-registration request signed with a SHA-1 digest and keeps the status, error
 * code and error message from the XML reply. start() builds the URL, the pull parser reports each
 * tag's text through startTag, and onResponse passes any error to the holder.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.Common;

public class APIDMTPointRegister extends APIBasePullParser {

	public interface APIDMTPointRegiterHolder {
	    void endAPIDMTPointRegister(final APIDMTPointRegister api, final Exception error );
	}
	
	/**
	 * These stay as empty strings if the reply has no matching tag.
	 */
	public String mResponseStatus = "";
	public String mErrorCode = "";
	public String mErrorMessage = "";
	
	private APIDMTPointRegiterHolder mHolder;
	public APIDMTPointRegister (APIDMTPointRegiterHolder holder){
		mHolder = holder;
	}
	
	public void start(String dmid , Context context) {
		
		String suid = Common.getSUID(context);
		String cooperationId = LoginStatus.getInstance().getCoid(context);
		
		String url;
		try {
			// The digest covers dmid, SUID, the URL-decoded coid and a fixed suffix, while the URL
			// carries the coid as given. The hex form of the digest is the last URL argument.
			String str = dmid + suid + URLDecoder.decode(cooperationId, StandardCharsets.UTF_8.name()) + "shufoo";
			MessageDigest encripter = MessageDigest.getInstance("SHA-1");
			encripter.update(str.getBytes("UTF-8"));
			byte[] target = encripter.digest();
			url = String.format(Constants.API_DM_REGISTER,dmid,cooperationId,suid,Common.hexToString(target));
			// If any of the caught exceptions occurs, no request is sent and the holder is never
			// called.
			super.doAPI(url);
		} catch (MalformedURLException e) {
		} catch (NoSuchAlgorithmException e1) {
		} catch (UnsupportedEncodingException e2){
		}
	}
	
	@Override
	protected void onResponse(Exception e) {
		mHolder.endAPIDMTPointRegister(this, e);
	}

	@Override
	protected void startTag(String tag, String text) {
		if (tag.equals("responseStatus")) {
			mResponseStatus = text;
		} else if (tag.equals("errorCode")) {
			mErrorCode = text;
		} else if (tag.equals("errorMessage")) {
			mErrorMessage = text;
		}
	}

	@Override
	protected void endTag(String tag) {
	}

	@Override
	protected void startDocument() {
		
	}

}
