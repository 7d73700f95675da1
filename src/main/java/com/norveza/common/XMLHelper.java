/*
 * Fetches XML over HTTP GET or POST, or reads it from a local file or a given stream, and feeds it
 * to a caller-supplied SAX DefaultHandler; results reach the caller only through that handler's
 * state. Both network paths make up to three attempts: each attempt picks a URL (a backup URL, or
 * the primary URL with its host swapped by getUrlStr), downloads and buffers the whole body,
 * checks it with Utils.xmlFormat, then parses it. The same handler is reused across attempts, so a
 * parse that fails part-way leaves its partial state in the handler when the next attempt starts.
 * getUrlStr reads host overrides from the "config" preferences and, on attempt 0, also stores them
 * into the static Config.STANDBY_SERVER fields.
 */
package com.norveza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import cn.zalratec.main.R;

import com.norveza.app.BookContentNetCdnHandler;
import com.norveza.app.BookContentNetHandler;
import com.norveza.base.ActivityBase;
import com.norveza.controller.BookContent;
import com.norveza.exception.ErrSAXException;
import com.norveza.refactoring.http.HttpManager;
import com.norveza.refactoring.http.UrlManager;
import com.norveza.tool.Utils;
import com.sq.sdk.log.Log4an;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHelper {

    /**
     * Reads the whole stream into memory, logs it, then parses the buffered copy; buffering is
     * what allows both, since the stream itself can only be consumed once.
     */
    public static void doISParse(DefaultHandler defaultHandler,
            InputStream is) {

        XMLReader reader = null;
        SAXParserFactory factory = null;
        SAXParser parser = null;


        try {
            byte[] b = Util.getBytes(is);
            Log4an.v("dev.XMLHelper", "is_xml:" + new String(b));
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();
            reader = parser.getXMLReader();
            reader.setContentHandler(defaultHandler);
            if (is != null) {
                reader.parse(new InputSource(new ByteArrayInputStream(b)));
            }

        } catch (Exception e) {

            // Any failure, including a parse error, is only printed, so the caller gets no signal
            // and must judge success from the handler's state.
            e.printStackTrace();
        }


    }

    //get

    public static void doParse(Context context, DefaultHandler defaultHandler,
            String url) throws IOException, SAXException {

        // Plain GET with no backup URLs; the empty array makes every attempt derive its URL from
        // url through getUrlStr.
        doParse(context, defaultHandler, url, new String[0]);
    }

    /**
     * Returns normally only after a body was read, passed Utils.xmlFormat and parsed; otherwise it
     * throws once the third attempt has failed.
     */
    public static void doParse(Context context, DefaultHandler defaultHandler,
            String url, String[] backupUrl) throws IOException, SAXException {
        // local files are parsed directly
        if (isEPUB(defaultHandler, url)) {
            return;
        }

        String get_url = null;
        // Exactly three attempts (i = 0, 1, 2); the catch clauses below rethrow only when i >= 2,
        // so earlier failures just move on to the next attempt.
        for (int i = 0; i < 3; i++) {
            String get_xml = null;
            DefaultHttpClient httpClient = null;
            try {
                // Example: with backupUrl = {A}, attempt 0 uses A as given, while attempts 1 and 2
                // use getUrlStr(A, 1) and getUrlStr(A, 2); with an empty array the three attempts
                // use getUrlStr(url, 0..2).
                if (backupUrl != null && backupUrl.length > i) {
                    get_url = backupUrl[i];
                } else if (backupUrl != null && backupUrl.length > 0) {
                    String defaultVal = backupUrl[backupUrl.length - 1];
                    get_url = getUrlStr(defaultVal, i, context);
                } else {
                    get_url = getUrlStr(url, i, context);
                }

                Log4an.i("dev.XMLHelper:", "get__url:" + get_url);

                // A fresh parser is built on every attempt, but it is wired to the same handler
                // each time.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(defaultHandler);

                HttpGet httpGet = HttpManager
                        .getHttpGetFromUrlStr(get_url,
                                context.getApplicationContext());

                // A new client per attempt; the finally block shuts down its connection manager
                // whatever the outcome.
                httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);

                int code = response.getStatusLine().getStatusCode();

                // Any status of 300 or above, redirects included, counts as a failed attempt; only
                // 4xx and 5xx codes are recorded through NetErrorHandle before moving on.
                if (code >= 300) {

                    if (code >= 400 && code < 600) {
                        NetErrorHandle.saveNetErrorInfo(context,
                                String.valueOf(code), get_url, "");
                    }
                    Log4an.e("dev.XMLHelper:", "get获取数据失败，返回类型：" + code);
                    continue;
                }
                InputStream is;
                HttpEntity entity = response.getEntity();
                Header contentEncoding = entity.getContentEncoding();
                // Only the Content-Encoding header decides whether to gunzip; a value merely
                // containing "gzip" is enough.
                if (null != contentEncoding
                        && contentEncoding.getValue().contains("gzip")) {
                    is = new GZIPInputStream(entity.getContent());
                    Log4an.d("dev.XMLHelper:", "get isgzip:");
                } else {
                    is = entity.getContent();
                    Log4an.d("dev.XMLHelper:", "get notgzip:");
                }

                if (is == null) {
                    Log4an.e("dev.XMLHelper:", "get xml err 1");
                    continue;
                }

                SharedPreferences prefer = context.getApplicationContext()
                        .getSharedPreferences("neterror", Context.MODE_PRIVATE);
                // Buffering the body lets it be logged, validated, stored for error reports and
                // then parsed from memory.
                byte[] b = Util.getBytes(is);

                if (b == null) {
                    Log4an.e("dev.XMLHelper:", "get xml err 2");
                } else {
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    get_xml = new String(b, "UTF-8");
                    Log4an.v("dev.XMLHelper:", "get_xml:" + get_xml);
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                    // A body that fails the XML format check is thrown as ErrSAXException with
                    // code "606", carrying the URL and raw text; it is caught below and rethrown
                    // only on the last attempt.
                    if (!Utils.xmlFormat(get_xml)) {
                        ErrSAXException e1 = new ErrSAXException();
                        e1.setErrUrl(get_url);
                        e1.setContent(get_xml);
                        e1.setCode("606");
                        throw e1;
                    }

                    is = new ByteArrayInputStream(b);
                    // Parsing goes through an InputStreamReader so the SAX parser sees UTF-8
                    // characters instead of guessing the encoding from the bytes.
                    reader.parse(new InputSource(new InputStreamReader(is,
                            "UTF-8")));
                }

                // remember the last chapter content response for error reports
                if (defaultHandler instanceof BookContentNetHandler
                        || defaultHandler instanceof BookContentNetCdnHandler) {
                    // For chapter-content handlers, the raw XML and its URL are written to the
                    // "neterror" preferences after a parse that did not throw; when b was null,
                    // get_xml is still null at this point.
                    SharedPreferences.Editor editor = prefer.edit();
                    editor.putString("contentxmlerr", get_xml);
                    editor.putString("contenturlerr", get_url);
                    editor.commit();
                }
                try {
                    is.close();
                } catch (Exception e) {
                }

                // A null body falls through here and the loop tries the next URL.
                if (b != null) {
                    return;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {

                e.printStackTrace();
            } catch (ParserConfigurationException e) {

                e.printStackTrace();
            } catch (ErrSAXException e) {

                Log4an.e("app_error_dev", "非xml格式解析异常");
                // On the third attempt the format error reaches the caller with the code and
                // content set above.
                if (i >= 2) {

                    throw e;
                }

            } catch (SAXException e) {

                Log4an.e("app_error_dev", "xml格式错误解析异常");
                // A parse error on the last attempt is rethrown as ErrSAXException with the URL
                // and the body text (no code set), so callers see one exception type for bad
                // content.
                if (i >= 2) {
                    ErrSAXException ex = new ErrSAXException();
                    ex.setErrUrl(get_url);
                    ex.setContent(get_xml);
                    throw ex;
                }

            } catch (IOException e) {
                // Every I/O failure is logged with the exception class name as its error code
                // before deciding whether to retry.
                NetErrorHandle.saveNetErrorInfo(context, e.getClass().getSimpleName(),
                        get_url, e.getMessage());
                e.printStackTrace();
                Log4an.e("error", "conection fail:" + e);
                // Only on the final attempt and only for a primary URL on one of the three listed
                // hosts: if a network is active, the failure is blamed on the server and shown to
                // the user when context is an ActivityBase.
                if (context != null && i == 2 && url != null && (url.startsWith("http://api.bookhost.example")
                        || url.startsWith("http://api2.bookhost.example") || url.startsWith("http://account.bookhost.example"))) {
                    ConnectivityManager connectMgr = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean hasNetwork = connectMgr != null
                            && connectMgr.getActiveNetworkInfo() != null
                            && connectMgr.getActiveNetworkInfo().isAvailable();// 如果网络已连接
                    if (hasNetwork && context instanceof ActivityBase) {
                        ActivityBase activity = (ActivityBase) context;
                        activity.showMsg(context.getResources().getString(
                                R.string.server_error));
                    }
                }
                if (i >= 2) {
                    throw e;
                }
                Log4an.e("app_error_dev", "io异常");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the continue statements and rethrows, so no
                // connection pool outlives its attempt.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        // Reached when all three attempts failed through paths that do not rethrow, such as bad
        // status codes, a null body or errors swallowed by the generic catch; get_url is the URL
        // of the last attempt.
        throw new IOException("get failed: " + get_url);
    }

    //post

    public static void doParse(Context context, DefaultHandler defaultHandler,
            String url, List<BasicNameValuePair> nameValuePairs) throws IOException, SAXException {

        // POST that throws on failure and has no backup URLs.
        doParse(context, defaultHandler, url, nameValuePairs, true);
    }

    public static void doParse(Context context, DefaultHandler defaultHandler,
            String url, List<BasicNameValuePair> nameValuePairs, boolean needException)
            throws IOException, SAXException {

        // POST with a chosen failure mode and no backup URLs, so every URL comes from
        // getUrlStr(url, i).
        doParse(context, defaultHandler, url, nameValuePairs, needException, new String[0]);
    }

    public static void doParse(Context context, DefaultHandler defaultHandler,
            String url, List<BasicNameValuePair> nameValuePairs, String[] backupUrl)
            throws IOException, SAXException {

        // POST with backup URLs that always throws on final failure.
        doParse(context, defaultHandler, url, nameValuePairs, true, backupUrl);
    }

    /**
     * URL choice, buffering, validation and error handling match the GET version; needException ==
     * false limits it to a single attempt in which every failure is silent, since the catch
     * clauses rethrow only at i >= 2 and the final throw is skipped.
     */
    public static void doParse(Context context, DefaultHandler defaultHandler,
            String url, List<BasicNameValuePair> nameValuePairs, boolean needException,
            String[] backupUrl) throws IOException, SAXException {

        String post_url = null;

        String post_xml = null;
        for (int i = 0; i < 3; i++) {
            DefaultHttpClient httpClient = null;
            try {
                if (backupUrl != null && backupUrl.length > i) {
                    post_url = backupUrl[i];
                } else if (backupUrl != null && backupUrl.length > 0) {
                    String defaultVal = backupUrl[backupUrl.length - 1];
                    post_url = getUrlStr(defaultVal, i, context);
                } else {
                    post_url = getUrlStr(url, i, context);
                }

                Log4an.i("dev.XMLHelper:", "post_url:" + post_url);

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(defaultHandler);

                HttpPost httpPost = HttpManager
                        .getHttpPostFromUrlStr(post_url,
                                context.getApplicationContext());
                // The form pairs are sent URL-encoded as UTF-8 and the entity is rebuilt on each
                // attempt.
                httpPost
                        .setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                HTTP.UTF_8));

                httpClient = new DefaultHttpClient();

                HttpResponse response = httpClient.execute(httpPost);

                int code = response.getStatusLine().getStatusCode();


                if (code >= 300) {

                    if (code >= 400 && code < 600) {
                        NetErrorHandle.saveNetErrorInfo(context,
                                String.valueOf(code), post_url, "");
                    }
                    Log4an.e("dev.XMLHelper:", "获取数据失败，返回类型：" + code);
                    // Without needException a bad status ends the whole call quietly instead of
                    // trying the next URL.
                    if (needException == false) {
                        break;
                    }
                    continue;
                }
                InputStream is = null;
                byte[] b;
                try {
                    HttpEntity entity = response.getEntity();
                    Header contentEncoding = entity.getContentEncoding();
                    if (null != contentEncoding
                            && contentEncoding.getValue().contains("gzip")) {
                        Log4an.d("dev.XMLHelper:", "post isgzip");
                        is = new GZIPInputStream(entity.getContent());
                    } else {
                        Log4an.d("dev.XMLHelper:", "post notgzip");
                        is = entity.getContent();
                    }

                    if (is == null) {
                        Log4an.e("dev.XMLHelper:", "stream is null");
                        if (needException == false) {
                            break;
                        }
                        continue;
                    }
                    b = Util.getBytes(is);
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }

                // Unlike the GET path, the prefs write for chapter content is absent here; a
                // validated body is parsed straight from the buffered bytes.
                if (b != null) {
                    post_xml = new String(b, "UTF-8");
                    Log4an.v("dev.XMLHelper:", "post_xml:" + post_xml);
                    if (!Utils.xmlFormat(post_xml)) {
                        ErrSAXException e1 = new ErrSAXException();
                        e1.setErrUrl(post_url);
                        e1.setContent(post_xml);
                        e1.setCode("606");
                        throw e1;
                    }

                    ByteArrayInputStream byteArr = new ByteArrayInputStream(b);
                    reader.parse(new InputSource(new InputStreamReader(byteArr,
                            "UTF-8")));

                } else {

                    Log4an.e("dev.XMLHelper:", "post_xml is null");
                }
                if (b != null) {
                    return;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {

                e.printStackTrace();
            } catch (ParserConfigurationException e) {

                e.printStackTrace();
            } catch (ErrSAXException e) {

                Log4an.e("app_error_dev", "非xml格式解析异常");
                if (i >= 2) {

                    throw e;
                }

            } catch (SAXException e) {

                Log4an.e("dev.XMLHelper:", "解析异常");
                if (i >= 2) {
                    // Same wrapping as in GET: a handler parse error on the last attempt surfaces
                    // as ErrSAXException with the URL and body.
                    ErrSAXException ex = new ErrSAXException();
                    ex.setErrUrl(post_url);
                    ex.setContent(post_xml);
                    throw ex;
                }

            } catch (IOException e) {
                String code = e.getClass().getSimpleName();
                NetErrorHandle.saveNetErrorInfo(context, code, post_url,
                        e.getMessage());
                Log4an.e("dev.XMLHelper:", "conection fail:" + e
                        + "\n" + e.getClass().getSimpleName());
                // Besides ActivityBase, a BookContent context can also show the server-error
                // message here; the check again uses the primary url, not the backup actually
                // tried.
                if (context != null && i==2 && url!=null && (url.startsWith("http://api.bookhost.example")
                        || url.startsWith("http://api2.bookhost.example") || url.startsWith("http://account.bookhost.example"))) {
                    ConnectivityManager connectMgr = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean hasNetwork = connectMgr != null
                            && connectMgr.getActiveNetworkInfo() != null
                            && connectMgr.getActiveNetworkInfo().isAvailable();// 如果网络已连接
                    if (hasNetwork && context instanceof ActivityBase ) {
                        ActivityBase activity = (ActivityBase) context;
                        activity.showMsg(context.getResources().getString(
                                R.string.server_error));
                    }else if (hasNetwork && context instanceof BookContent) {
                        BookContent bookContent = (BookContent) context;
                        bookContent.showMsg(context.getResources().getString(
                                R.string.server_error));
                    }
                }
                if (i < 2) {
                    Log4an.e("dev.XMLHelper:", "IO异常");
                } else {
                    throw e;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            // Reached after an attempt that did not return; with needException false no further
            // attempt is made.
            if (needException == false) {
                break;
            }
        }
        // After three failed attempts in throwing mode, the caller gets an IOException naming the
        // last URL tried.
        if (needException) {
            throw new IOException("post failed: " + post_url);
        }
    }

    /**
     * 功能描述 按重试序号把域名替换为备用服务器地址
     */
    public static String getUrlStr(String url, int index, Context context) {
        // Only the first matching host name is replaced, and String.replace swaps every occurrence
        // of it; a URL with no known host, or an index other than 0 to 2, comes back unchanged.
        String post_url = url;

        SharedPreferences prefer = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);

        // Attempt 0 refreshes the four static Config standby hosts from preferences, so other code
        // reading Config sees the values loaded by the latest attempt 0.
        if (index == 0) {
            Config.STANDBY_SERVER = prefer.getString("standby_server", null);
            Config.STANDBY_SERVER1 = prefer.getString("standby_server1", null);
            Config.STANDBY_SERVER2 = prefer.getString("standby_server2", null);
            Config.STANDBY_SERVER3 = prefer.getString("standby_server3", null);
            // Each standby host is checked on its own: an unset one leaves its URL as it is
            // (replace with null would throw).
            if (Config.STANDBY_SERVER != null) {
                // The api host needs only STANDBY_SERVER; the other three also need STANDBY_SERVER
                // to be set, because all replacements sit inside that null check.
                if (post_url.contains("api.bookhost.example")) {
                    post_url = post_url.replace("api.bookhost.example",
                            Config.STANDBY_SERVER);
                } else if (post_url.contains("api2.bookhost.example") && Config.STANDBY_SERVER1 != null) {
                    post_url = post_url.replace("api2.bookhost.example",
                            Config.STANDBY_SERVER1);
                } else if (post_url.contains("account.bookhost.example") && Config.STANDBY_SERVER2 != null) {
                    post_url = post_url.replace("account.bookhost.example",
                            Config.STANDBY_SERVER2);
                } else if (post_url.contains("api3.bookhost.example") && Config.STANDBY_SERVER3 != null) {
                    post_url = post_url.replace("api3.bookhost.example",
                            Config.STANDBY_SERVER3);
                }
            }
        } else if (index == 1) {
            // Attempt 1 uses per-host keys "standby_server1_<n>", falling back to
            // SERVER_IPS[0][1][n], where n is 0 to 3 in the order the hosts are tested; the value
            // is trimmed before use.
            if (post_url.contains("api.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server1_0",
                        UrlManager.SERVER_IPS[0][1][0]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("api.bookhost.example", serverIp1);
            } else if (post_url.contains("api2.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server1_1",
                        UrlManager.SERVER_IPS[0][1][1]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("api2.bookhost.example", serverIp1);
            } else if (post_url.contains("account.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server1_2",
                        UrlManager.SERVER_IPS[0][1][2]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("account.bookhost.example",
                        serverIp1);
            } else if (post_url.contains("api3.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server1_3",
                        UrlManager.SERVER_IPS[0][1][3]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("api3.bookhost.example", serverIp1);
            }
        } else if (index == 2) {
            // Attempt 2 mirrors attempt 1 with keys "standby_server2_<n>" and defaults from
            // SERVER_IPS[0][2][n].
            if (post_url.contains("api.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server2_0",
                        UrlManager.SERVER_IPS[0][2][0]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("api.bookhost.example", serverIp1);
            } else if (post_url.contains("api2.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server2_1",
                        UrlManager.SERVER_IPS[0][2][1]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("api2.bookhost.example", serverIp1);
            } else if (post_url.contains("account.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server2_2",
                        UrlManager.SERVER_IPS[0][2][2]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("account.bookhost.example",
                        serverIp1);
            } else if (post_url.contains("api3.bookhost.example")) {
                String serverIp1 = prefer.getString("standby_server2_3",
                        UrlManager.SERVER_IPS[0][2][3]);
                serverIp1 = serverIp1.trim();
                post_url = post_url.replace("api3.bookhost.example", serverIp1);
            }
        }
        // Example: index 1, a URL on the api2 host and no stored "standby_server1_1" give the URL
        // with that host replaced by the trimmed SERVER_IPS[0][1][1].
        return post_url;
    }

    /**
     * Returns true when url was handled as a local file, false for null or for http and https
     * URLs; callers stop after a true result.
     */
    public static boolean isEPUB(DefaultHandler defaultHandler,
            String url) throws IOException, SAXException {
        boolean isEPUB = false;
        // Any non-null string that does not start with "http" is taken to be a file path, whatever
        // its extension.
        if (null != url && !url.startsWith("http")) {
            XMLReader reader = null;
            SAXParserFactory factory = null;
            SAXParser parser = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(url);
                factory = SAXParserFactory.newInstance();
                parser = factory.newSAXParser();
                reader = parser.getXMLReader();
                reader.setContentHandler(defaultHandler);

                reader.parse(new InputSource(fis));


            } catch (FileNotFoundException e) {

                throw e;
            } catch (FactoryConfigurationError e) {

                e.printStackTrace();
            } catch (ParserConfigurationException e) {

                e.printStackTrace();
            } catch (SAXException e) {

                throw e;
            } finally {
                if (null != fis) {
                    fis.close();
                }
            }

            // Also reached when building the parser failed and only a stack trace was printed, so
            // true means "treated as local", not "parsed".
            isEPUB = true;
        }
        return isEPUB;

    }



}
