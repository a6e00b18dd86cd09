/*
 * Compiles the site host pattern once from Constants.SHUFOO_DOMAIN for shared use.
 */
package jp.pelriza.ecnavixshufoo.constants;

import java.util.regex.Pattern;

public interface ConstantsRoot {
	/** 自サイト(shufoo.netとそのサブドメイン)のホスト */
	Pattern PATTERN_REGX_DOMAIN = Pattern.compile(Constants.SHUFOO_DOMAIN);
}
