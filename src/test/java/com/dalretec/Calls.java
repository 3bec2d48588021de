package com.dalretec;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** For the S3 and Lambda tests: a plain S3 client on the stand-in, a run that must answer 200, and HTTPS to presigned URLs. */
final class Calls {
    private static AmazonS3 s3;

    private Calls() {
    }

    /** A plain SDK client (region and credentials from the surefire settings), to put test objects. */
    static synchronized AmazonS3 s3() throws Exception {
        StandIns.start();
        if (s3 == null) {
            s3 = AmazonS3ClientBuilder.standard().build();
        }
        return s3;
    }

    /** Runs one assertion with the stand-ins' account, checks aws.responseCode 200 and gives the answer. */
    static String ok(String service, String function, String payload) {
        StandIns.Run run = StandIns.run(service, function, payload);
        assertEquals(function + " answered " + run.response(), 200, run.code());
        return run.response();
    }

    /** Sends a request to a (presigned) URL, trusting the stand-in's self-signed certificate; gives status and body. */
    static Object[] https(String method, String url, String contentType, byte[] body) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Object[] {status, in == null ? new byte[0] : in.readAllBytes()};
        }
    }
}
