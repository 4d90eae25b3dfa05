/*
 * Sends one form-encoded POST in the background and delivers a JSON string with RESULT and EVENT
 * to callback on the main thread. The constructor starts the task at once with its arguments: the
 * URL, the request body and an optional event tag. doInBackground installs process-wide HTTPS
 * defaults that defer to the platform's certificate and host name checks, sends any stored
 * cookies, reads the whole response body and maps failures to localized error texts. Whatever the
 * outcome, it disconnects and copies cookies to the WebView cookie store and to the app
 * preferences.
 */
package com.ralnoro.anymate.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralnoro.anymate.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WebConnectTask extends AsyncTask<String, String, String> {
    Singleton app;
    private HttpURLConnection connection;
    /**
     * Cookie store private to this task; the Cookie request header and the stored "cookies"
     * preference are built from its contents.
     */
    private CookieManager cookieManager = new CookieManager();
    public ResultCallback callback;
    private Context context;
    // 앱이 기본값을 바꾸기 전의 플랫폼 호스트 이름 검사
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Calls execute immediately, so this must run on the main thread, and callback must be
     * assigned before onPostExecute runs.
     */
    public WebConnectTask(Context context, String ... params) {
        this.app = (Singleton) context.getApplicationContext();
        this.context = context;

        this.execute(params);
    }

    private void saveResponseCookies(){

        try {
            Map<String, List<String>> headerFields = this.connection.getHeaderFields();
            if (headerFields != null) {
                // 헤더 이름은 대소문자를 구분하지 않는다
                List<String> cookieList = null;
                for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                    // Header names are matched without regard to case; if several keys match, the
                    // last one in the map wins.
                    if ("set-cookie".equalsIgnoreCase(header.getKey())) cookieList = header.getValue();
                }
                android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();

                if (cookieList != null) {
                    for (String cookieTemp : cookieList) {
                        // 응답 쿠키를 "이름=값; path=경로" 형태로 WebView 의 CookieManager 에 등록한다.
                        String cookieString = HttpCookie.parse(cookieTemp).get(0).getName() +"="+ HttpCookie.parse(cookieTemp).get(0).getValue() + "; path=" + HttpCookie.parse(cookieTemp).get(0).getPath();

                        // Each cookie is registered for the url and port preferences joined by ":"
                        // plus "/m/main?mode=portal", e.g. port "8080" gives the url followed by
                        // ":8080/m/main?mode=portal"; empty preferences give
                        // ":/m/main?mode=portal".
                        webCookieManager.setCookie(app.getPreferenceString("url", "")+":"+app.getPreferenceString("port", "")+"/m/main?mode=portal", cookieString);
                    }
                }
            }
        }
        catch(Exception sErr){};
    }

    /**
     * Drops the connection reference and empties this task's cookie store.
     */
    private void resetConnection() {
        try {
            this.connection = null;
            this.cookieManager.getCookieStore().removeAll();
        }
        catch(Exception sErr) {};
    }

    /**
     * Called from doInBackground's finally block, so it runs after both successful and failed
     * requests.
     */
    private void persistCookies() {
        this.saveResponseCookies();

        if (this.cookieManager.getCookieStore().getCookies().size() > 0) {
            // Cookies are joined with commas into the "cookies" preference; an empty store leaves
            // the earlier preference value untouched.
            this.app.putPreferenceString("cookies", TextUtils.join(",", this.cookieManager.getCookieStore().getCookies()));
        }
    }

    /**
     * Replaces the process-wide HttpsURLConnection defaults, which affects every HTTPS connection
     * opened afterwards, not only this task's.
     */
    private void useSystemTrustChecks(){
        // Create a trust manager that validates certificate chains with the system's trusted certificates
        try {
            // Check host names as the platform does
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to the verifier captured when the class loaded, so repeated calls
                    // to this method do not stack wrappers.
                    return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            X509TrustManager x509TrustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    systemTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    systemTrustManager.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }
            };


            // This will accept only certificates that the system trusts
            sslContext.init(null, new X509TrustManager[]{x509TrustManager}, new SecureRandom());
            // Runs before openConnection below, so the connection this task opens uses the new
            // factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // Failures only print a trace, and the request then goes ahead with whatever defaults
            // were already in place.
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String ... params) {

        String _strResult = "";
        String _strEvent = "";

        JSONObject _result = new JSONObject();
        try {
            if (this.connection != null) {
                this.saveResponseCookies();
            }

            // params needs at least two entries; with fewer, the index error falls into the
            // generic catch and yields the Exception text. A third entry, if present, becomes
            // EVENT on success.
            String _strUrl = params[0];
            String _strParam = params[1];

            if(params.length > 2) {
                _strEvent = params[2];
            };

            URL _url = new URL(_strUrl);
            useSystemTrustChecks();

            this.connection = (HttpURLConnection)_url.openConnection();
            // Connect and read each time out after 10 seconds.
            this.connection.setConnectTimeout(10000);
            this.connection.setReadTimeout(10000);

            if (this.cookieManager.getCookieStore().getCookies().size() > 0) {
                this.connection.setRequestProperty("Cookie", TextUtils.join(",", this.cookieManager.getCookieStore().getCookies()));
            }

            this.connection.setDoInput(true);
            // Enabling output makes HttpURLConnection send a POST.
            this.connection.setDoOutput(true);
            this.connection.setUseCaches(false);
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream (this.connection.getOutputStream());

                if (_strParam != null) {
                    wr.writeBytes(_strParam);
                }
                else {
                    List<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>(2);

                    // A null body sends the encoding of an empty pair list from app.encodeParams.
                    wr.writeBytes(this.app.encodeParams(_nameValuePairs));         //x-www-form-urlencoded
                }

                wr.flush();
            } finally {
                if (wr != null)  wr.close();
            }

            BufferedReader _bufferedReader = null;
            InputStream _inputStream = null;
            try {
                // getInputStream throws IOException for status codes of 400 and above, which
                // routes such responses to the IOException branch.
                _inputStream = this.connection.getInputStream();
                _bufferedReader = new BufferedReader(new InputStreamReader(_inputStream));
                // Reads the body 512 characters at a time, using the default charset, until end of
                // stream.
                char[] _chbuffer = new char[512];
                int        _numRead = 0;
                StringBuilder _builder = new StringBuilder();
                while ((_numRead = _bufferedReader.read(_chbuffer)) != -1) {
                    _builder.append(new String(_chbuffer, 0, _numRead));
                }   

                _strResult = _builder.toString();
            } finally {
                if (_bufferedReader != null) _bufferedReader.close();
                if (_inputStream != null)    _inputStream.close();
            }

            // 상태코드가 301 인 경우 오류로 처리한다.
            if(this.connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                // A final 301 status replaces the body with "301" and sets EVENT to the literal
                // "ERROR", unlike the localized labels below.
                _strResult   = "301";
                _strEvent = "ERROR";
            }


        }
        catch(MalformedURLException e) {
            // Each failure sets RESULT to a localized description and EVENT to the localized ERROR
            // label.
            _strResult   = this.context.getString(R.string.MalformedURLException);
            _strEvent = this.context.getString(R.string.ERROR);
        }
        catch(IOException e) {
            _strResult   = this.context.getString(R.string.IOException);
            _strEvent = this.context.getString(R.string.ERROR);
        }
        catch(Exception e) {
            // Other exceptions are told apart only by their text: one whose description contains
            // "SocketTimeout" gets the timeout message.
            if(e.toString().contains("SocketTimeout")) {
                _strResult = this.context.getString(R.string.SocketTimeoutException);
            }
            else {
                _strResult   = this.context.getString(R.string.Exception);
            }

            _strEvent = this.context.getString(R.string.ERROR);
        }
        finally {
            if(this.connection != null) {
                this.connection.disconnect();
            }

            this.persistCookies();
        }

        try {
            // A successful call with event "LOGIN" returns {"RESULT":"<body>","EVENT":"LOGIN"};
            // without a third parameter, EVENT is an empty string.
            _result.put("RESULT", _strResult);
            _result.put("EVENT", _strEvent);
        } catch (Exception sErr) { }

        return _result.toString();
    }

    // FROM AsyncTask
    @Override
    protected void onCancelled(String _strResult) {
        super.onCancelled(_strResult);
    }

    // FROM AsyncTask
    @Override
    protected void onPostExecute(String _strResult) {
        // Runs on the main thread, and callback must be non-null by this point.
        this.callback.onResult(_strResult);
    }

    // FROM AsyncTask
    @Override
    protected void onProgressUpdate(String ... values) {
        super.onProgressUpdate(values);
    }

    // FROM AsyncTask
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
