/*
 * Loads settings from the properties file named by the first argument, or dordania.properties,
 * into static fields, declares the durable queue named by sQueue and starts as many Worker
 * instances as the workers property gives. load must run before connect, since connect builds its
 * connection only from those static fields. The connection used for the declaration is closed
 * before any Worker starts.
 */
package dordania;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * Reads the settings, makes sure the queue sQueue exists and starts the workers that serve it.
 */
public class DordaNia {

    /**
     * The settings, each read from the property of the same name.
     */
    public static String host;
    public static int port;
    public static String user;
    public static String password;
    public static String virtualHost;
    public static String sQueue;
    public static String tempServer;
    public static boolean debug;

    public static void main(String[] args) throws IOException, TimeoutException {
        Properties settings = load(args.length > 0 ? args[0] : "dordania.properties");
        try (Connection connection = connect()) {
            connection.createChannel().queueDeclare(sQueue, true, false, false, null);
        }
        // workers comes from the returned Properties rather than a field; if it is missing or not
        // a number, parseInt throws after the queue is already declared, and zero or a negative
        // count starts no Worker.
        int workers = Integer.parseInt(settings.getProperty("workers"));
        for (int i = 0; i < workers; i++) {
            new Worker().start();
        }
    }

    /**
     * Reads the settings file into the fields above and returns all of it.
     */
    public static Properties load(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(path)) {
            settings.load(input);
        }
        host = settings.getProperty("host");
        // A missing or non-numeric port throws NumberFormatException here, after the fields above
        // are already set.
        port = Integer.parseInt(settings.getProperty("port"));
        user = settings.getProperty("user");
        password = settings.getProperty("password");
        virtualHost = settings.getProperty("virtualHost");
        sQueue = settings.getProperty("sQueue");
        tempServer = settings.getProperty("tempServer");
        // parseBoolean gives true only for true in any letter case; a missing property gives
        // false.
        debug = Boolean.parseBoolean(settings.getProperty("debug"));
        return settings;
    }

    public static Connection connect() throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(user);
        factory.setPassword(password);
        factory.setVirtualHost(virtualHost);
        return factory.newConnection();
    }
}
