/*
 * Percent-encodes each CJK ideograph in a URL as its UTF-8 bytes and turns spaces into %20,
 * leaving other characters as they are.
 */
package app.audio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL 工具类
 */
public class UrlUtils {

    /**
     * 将 URL 中的中文字符进行编码，并将空格替换为 %20
     *
     * @param url 目标 URL
     * @return 编码后的 URL
     */
    public static String encodeUrl(String url) {
        try {
            String regex = "[\\u4e00-\\u9fa5]";
            Pattern chinesePattern = Pattern.compile(regex);
            Matcher matcher = chinesePattern.matcher(url);
            // Matches run over the original string while every copy of a character is replaced at
            // once, so a repeated match changes nothing; 中 becomes %E4%B8%AD.
            while (matcher.find()) {
                String target = matcher.group();
                url = url.replaceAll(target, URLEncoder.encode(target, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = url.replace(" ", "%20");
        return url;
    }
}
