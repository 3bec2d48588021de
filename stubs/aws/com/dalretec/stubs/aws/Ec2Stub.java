/* Stand-in for Amazon EC2: the Query API (form-encoded POST, XML answers and EC2's XML error form)
 * for the actions the plug-in calls: CreateKeyPair, RunInstances, DescribeInstances, StartInstances,
 * StopInstances and TerminateInstances, kept in memory. It is a plain stand-in: EC2 commands other
 * machines, and no machine starts here. Instances only record their state; a transitional state
 * (pending, stopping, shutting-down) is what the command answers, and any later read sees the state
 * it leads to (running, stopped, terminated). */
package com.dalretec.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ec2Stub implements HttpHandler {
    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Ec2Error extends RuntimeException {
        final String code;

        Ec2Error(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Instance {
        String id, reservation, image, type, key, zone, state = "running", reason = "", launch, ip;
        final Map<String, String> groups = new LinkedHashMap<>(); // name -> id
        final Map<String, String> tags = new LinkedHashMap<>();
        int index;
    }

    private final Map<String, String> keyPairs = new LinkedHashMap<>(); // name -> fingerprint
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private int addresses = 10;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> in = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                in.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String requestId = UUID.randomUUID().toString();
        int status = 200;
        String xml;
        try {
            String action = in.get("Action");
            StringBuilder body = new StringBuilder();
            synchronized (this) {
                act(action == null ? "" : action, in, body);
            }
            xml = "<" + action + "Response xmlns=\"" + NS + "\"><requestId>" + requestId + "</requestId>" + body + "</" + action + "Response>";
        } catch (Ec2Error e) {
            status = 400;
            xml = error(e.code, e.getMessage(), requestId);
        } catch (NumberFormatException e) {
            status = 400;
            xml = error("InvalidParameterValue", e.getMessage(), requestId);
        } catch (RuntimeException e) {
            status = 500;
            xml = error("InternalError", String.valueOf(e), requestId);
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static String error(String code, String message, String requestId) {
        return "<Response><Errors><Error><Code>" + code + "</Code><Message>" + esc(message)
                + "</Message></Error></Errors><RequestID>" + requestId + "</RequestID></Response>";
    }

    private void act(String action, Map<String, String> in, StringBuilder out) {
        switch (action) {
            case "CreateKeyPair":
                createKeyPair(required(in, "KeyName"), out);
                break;
            case "RunInstances":
                runInstances(in, out);
                break;
            case "DescribeInstances":
                out.append("<reservationSet>");
                Map<String, List<Instance>> reservations = new LinkedHashMap<>();
                for (Instance instance : named(in, false)) {
                    reservations.computeIfAbsent(instance.reservation, r -> new ArrayList<>()).add(instance);
                }
                reservations.forEach((id, list) -> reservation(id, list, out.append("<item>")).append("</item>"));
                out.append("</reservationSet>");
                break;
            case "StartInstances":
                change(named(in, true), "pending", "running", out);
                break;
            case "StopInstances":
                change(named(in, true), "stopping", "stopped", out);
                break;
            case "TerminateInstances":
                change(named(in, true), "shutting-down", "terminated", out);
                break;
            case "":
                throw new Ec2Error("MissingAction", "The request must contain the parameter Action");
            default:
                throw new Ec2Error("InvalidAction", "The action " + action + " is not valid for this web service.");
        }
    }

    private void createKeyPair(String name, StringBuilder out) {
        if (keyPairs.containsKey(name)) {
            throw new Ec2Error("InvalidKeyPair.Duplicate", "The keypair '" + name + "' already exists.");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            byte[] pkcs8 = generator.generateKeyPair().getPrivate().getEncoded();
            // EC2 hands an RSA key out as PKCS#1 PEM: the OCTET STRING inside the PKCS#8 structure.
            int at = next(pkcs8, next(pkcs8, next(pkcs8, 0, false), true), true); // past version and algorithm
            byte[] pkcs1 = java.util.Arrays.copyOfRange(pkcs8, next(pkcs8, at, false), next(pkcs8, at, true));
            String pem = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pkcs1)
                    + "\n-----END RSA PRIVATE KEY-----";
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(pkcs8)) {
                fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            keyPairs.put(name, fingerprint.toString());
            out.append("<keyName>").append(esc(name)).append("</keyName><keyFingerprint>").append(fingerprint)
                    .append("</keyFingerprint><keyMaterial>").append(pem).append("</keyMaterial><keyPairId>key-")
                    .append(hex(17)).append("</keyPairId>");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the content of the DER element at {@code at} starts, or with skipContent where the element ends. */
    private static int next(byte[] der, int at, boolean skipContent) {
        int first = der[at + 1] & 0xff, size = first < 0x80 ? 0 : first & 0x7f, length = size == 0 ? first : 0;
        for (int i = 0; i < size; i++) {
            length = (length << 8) | (der[at + 2 + i] & 0xff);
        }
        return at + 2 + size + (skipContent ? length : 0);
    }

    private void runInstances(Map<String, String> in, StringBuilder out) {
        String image = required(in, "ImageId");
        if (!image.matches("ami-[0-9a-f]{8,17}")) {
            throw new Ec2Error("InvalidAMIID.Malformed", "Invalid id: \"" + image + "\"");
        }
        int min = Integer.parseInt(required(in, "MinCount"));
        int max = Integer.parseInt(required(in, "MaxCount"));
        if (min < 1 || max < min) {
            throw new Ec2Error("InvalidParameterValue", "MinCount must be at least 1 and no more than MaxCount (" + min + ", " + max + ")");
        }
        String key = in.get("KeyName");
        if (key != null && !keyPairs.containsKey(key)) {
            throw new Ec2Error("InvalidKeyPair.NotFound", "The key pair '" + key + "' does not exist");
        }
        String userData = in.getOrDefault("UserData", "");
        try {
            Base64.getDecoder().decode(userData);
        } catch (IllegalArgumentException e) {
            throw new Ec2Error("InvalidParameterValue", "Invalid BASE64 encoding of user data.");
        }
        String zone = in.getOrDefault("Placement.AvailabilityZone", "us-east-1a");
        Map<String, String> tags = new LinkedHashMap<>();
        for (int s = 1; in.containsKey("TagSpecification." + s + ".ResourceType"); s++) {
            String prefix = "TagSpecification." + s + ".";
            for (int t = 1; in.containsKey(prefix + "Tag." + t + ".Key"); t++) {
                if ("instance".equals(in.get(prefix + "ResourceType"))) {
                    tags.put(in.get(prefix + "Tag." + t + ".Key"), in.getOrDefault(prefix + "Tag." + t + ".Value", ""));
                }
            }
        }
        String reservation = "r-" + hex(17);
        List<Instance> launched = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            Instance instance = new Instance();
            instance.id = "i-" + hex(17);
            instance.reservation = reservation;
            instance.image = image;
            instance.type = in.getOrDefault("InstanceType", "m1.small");
            instance.key = key;
            instance.zone = zone;
            instance.index = i;
            instance.launch = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
            instance.ip = "172.31.0." + (addresses++ % 250 + 2);
            for (int g = 1; in.containsKey("SecurityGroup." + g); g++) {
                instance.groups.put(in.get("SecurityGroup." + g), "sg-" + String.format("%017x", in.get("SecurityGroup." + g).hashCode() & 0xffffffffL));
            }
            if (instance.groups.isEmpty()) {
                instance.groups.put("default", "sg-" + String.format("%017x", "default".hashCode() & 0xffffffffL));
            }
            instance.tags.putAll(tags);
            instances.put(instance.id, instance);
            launched.add(instance);
        }
        // The launch answer shows the instances pending; later reads see them running.
        out.append(reservation(reservation, launched, new StringBuilder()).toString()
                .replace(state("instanceState", "running"), state("instanceState", "pending")));
    }

    private StringBuilder reservation(String id, List<Instance> list, StringBuilder out) {
        out.append("<reservationId>").append(id).append("</reservationId><ownerId>").append(SqsStub.ACCOUNT)
                .append("</ownerId><groupSet/><instancesSet>");
        for (Instance i : list) {
            out.append("<item><instanceId>").append(i.id).append("</instanceId><imageId>").append(i.image)
                    .append("</imageId>").append(state("instanceState", i.state))
                    .append("<privateDnsName>ip-").append(i.ip.replace('.', '-')).append(".ec2.internal</privateDnsName><dnsName/>")
                    .append("<reason>").append(esc(i.reason)).append("</reason>")
                    .append(i.key == null ? "" : "<keyName>" + esc(i.key) + "</keyName>")
                    .append("<amiLaunchIndex>").append(i.index).append("</amiLaunchIndex><instanceType>").append(esc(i.type))
                    .append("</instanceType><launchTime>").append(i.launch).append("</launchTime><placement><availabilityZone>")
                    .append(i.zone).append("</availabilityZone><tenancy>default</tenancy></placement>")
                    .append("<privateIpAddress>").append(i.ip).append("</privateIpAddress><groupSet>");
            i.groups.forEach((name, group) -> out.append("<item><groupId>").append(group).append("</groupId><groupName>")
                    .append(esc(name)).append("</groupName></item>"));
            out.append("</groupSet>");
            if (i.state.equals("stopped") || i.state.equals("terminated")) {
                out.append("<stateReason><code>Client.UserInitiatedShutdown</code><message>Client.UserInitiatedShutdown: User initiated shutdown</message></stateReason>");
            }
            out.append("<architecture>x86_64</architecture><rootDeviceType>ebs</rootDeviceType><tagSet>");
            i.tags.forEach((k, v) -> out.append("<item><key>").append(esc(k)).append("</key><value>").append(esc(v)).append("</value></item>"));
            out.append("</tagSet></item>");
        }
        return out.append("</instancesSet>");
    }

    /** The instances named by InstanceId.N (every one when none is named and all is allowed). */
    private List<Instance> named(Map<String, String> in, boolean required) {
        List<Instance> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (int n = 1; in.containsKey("InstanceId." + n); n++) {
            String id = in.get("InstanceId." + n);
            if (!id.matches("i-[0-9a-f]{8,17}")) {
                throw new Ec2Error("InvalidInstanceID.Malformed", "Invalid id: \"" + id + "\"");
            }
            if (instances.containsKey(id)) {
                found.add(instances.get(id));
            } else {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            throw new Ec2Error("InvalidInstanceID.NotFound", missing.size() == 1 ? "The instance ID '" + missing.get(0) + "' does not exist"
                    : "The instance IDs '" + String.join(", ", missing) + "' do not exist");
        }
        if (found.isEmpty() && required) {
            throw new Ec2Error("MissingParameter", "The request must contain the parameter InstanceId");
        }
        return found.isEmpty() && !in.containsKey("InstanceId.1") ? new ArrayList<>(instances.values()) : found;
    }

    private void change(List<Instance> list, String passing, String settled, StringBuilder out) {
        for (Instance i : list) {
            boolean toTerminate = settled.equals("terminated");
            if (i.state.equals("terminated") && !toTerminate) {
                throw new Ec2Error("IncorrectInstanceState", "The instance '" + i.id + "' is not in a state from which it can be "
                        + (settled.equals("running") ? "started." : "stopped."));
            }
        }
        out.append("<instancesSet>");
        for (Instance i : list) {
            String previous = i.state;
            String current = previous.equals(settled) ? settled : passing;
            if (!previous.equals(settled)) {
                i.state = settled;
                i.reason = settled.equals("running") ? "" : "User initiated (" + Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("T", " ").replace("Z", " GMT") + ")";
            }
            out.append("<item><instanceId>").append(i.id).append("</instanceId>").append(state("currentState", current))
                    .append(state("previousState", previous)).append("</item>");
        }
        out.append("</instancesSet>");
    }

    private static String state(String element, String name) {
        int code = List.of("pending", "running", "shutting-down", "terminated", "stopping", "stopped").indexOf(name) * 16;
        return "<" + element + "><code>" + code + "</code><name>" + name + "</name></" + element + ">";
    }

    private static String required(Map<String, String> in, String name) {
        String value = in.get(name);
        if (value == null || value.isEmpty()) {
            throw new Ec2Error("MissingParameter", "The request must contain the parameter " + name);
        }
        return value;
    }

    private static String hex(int digits) {
        StringBuilder out = new StringBuilder();
        while (out.length() < digits) {
            out.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return out.toString();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
