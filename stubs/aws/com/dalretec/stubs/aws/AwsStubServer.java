/* Stand-in for AWS: serves S3, Lambda, SQS and EC2 over HTTPS on this machine, one port a service
 * (the ports that stubs/aws/regions.xml names), keeping all state in memory. Kinesis is served by
 * kinesalite (stubs/package.json). */
package com.dalretec.stubs.aws;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStubServer {
    public static final int S3_PORT = 18441;
    public static final int LAMBDA_PORT = 18442;
    public static final int SQS_PORT = 18443;
    public static final int EC2_PORT = 18444;

    private static final String STORE_PASSWORD = "stand-in";
    private static final List<HttpsServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AWS stand-ins listening on 127.0.0.1:" + S3_PORT + "-" + EC2_PORT);
    }

    /** Starts every service once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) {
            return;
        }
        SSLContext ssl = selfSignedContext();
        S3Stub s3 = new S3Stub();
        serve(ssl, S3_PORT, s3);
        serve(ssl, LAMBDA_PORT, new LambdaStub(s3));
        serve(ssl, SQS_PORT, new SqsStub());
        serve(ssl, EC2_PORT, new Ec2Stub());
    }

    public static synchronized void stop() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
    }

    private static void serve(SSLContext ssl, int port, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    /** A new key pair and certificate for 127.0.0.1 on every start, made by the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("aws-stub").toFile();
        File store = new File(dir, "stub.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD)
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        store.delete();
        dir.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
