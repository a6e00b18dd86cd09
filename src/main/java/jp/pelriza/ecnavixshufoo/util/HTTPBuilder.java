/*
 * Builds the rows of an HTML table as text inside one StringBuilder. There are caption rows,
 * separator rows holding a horizontal rule, and two-cell rows with an icon and a name whose title
 * attribute carries a URI. Each public append method returns this, so calls can be chained.
 * toString then closes the table, body and html elements. The builder never writes the opening
 * html or table tags itself, so the text passed to a constructor must already contain them.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.text.TextUtils;

public class HTTPBuilder {
    /**
     * No closing '>' here, because appendHR may insert a style attribute after it before CLOSE;
     * the attribute constants end in a space so they can be concatenated directly.
     */
    private static final String HR          = "<hr size=\"2\" ";
    private static final String TR          = "<tr ";
    private static final String TD          = "<td ";
    private static final String CAPTION     = "class=\"caption\" colspan=\"2\" ";
    private static final String CENTERING   = "class=\"centering\" ";
    private static final String WEBLINK     = "class=\"weblink\" ";
    private static final String TITLE       = "title=\"";
    private static final String CLOSE       = ">";
    private static final String END_TD      = "</td>";
    private static final String END_TR      = "</tr>";
    private static final String COLSPAN2    = "colspan=\"2\" ";
    private static final String ICON        = "<img class=\"icon\" ";
    private static final String SRC         = "src=\"";
    private static final String FOOTER      = "</table></body></html>";

    private StringBuilder mBuilder;

    /**
     * Keeps the caller's builder rather than copying it, so everything appended here also shows up
     * in the caller's StringBuilder.
     */
    public HTTPBuilder(StringBuilder sb) {
        mBuilder = sb;
    }

    public HTTPBuilder(String str) {
        mBuilder = new StringBuilder(str);
    }
    
    /**
     * HTMLにヘッダタグ（Captionタグ）を追加します。
     * @param header    ヘッダに表示させたい文字列
     * @param color     文字色(#FFFFFF等の６桁の値)
     * @param bgcolor   背景色(#FFFFFF等の６桁の値)
     */
    public HTTPBuilder appendHeader(String header, String color, String bgcolor) {
        // The caption cell spans two columns so that it lines up with the icon and name cells of
        // the URI rows.
        mBuilder
                .append(TR).append(CLOSE)
                    .append(TD)
                        .append(CAPTION);
        // A style attribute is added when either colour is given; customized leaves out whichever
        // of the two is empty.
        if(TextUtils.isEmpty(color) && TextUtils.isEmpty(bgcolor)) {
            mBuilder
                        .append(CLOSE)
                        .append(header)
                    .append(END_TD);
        } else {
            mBuilder
                        .append(customized(color, bgcolor)) 
                        .append(CLOSE)
                        .append(header)
                    .append(END_TD)
                ;
        }
        mBuilder.append(END_TR);
        return this;
    }
    
    /**
     * HTMLにURIタグ（行）を追加します。
     * その時に前に水平線を追加します。
     * @param name      行に表示させる文字列
     * @param iconUrl   アイコンのURL
     * @param uri       行の詳細ステータスバーに表示させるURI
     * @param color     文字色(#FFFFFF等の６桁の値)
     * @param bgcolor   背景色(#FFFFFF等の６桁の値)
     * @param hrColor   水平線の色(#FFFFFF等の６桁の値) 
     */
    public HTTPBuilder appendURI(String name, String iconUrl, String uri, String color, String bgcolor, String hrColor) {
        // Each call adds two rows: the separator row first, then the content row.
        appendHR(hrColor);
        
        appendURIWithoutHR(name, iconUrl, uri, color, bgcolor); 
        return this;
    }
    
    /**
     * HTMLにURIタグ（行）を追加します。
     * 水平線を追加しません。
     * @param name      行に表示させる文字列
     * @param iconUrl   アイコンのURL
     * @param uri       行の詳細ステータスバーに表示させるURI
     * @param color     文字色(#FFFFFF等の６桁の値)
     * @param bgcolor   背景色(#FFFFFF等の６桁の値)
     */
    public HTTPBuilder appendURIWithoutHR(String name, String iconUrl, String uri, String color, String bgcolor) {
        // ステータスバーに表示させるURI部分をタイトルに追加
        if(TextUtils.isEmpty(color) && TextUtils.isEmpty(bgcolor)) {
            // The URI is placed in the row's title attribute, not in a link.
            mBuilder
                .append(TR).append(TITLE)
                    .append(uri)
                .append("\"")
                .append(CLOSE);
        } else {
            mBuilder
                .append(TR).append(TITLE)
                    .append(uri)
                .append("\"")
                .append(customized(color, bgcolor))
                .append(CLOSE);
        }
        
        // アイコン
        mBuilder
            .append(TD).append(CENTERING)
                .append(CLOSE);
        
        // アイコン画像
        appendIcon(iconUrl)
                .append(END_TD);
        
        // 文字
        if(TextUtils.isEmpty(color)) {
            // The name cell gets a style only when a text colour is given; with only bgcolor set,
            // the background goes on the row but not on this cell.
            mBuilder
                .append(TD).append(WEBLINK)
                    .append(CLOSE)
                    .append(name)
                .append(END_TD);
        } else {
            mBuilder 
                .append(TD).append(WEBLINK) 
                    .append(customized(color, bgcolor))
                    .append(CLOSE)
                    .append(name)
                .append(END_TD);
        }
        
        mBuilder.append(END_TR);
        return this;
    }

    /**
     * 水平線タグを追加します。
     * HTML内に<tr><td colspan=\"2\"><hr size=\"2\"></td></tr>が追加されます。
     * hrColorにnull,空文字列を指定すると色指定無しのこの部分が追加されます。
     * @param hrColor   水平線の色(#FFFFFF等の６桁の値) 
     */
    private final StringBuilder appendHR(String hrColor) {
        // The rule sits in a single cell spanning both columns of the table.
        mBuilder.append(TR).append(CLOSE);
        if(TextUtils.isEmpty(hrColor)) {
            mBuilder
               .append(TD).append(COLSPAN2)
                   .append(CLOSE)     
                    .append(HR)
                .append(CLOSE)     
               .append(END_TD);
        } else {
            // customized(hrColor) sets background-color on the hr element, not color.
            mBuilder
               .append(TD).append(COLSPAN2)
                   .append(CLOSE)     
                    .append(HR)
                    .append(customized(hrColor))
                .append(CLOSE)     
               .append(END_TD);
        }
        mBuilder.append(END_TR);
        return mBuilder;
    }
        
    /**
     * HTML用のstyle部分を修正・改定します。  
     * @param color     文字色(#FFFFFF等の６桁の値)
     * @param bgcolor   背景色(#FFFFFF等の６桁の値)
     */
     private final String customized(String color, String bgcolor){
         // A '#' is prepended, so colours are passed without one. Example: ("FF0000", "000000")
         // gives style="color:#FF0000;background-color:#000000" and ("FF0000", "") gives
         // style="color:#FF0000;" with a trailing space in both cases.
         StringBuilder builder = new StringBuilder();
         builder.append("style=\"");         
         if(!TextUtils.isEmpty(color)) {
             builder.append("color:").append("#").append((color)).append(";");
         } 
         if(!TextUtils.isEmpty(bgcolor)) {             
             builder.append("background-color:").append("#").append(bgcolor);
         }
         builder.append("\" ");
         return builder.toString();
     }
     
     /**
      * HTML用のstyleタグを修正・改定します。  
      * @param bgcolor 背景色(#FFFFFF等の６桁の値)
      */
     private final String customized(String bgcolor) {
         // Example: "CCCCCC" gives style="background-color:#CCCCCC;" followed by a space.
         StringBuilder builder = new StringBuilder();
         builder.append("style=\"");
         builder.append("background-color:").append("#").append(bgcolor).append(";");
         builder.append("\" ");
         return builder.toString();
     }
         
     /**
      * アイコン画像を加えます。
      * @param iconUrl アイコンのURL
      * @return 更新されたStringBuilderを返します。
      */
     private final StringBuilder appendIcon(String iconUrl) {
         // Writes only an img start tag with the given src; the caller closes the surrounding
         // cell.
         mBuilder
             .append(ICON)
             .append(SRC)
                 .append(iconUrl)
             .append("\"")
             .append(CLOSE);
         
         return mBuilder;
     }
     
    @Override
    public String toString() {
        // Each call appends the footer to the shared buffer again, so call it once, after all rows
        // have been added.
        mBuilder.append(FOOTER);
        return mBuilder.toString();
    }
}
